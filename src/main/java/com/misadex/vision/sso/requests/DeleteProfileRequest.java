/*
 * POSTs a profile deletion to the SSO delete endpoint, identified only by the management access
 * token, and reports success with a null Void result whatever the response body contains.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.sso.SSO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeleteProfileRequest extends SSORequest<Void> {

    private final static String ENDPOINT_PATH = "/UserProfile/Delete";

    private final String mToken;

    public DeleteProfileRequest(TokenInfo managementToken,
                                Response.Listener<Void> responseListener,
                                Response.ErrorListener errorListener) {
        // The endpoint is resolved through SSO at construction, so SSO.init must already have run.
        super(SSO.getSSOEndpoint() + ENDPOINT_PATH, Method.POST, responseListener, errorListener);
        // The token string is copied out at construction, so a later change to the TokenInfo does
        // not affect this request.
        mToken = managementToken.getToken();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("access_token", mToken);
        return parameters;
    }

    @Override
    protected Response<Void> parseJSONResponse(NetworkResponse response, JSONObject json) {
        // the response body is not used
        return Response.success((Void) null, HttpHeaderParser.parseCacheHeaders(response));
    }

}
