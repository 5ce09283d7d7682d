/*
 * GETs every profile of the subscriber identified by the access token and maps the JSON array to
 * Profiles. It refreshes the shared ProfileNameCache with them before the list reaches the success
 * listener.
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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetProfilesRequest extends SSORequest<List<Profile>> {

    private static final String ENDPOINT_PATH = "/Subscriber/GetProfiles?access_token=%s";

    public GetProfilesRequest(TokenInfo token,
                              Response.Listener<List<Profile>> responseListener,
                              Response.ErrorListener errorListener) {
        // The token goes into the query string exactly as it does for the single-profile request,
        // with null turned into an empty value.
        super(String.format(SSO.getSSOEndpoint() + ENDPOINT_PATH, Strings.nullToEmpty(token.getToken())), Method.GET, responseListener, errorListener);
    }

    @Override
    protected Response<List<Profile>> parseJSONResponse(NetworkResponse response, JSONArray json) {
        Response<List<Profile>> result;
        try {
            final List<Profile> profiles = ProfileMapper.profilesFromJSON(json);
            // The cache is replaced only after the whole array has parsed, so a failed parse
            // leaves the previous names in place. The update runs during response parsing, before
            // the listener sees the list.
            ProfileNameCache.update(profiles);
            result = Response.success(profiles, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

}
