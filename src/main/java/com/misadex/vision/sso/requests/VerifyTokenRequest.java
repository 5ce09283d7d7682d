/*
 * Asks the SSO service to verify an access token by POSTing a grant type of verify_token together
 * with the token to the token-management path of the SSO endpoint. The reply body is never read:
 * any response that reaches parseNetworkResponse counts as success, and the listener receives
 * null.
 */
package com.misadex.vision.sso.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.sso.SSO;

import java.util.HashMap;
import java.util.Map;

public class VerifyTokenRequest extends SSORequest<Void>{

    private final String mToken; // The token to verify

    private static final String ENDPOINT_PATH = "/ManageToken/Token";

    private static final String PARAMS_KEY_TOKEN = "access_token";
    private static final String PARAMS_KEY_GRANT_TYPE = "grant_type";

    private static final String PARAMS_VALUE_GRANT_TYPE = "verify_token";

    /**
     *
     * @param token The token to verify
     * @param listener The response listener
     * @param errorListener The listener to notify on error
     */
    public VerifyTokenRequest(String token, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The URL is built once, at construction, from whatever SSO endpoint is current at that
        // moment.
        super(SSO.getSSOEndpoint() + ENDPOINT_PATH, Method.POST, listener, errorListener);
        this.mToken = token;
    }

    @Override
    protected Map<String, String> getParams() {
        // A fresh map is built on each call with the fixed grant type and the token; a null token
        // is put in as is.
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_KEY_GRANT_TYPE, PARAMS_VALUE_GRANT_TYPE);
        params.put(PARAMS_KEY_TOKEN, mToken);
        return params;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // Only cache headers are taken from the response, and the parsed result is always null.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
