/*
 * Sends a list of user activity entries, together with customer and profile ids, to a logging
 * endpoint addressed by host and device id. Any successful response is treated as empty. The three
 * values are added to the base template context that goes with the activity_log resource.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;

import java.util.List;
import java.util.Map;

public class ActivityLogRequest extends TraxisRequest<Void> {

    private static final String URL_FORMAT = "http://%1$s/traxis/logUserActivity?cpeId=%2$s";

    @NonNull
    private final String mCustomerId;

    @NonNull
    private final String mProfileId;

    @NonNull
    private final List<?> mActions;

    /**
     * Static because it runs inside the super(...) argument list, before any instance field
     * exists. Host and device id are read once, at construction.
     */
    private static String getEndpoint() {
        return String.format(URL_FORMAT, Traxis.getInstance().getHost(), AuthManager.getDevice().id);
    }

    public ActivityLogRequest(@NonNull String customerId,
                              @NonNull String profileId,
                              @NonNull List<?> actions,
                              Response.Listener<Void> listener,
                              Response.ErrorListener errorListener) {
        super(getEndpoint(), R.raw.activity_log, null, listener, errorListener);
        mCustomerId = customerId;
        mProfileId = profileId;
        mActions = actions;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("customerId", mCustomerId);
        context.put("profileId", mProfileId);
        context.put("actions", mActions);
        return context;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // Nothing is parsed from the body. After dumpResponse, the listener receives null along
        // with a cache entry built from the response headers.
        dumpResponse(response, null);
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
