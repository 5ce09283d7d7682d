/*
 * Sends one profile field change as a form POST to the SSO endpoint's update path, with the
 * management token as access_token next to the field name and value. Callers pick the field
 * through the PARAM_ constants, which are the server's form field names. A JSON object reply is
 * turned into a null success, so listeners learn only that the update went through.
 */
package com.misadex.vision.sso.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.sso.SSO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SaveProfileRequest extends SSORequest<Void> {
    public static final String PARAM_NICKNAME = "Nickname";
    public static final String PARAM_EMAIL = "EMail";
    public static final String PARAM_MOBILE = "MobileNumber";
    public static final String PARAM_IS_CHILD_PROFILE = "IsChildProfile";
    public static final String PARAM_PINCODE = "PinCode";
    public static final String PARAM_ADULT_PROTECTED = "IsAdultPinProtectionEnabled";
    public static final String PARAM_PROFILE_PROTECTED = "IsProfilePinProtectionEnabled";
    public static final String PARAM_PURCHASE_PROTECTION = "PurchasePinProtection";

    public static final String UPDATE_PATH = "/UserProfile/Update";

    /**
     * Holds two entries unless paramName equals access_token, in which case the field value
     * overwrites the token.
     */
    private Map<String, String> params = new HashMap<>();

    public SaveProfileRequest(final String paramName, final String paramValue,
                              final String managementToken,
                              final Response.Listener<Void> listener,
                              final Response.ErrorListener errorListener) {
        super(SSO.getSSOEndpoint().concat(UPDATE_PATH), Method.POST, listener, errorListener);
        params.put(PARAM_ACCESS_TOKEN, managementToken);
        params.put(paramName, paramValue);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<Void> parseJSONResponse(final NetworkResponse response,
                                               final JSONObject json) {
        // The parsed JSON is discarded; a Void result can only be null.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
