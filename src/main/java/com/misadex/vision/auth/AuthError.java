/*
 * Wraps authentication failures as Volley errors and flags whether the user aborted. The
 * invalid-token factory picks its message by checking for a null token first, then for expiry,
 * then anything else.
 */
package com.misadex.vision.auth;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.VolleyError;

public class AuthError extends VolleyError {

    /**
     * Set to true by userAborted and to false by every invalidToken case.
     */
    public final boolean byUser;

    public AuthError(final String message, final boolean byUser) {

        super(message);

        this.byUser = byUser;

    }

    public static AuthError userAborted() {
        return new AuthError("Process aborted by user.", true);
    }

    public static AuthError invalidToken(final TokenInfo token) {

        if (token == null) {

            return new AuthError("No token supplied (token is null)", false);

        } else if (token.isExpired()) {

            return new AuthError("Token has expired at " + token.getExpiresAt(), false);

        } else {

            return new AuthError("Invalid token supplied", false);

        }

    }

}
