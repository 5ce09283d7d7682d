/*
 * Deletes one recording by putting its id into the delete_recording template context. It reports
 * success without reading the body, so listeners receive a null Void for any response that reaches
 * parsing.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;

import java.util.Map;

public class DeleteRecordingRequest extends TraxisRequest<Void> {

    private final String mRecordingId;

    public DeleteRecordingRequest(String recordingId, AuthContext<Profile> authContext,
            Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(R.raw.delete_recording, authContext, listener, errorListener);
        mRecordingId = recordingId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        // Extends the superclass context rather than replacing it, so the entries already there
        // are still sent.
        Map<String, Object> context = super.getTemplateContext();
        context.put("recordingId", mRecordingId);
        return context;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        dumpResponse(response, null);
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

}
