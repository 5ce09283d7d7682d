/*
 * Runs a chain of asynchronous callbacks that returns nothing to its caller.
 * turnOnAdultsPinProtection fetches the subscriber's profiles from SSO, and for each profile that
 * is not a child profile and whose auth type is not ProfilePinRequired, turnOnPinProtection loads
 * that profile from Traxis. It then authorizes with the loaded PIN through
 * AutoManagementAuthorizer and sends the pin-required update with the second token of the
 * resulting pair. Each profile's chain runs on its own, and every failure goes to the one logging
 * listener.
 */
package com.misadex.vision.ui.settings;

import android.util.Log;
import android.util.Pair;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfilesRequest;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ProfileRequest;
import com.misadex.vision.ui.login.AutoManagementAuthorizer;

import java.util.List;

/**
 * Once the account has a child profile, every adult profile must ask for its PIN, or a child could
 * open it. This turns the profile PIN protection on for each adult profile that has it off: its
 * PIN is read from Traxis, a management token is requested with it, and the protection flag is
 * saved to SSO. Failures are only logged.
 */
public class AdultProfilesPinProtectionUpdater {

    private static final String TAG = "AdultProfilesPinProtectionUpdater";

    /**
     * Shared by every request in the chain and by the authorizer's error callback, so each failure
     * ends in the same log line and nothing is retried.
     */
    private final Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Turning on the PIN protection of adult profiles failed", error);
        }
    };

    public void turnOnAdultsPinProtection() {
        SSO.add(new GetProfilesRequest(AuthManager.getInstance().getSubscriberToken(),
                new Response.Listener<List<Profile>>() {
                    @Override
                    public void onResponse(List<Profile> profiles) {
                        for (Profile profile : profiles) {
                            // Child profiles and adults that already require the PIN are skipped;
                            // the others each start a chain without waiting for one another.
                            if (!profile.isChildProfile && profile.profileAuthType != AuthType.ProfilePinRequired) {
                                turnOnPinProtection(profile);
                            }
                        }
                    }
                }, mErrorListener));
    }

    private void turnOnPinProtection(Profile profile) {
        // The Traxis request pairs the current profile's token with the target profile's id and
        // object.
        TokenInfo profileToken = AuthManager.getInstance().getProfileContext().token;
        Traxis.add(new ProfileRequest(new AuthContext<>(profile.id, profileToken, profile),
                new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(final Profile adultProfile) {
                        // Authorizes with the PIN from the Traxis reply and the subscriber token
                        // from AuthManager.
                        new AutoManagementAuthorizer(adultProfile, new Authorizer.Listener<Pair<TokenInfo, TokenInfo>>() {
                            @Override
                            public void onAuthorization(Pair<TokenInfo, TokenInfo> tokens) {
                                // The second token of the pair authorizes the update, and the
                                // success listener is null, so a successful update reports
                                // nothing.
                                new UpdateProfileFacade(adultProfile, SSO.getDefaultQueue())
                                        .updateProfilePinRequired(true, tokens.second, null, mErrorListener);
                            }
                        }, new Authorizer.ErrorListener() {
                            @Override
                            public void onAuthorizationError(VolleyError error) {
                                mErrorListener.onErrorResponse(error);
                            }
                        }).authorize(AuthManager.getInstance().getSubscriberToken(), adultProfile.pin, null);
                    }
                }, mErrorListener));
    }
}
