/*
 * Cancels a recording by id through the cancel_recording template. It reports success with a null
 * Void result and does nothing with the body except pass it to dumpResponse.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;

import java.util.Map;

public class CancelRecordingRequest extends TraxisRequest<Void> {

    @NonNull
    private final String mRecordingId;

    public CancelRecordingRequest(@NonNull String recordingId, @NonNull AuthContext<Profile> context,
                                  Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(R.raw.cancel_recording, context, listener, errorListener);

        this.mRecordingId = recordingId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("recordingId", mRecordingId);
        return context;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // Any response reaching this method counts as success. The listener gets null plus a cache
        // entry derived from the headers.
        dumpResponse(response, null);
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
