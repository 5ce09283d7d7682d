/*
 * GETs the profile belonging to an access token and maps the returned JSON object to a Profile
 * through ProfileMapper.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.json.ProfileMapper;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfileRequest extends SSORequest<Profile> {

    private static final String ENDPOINT_PATH = "/UserProfile/GetProfile?access_token=%s";

    public GetProfileRequest(TokenInfo token,
                             Response.Listener<Profile> responseListener,
                             Response.ErrorListener errorListener) {
        // The token travels in the query string and is inserted verbatim by String.format. A null
        // token becomes an empty value, giving …/UserProfile/GetProfile?access_token= with nothing
        // after it.
        super(String.format(SSO.getSSOEndpoint() + ENDPOINT_PATH, Strings.nullToEmpty(token.getToken())), Method.GET, responseListener, errorListener);
    }

    @Override
    protected Response<Profile> parseJSONResponse(NetworkResponse response, JSONObject json) {
        Response<Profile> result;
        try {
            // A JSONException from missing fields becomes an error response. An unknown auth type
            // throws IllegalArgumentException out of this method instead.
            Profile profile = ProfileMapper.profileFromJSON(json);
            result = Response.success(profile, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

}
