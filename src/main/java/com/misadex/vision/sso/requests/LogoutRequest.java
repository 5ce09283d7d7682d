/*
 * Invalidates an access token on the SSO token endpoint by POSTing it with grant_type log_off.
 * Instances are created only by the static invalidate helper, with no listeners, so the outcome is
 * not reported to the caller. The helper skips a null info or a null token, and tags the request
 * so it can be cancelled through the caller's queue.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.sso.SSO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogoutRequest extends SSORequest<Void> {

    private static final String ENDPOINT_PATH = "/ManageToken/Token";

    private final String mToken;

    private LogoutRequest(String token) {
        // No listeners are supplied, so neither success nor failure reaches any caller code.
        super(SSO.getSSOEndpoint() + ENDPOINT_PATH, Method.POST, null, null);
        mToken = token;
    }

    public static void invalidate(TokenInfo info, RequestQueue requestQueue, String tag) {
        if (info != null && info.getToken() != null) {
            Request<Void> request = new LogoutRequest(info.getToken());
            // The tag lets requestQueue.cancelAll(tag) drop a pending logout together with the
            // caller's other requests.
            request.setTag(tag);
            requestQueue.add(request);
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("access_token", mToken);
        parameters.put("grant_type", "log_off");
        return parameters;
    }

    @Override
    protected Response<Void> parseJSONResponse(NetworkResponse response, JSONObject json) {
        return Response.success((Void) null, HttpHeaderParser.parseCacheHeaders(response));
    }

}
