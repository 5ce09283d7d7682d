/*
 * POSTs a PIN reset for one profile to an endpoint supplied by the caller, authorised by a
 * management token, asking the server to send the notice by email or SMS. Unlike the other
 * requests, it does not derive its URL from SSO. The result is the notification_type the server
 * echoes, lower-cased, or "unknown" when that field is absent.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPinRequest extends SSORequest<String> {

    public enum PinNotificationType {
        EMAIL,
        SMS
    }

    private static final String PARAM_ACCESS_TOKEN = "access_token";
    private static final String PARAM_PROFILE_ID = "profile_identification";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_NOTIFICATION_TYPE = "notification_type";

    /**
     * These are the server spellings of the two notification channels, chosen from the enum in
     * getParams.
     */
    private static final String METHOD_EMAIL = "EMail";
    private static final String METHOD_SMS = "Sms";

    private final TokenInfo mToken;
    private final String mProfileId;
    private final PinNotificationType mNotificationType;
    private Profile mProfile;

    public ResetPinRequest(String endPoint,
                           String profileId,
                           TokenInfo mgmtToken,
                           PinNotificationType notificationType,
                           Profile profile,
                           Response.Listener<String> responseListener,
                           Response.ErrorListener errorListener) {
        super(endPoint, Method.POST, responseListener, errorListener);
        mToken = mgmtToken;
        mProfileId = profileId;
        mNotificationType = notificationType;
        mProfile = profile;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        final Map<String, String> map = new HashMap<>();
        map.put(PARAM_ACCESS_TOKEN, mToken.getToken());
        map.put(PARAM_PROFILE_ID, mProfileId);
        // The email always comes from the passed Profile, whatever the channel, so profile must be
        // non-null. profileId is passed separately and is not checked against profile.id.
        map.put(PARAM_EMAIL, mProfile.email);
        // Each enum constant maps to one channel string. A null notification type throws
        // NullPointerException from the switch.
        switch (mNotificationType) {
            case EMAIL:
                map.put(PARAM_NOTIFICATION_TYPE, METHOD_EMAIL);
                break;
            case SMS:
                map.put(PARAM_NOTIFICATION_TYPE, METHOD_SMS);
                break;
        }
        return map;
    }

    @Override
    protected Response<String> parseJSONResponse(NetworkResponse response, JSONObject json) {
        // For example, a reply of {"notification_type":"EMail"} yields "email".
        final String result = json.optString(PARAM_NOTIFICATION_TYPE, "unknown").toLowerCase();
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

}
