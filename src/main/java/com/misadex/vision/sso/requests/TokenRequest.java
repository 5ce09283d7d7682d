/*
 * Builds the form POST that asks the SSO service for a token, in three kinds: a subscriber token
 * from username and password, a profile token from a subscriber TokenInfo plus profile id, and a
 * management token from a profile TokenInfo. Each static factory fills its own parameter map with
 * the grant type and inputs and passes it to the private constructor, which adds the device
 * language; Volley later encodes that map as the body through getParams. The JSON reply is turned
 * into a TokenInfo by TokenMapper and handed to the listener.
 */
package com.misadex.vision.sso.requests;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.json.TokenMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequest extends SSORequest<TokenInfo> {

    private static final String ENDPOINT_PATH = "/Authorisation/GetToken";

    private static final String PARAM_DEVICE_NAME = "device_name";
    private static final String PARAM_DEVICE_TYPE = "device_type";

    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_PROFILE_ID = "profile_identification";
    private static final String PARAM_PIN = "pin_code";
    private static final String PARAM_ADULT_ID = "adult_identification";
    private static final String PARAM_LANGUAGE = "language";
    private static final String PARAM_PERMANENT = "permanent";

    private static final String PERMANENT_YES = "yes";

    /**
     * The same map object the factory built; the constructor's language entry is written into it
     * too.
     */
    private final Map<String, String> mParams;

    private TokenRequest(final Map<String, String> params,
                         final Response.Listener<TokenInfo> listener,
                         final Response.ErrorListener errorListener) {
        super(SSO.getSSOEndpoint().concat(ENDPOINT_PATH),
                Method.POST, listener, errorListener);

        mParams = params;

        // getLanguage gives a lowercase ISO code such as "de"; Guava's CaseFormat converts
        // lower_underscore to UpperCamel, so "de" becomes "De" and is sent as the language
        // parameter.
        final String language = Locale.getDefault().getLanguage();
        final String languageCode =
                CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, language);

        // params and mParams are the same map, so this entry is also what getParams returns.
        params.put(PARAM_LANGUAGE, languageCode);
    }

    /**
     * Only factory that sends the device fields: the device name comes from AuthManager and the
     * device type is always "client".
     */
    public static TokenRequest subscriberToken(final String username,
                                               final String password,
                                               final Response.Listener<TokenInfo> listener,
                                               final Response.ErrorListener errorListener) {
        final Map<String, String> params = new HashMap<String, String>();

        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_PASSWORD);
        // permanent=yes is sent by all three factories.
        params.put(PARAM_PERMANENT, PERMANENT_YES);
        params.put(PARAM_USERNAME, username);
        params.put(PARAM_PASSWORD, password);
        params.put(PARAM_DEVICE_NAME, AuthManager.getDevice().name);
        params.put(PARAM_DEVICE_TYPE, "client");
        return new TokenRequest(params, listener, errorListener);
    }

    public static TokenRequest profileToken(final TokenInfo subscriberToken,
                                            final String profileId,
                                            final String pinCode,
                                            final Response.Listener<TokenInfo> listener,
                                            final Response.ErrorListener errorListener) {
        final Map<String, String> params = new HashMap<String, String>();

        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_PROFILE);
        params.put(PARAM_PERMANENT, PERMANENT_YES);
        // A null TokenInfo or null token string is sent as an empty value rather than dropped;
        // nullToEmpty keeps null out of the form map.
        params.put(PARAM_TOKEN,
                Strings.nullToEmpty(subscriberToken != null ? subscriberToken.getToken() : null));
        params.put(PARAM_PROFILE_ID, Strings.nullToEmpty(profileId));
        // A null or empty pin leaves pin_code out of the request entirely.
        if (!Strings.isNullOrEmpty(pinCode)) {
            params.put(PARAM_PIN, pinCode);
        }

        return new TokenRequest(params, listener, errorListener);
    }

    public static TokenRequest managementToken(final TokenInfo profileToken,
                                               final String pinCode,
                                               final String adultId,
                                               final Response.Listener<TokenInfo> listener,
                                               final Response.ErrorListener errorListener) {
        final Map<String, String> params = new HashMap<String, String>();

        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_MANAGEMENT);
        params.put(PARAM_PERMANENT, PERMANENT_YES);
        params.put(PARAM_TOKEN,
                Strings.nullToEmpty(profileToken != null ? profileToken.getToken() : null));
        // Pin and adult id are each optional and independent: either, both or neither may be sent,
        // and an empty string counts as absent.
        if (!Strings.isNullOrEmpty(pinCode)) {
            params.put(PARAM_PIN, pinCode);
        }
        if (!Strings.isNullOrEmpty(adultId)) {
            params.put(PARAM_ADULT_ID, adultId);
        }

        return new TokenRequest(params, listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<TokenInfo> parseJSONResponse(final NetworkResponse response,
                                                    final JSONObject json) {
        try {
            // A mapping failure is reported as a plain VolleyError wrapping the JSONException, not
            // the ParseError SSORequest uses for unreadable replies.
            final TokenInfo tokenInfo = TokenMapper.tokenFromJSON(json);
            return Response.success(tokenInfo, HttpHeaderParser.parseCacheHeaders(response));
        } catch (final JSONException ex) {
            return Response.error(new VolleyError(ex));
        }
    }
}
