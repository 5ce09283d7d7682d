/*
 * Builds a TokenInfo from an OAuth-style token response. The token_type string becomes a small
 * integer code, access_token is required, refresh_token is optional, and expires_in becomes an
 * absolute expiry time in epoch milliseconds.
 */
package com.misadex.vision.sso.json;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenMapper {

    /**
     * Milliseconds in one minute, 60,000.
     */
    private static final int MINUTES = 60 * 1000;
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String FIELD_REFRESH_TOKEN = "refresh_token";
    private static final String FIELD_TOKEN_TYPE = "token_type";
    private static final String FIELD_EXPIRES_IN = "expires_in";

    public static TokenInfo tokenFromJSON(JSONObject response) throws JSONException {
        int tokenType = tokenTypeFromString(response.getString(FIELD_TOKEN_TYPE));
        String token = response.getString(FIELD_ACCESS_TOKEN);
        // Passing null as the fallback yields null rather than an empty string when no refresh
        // token is returned.
        String refreshToken = response.optString(FIELD_REFRESH_TOKEN, null);
        long expiresIn = (long) response.optDouble(FIELD_EXPIRES_IN, 0);
        // expires_in is multiplied as minutes: a value of 30 gives now + 30 × 60,000 = now +
        // 1,800,000 ms. A fractional 2.5 is truncated to 2 by the cast. A zero, negative or absent
        // value yields an expiration of 0.
        long expiration = (expiresIn > 0) ? (System.currentTimeMillis() + expiresIn * MINUTES) : 0L;
        return new TokenInfo(token, tokenType, expiration, refreshToken);
    }

    /**
     * Maps subscriber, profile, purchase, adult and management to 0 through 4. Any other string,
     * or null, gives -1, and tokenFromJSON passes that through without complaint.
     */
    public static int tokenTypeFromString(String type) {
        final int result;
        if ("subscriber".equals(type)) {
            result = 0;
        } else if ("profile".equals(type)) {
            result = 1;
        } else if ("purchase".equals(type)) {
            result = 2;
        } else if ("adult".equals(type)) {
            result = 3;
        } else if ("management".equals(type)) {
            result = 4;
        } else {
            result = -1;
        }
        return result;
    }

}
