/*
 * Exchanges a refresh token for a new token by POSTing grant_type refresh_token to the SSO token
 * endpoint. The JSON reply is mapped into TokenInfo through TokenMapper, whose expiry is computed
 * from the moment the response is parsed.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.json.TokenMapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenRequest extends SSORequest<TokenInfo> {

    private static final String ENDPOINT_PATH = "/Authorisation/GetToken";

    private String mToken;

    public RefreshTokenRequest(String refreshToken,
                               Response.Listener<TokenInfo> authToken,
                               Response.ErrorListener errorListener) {
        // The second constructor argument is the success listener, which receives the new
        // TokenInfo.
        super(SSO.getSSOEndpoint() + ENDPOINT_PATH, Method.POST, authToken, errorListener);
        mToken = refreshToken;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", mToken);
        return params;
    }

    @Override
    protected Response<TokenInfo> parseJSONResponse(NetworkResponse response, JSONObject json) {
        Response<TokenInfo> result;
        try {
            // A missing access_token or token_type yields an error response. An unknown token_type
            // does not; it simply becomes type -1.
            TokenInfo authToken = TokenMapper.tokenFromJSON(json);
            result = Response.success(authToken, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

}
