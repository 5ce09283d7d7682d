/*
 * Builds the authorizer chain for a profile from an authentication type: the token authorizer
 * alone, wrapped in a ProfilePinAuthorizer, or wrapped again in an AdultPinAuthorizer. The three
 * public entry points differ only in the token authorizer they start from, the type they read and
 * whether switching profiles is offered.
 */
package com.misadex.vision.ui.login;

import android.app.Activity;

import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.VolleyError;
import com.misadex.vision.auth.Authorizer;

public final class AuthorizerFactory {

    /**
     * Answers every authorize call with an error; returned for any type without its own case
     * below.
     */
    static class NotAllowedAuthorizer extends Authorizer<TokenInfo> {
        public NotAllowedAuthorizer(ErrorListener errorListener) {
            super(null, errorListener);
        }
        @Override public void authorize(TokenInfo token, String secret, String extra) {
            deliverError(new VolleyError("Not allowed."));
        }
    }

    private static Authorizer<TokenInfo> createAuthorizer(Activity activity, Profile profile, AuthType authType, Authorizer<TokenInfo> tokenAuthorizer, boolean hasProfileChooser, final Authorizer.Listener<TokenInfo> listener, Authorizer.ErrorListener errorListener) {
        ProfilePinAuthorizer profilePinAuthorizer;
        // A null authType throws NullPointerException here rather than reaching default.
        switch (authType) {
        case NoPinRequired:
            return tokenAuthorizer;

        case ProfilePinRequired:
            profilePinAuthorizer = new ProfilePinAuthorizer(activity, profile, tokenAuthorizer, listener, errorListener);
            profilePinAuthorizer.setSwitchEnabled(hasProfileChooser);
            // Entry with an adult profile's PIN is enabled only when the profile is a child
            // profile.
            profilePinAuthorizer.setEnterWithAdultEnabled(profile.isChildProfile, null);
            return profilePinAuthorizer;

        case AdultPinRequired:
            // AdultPinAuthorizer turns switching on for this inner authorizer and installs its own
            // listeners on it.
            profilePinAuthorizer = new ProfilePinAuthorizer(activity, profile, tokenAuthorizer, listener, errorListener);
            return new AdultPinAuthorizer(activity, profile, profilePinAuthorizer, listener, errorListener);

        default:
            return new NotAllowedAuthorizer(errorListener);
        }
    }

    public static Authorizer<TokenInfo> createManagementAuthorizer(Activity activity, Profile profile, Authorizer.Listener<TokenInfo> listener, Authorizer.ErrorListener errorListener) {
        ManagementTokenAuthorizer authorizer = new ManagementTokenAuthorizer(listener, errorListener);
        // Management never offers a profile switch and follows the profile's management type.
        return createAuthorizer(activity, profile, profile.managementAuthType, authorizer, false, listener, errorListener);
    }

    public static Authorizer<TokenInfo> createProfileAuthorizer(Activity activity, Profile profile, Authorizer.Listener<TokenInfo> listener, Authorizer.ErrorListener errorListener) {
        ProfileTokenAuthorizer authorizer = new ProfileTokenAuthorizer(listener, errorListener);
        return createAuthorizer(activity, profile, profile.profileAuthType, authorizer, true, listener, errorListener);
    }

    public static Authorizer<TokenInfo> createAdultAuthorizer(Activity activity, Profile profile, Authorizer.Listener<TokenInfo> listener, Authorizer.ErrorListener errorListener) {
        ProfileTokenAuthorizer authorizer = new ProfileTokenAuthorizer(listener, errorListener);
        // Always demands an adult PIN, whatever types the profile carries.
        return createAuthorizer(activity, profile, AuthType.AdultPinRequired, authorizer, true, listener, errorListener);
    }

}
