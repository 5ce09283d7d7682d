/*
 * POSTs a new profile to the SSO create endpoint as form parameters, authorised by a management
 * token. It keeps references to the caller's Profile and TokenInfo, and reads them only when
 * Volley asks for the body. On success it returns that same Profile instance, with its id written
 * in during response parsing.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.json.ProfileMapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateProfileRequest extends SSORequest<Profile> {

    public static final String CREATE_PATH = "/UserProfile/Create";

    private final TokenInfo mToken;
    private final Profile mProfile;

    public CreateProfileRequest(Profile profile,
                                TokenInfo managementToken,
                                Response.Listener<Profile> responseListener,
                                Response.ErrorListener errorListener) {
        // The endpoint is read from preferences at construction, so SSO.init must have run, and
        // later host changes do not affect this instance.
        super(SSO.getSSOEndpoint() + CREATE_PATH, Method.POST, responseListener, errorListener);
        mProfile = profile;
        mToken = managementToken;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("access_token", mToken.getToken());
        parameters.put("Nickname", mProfile.nickname);
        // Email and mobile are sent only when non-null. An empty string, as ProfileMapper produces
        // for an absent field, is still sent.
        if (mProfile.email != null) {
            parameters.put(ProfileMapper.FIELD_EMAIL, mProfile.email);
        }
        if (mProfile.mobile != null) {
            parameters.put(ProfileMapper.FIELD_MOBILE, mProfile.mobile);
        }
        parameters.put("PinCode", mProfile.pin);
        parameters.put("IsChildProfile", String.valueOf(mProfile.isChildProfile));
        // Only ProfilePinRequired turns pin protection on; every other auth type, or null, sends
        // "false".
        parameters.put("IsProfilePinProtectionEnabled", String.valueOf(mProfile.profileAuthType == AuthType.ProfilePinRequired));

        return parameters;
    }

    @Override
    protected Response<Profile> parseJSONResponse(NetworkResponse response, JSONObject json) {
        Response<Profile> result;
        try {
            // The response only needs to supply the new id, which is written into the caller's
            // Profile before that object is returned as the result. A missing id becomes a
            // VolleyError delivered to the error listener.
            mProfile.id = json.getString("ProfileIdentificationGuid");
            result = Response.success(mProfile, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            result = Response.error(new VolleyError(e));
        }
        return result;
    }

}
