/*
 * Gets a profile token and then a management token for one profile, and delivers both as a pair
 * with the profile token first. authorize asks the ProfileTokenAuthorizer using the secret and
 * profile id, with this object as that authorizer's listener. onAuthorization then keeps the
 * profile token and asks the ManagementTokenAuthorizer. An adult profile reuses its own secret and
 * id, while a child profile borrows the PIN and id of the first adult profile on the subscriber's
 * account. mProfileToken and mSecret are shared between these steps, so a second authorize before
 * the first completes overwrites them.
 */
package com.misadex.vision.ui.login;

import android.util.Pair;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfilesRequest;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ProfileRequest;

import java.util.List;

public class AutoManagementAuthorizer extends Authorizer<Pair<TokenInfo, TokenInfo>> implements Authorizer.Listener<TokenInfo> {

    private final ProfileTokenAuthorizer mProfileAuthorizer;
    private final ManagementTokenAuthorizer mManagementAuthorizer;
    private final Profile mProfile;
    private TokenInfo mProfileToken;
    /**
     * The secret given to authorize, reused for the management step of an adult profile.
     */
    private String mSecret;

    public AutoManagementAuthorizer(Profile profile, final Listener<Pair<TokenInfo, TokenInfo>> listener, ErrorListener errorListener) {
        super(listener, errorListener);
        mProfile = profile;
        mProfileAuthorizer = new ProfileTokenAuthorizer(this, errorListener);
        mManagementAuthorizer = new ManagementTokenAuthorizer(new Listener<TokenInfo>() {
            @Override
            public void onAuthorization(TokenInfo managementToken) {
                // With no listener, the management token is not delivered anywhere.
                if (listener != null) {
                    // mProfileToken was set in onAuthorization before the management request
                    // started.
                    Pair<TokenInfo, TokenInfo> result = new Pair<TokenInfo, TokenInfo>(mProfileToken, managementToken);
                    listener.onAuthorization(result);
                }
            }
        }, errorListener);
    }

    @Override
    public void authorize(TokenInfo subscriberToken, String secret, String ignored) {
        mSecret = secret;
        mProfileAuthorizer.authorize(subscriberToken, mSecret, mProfile.id);
    }

    @Override
    public void onAuthorization(TokenInfo profileToken) {
        mProfileToken = profileToken;
        if (mProfile.isChildProfile) {

            // A child profile authorizes management with the PIN of the first adult profile
            SSO.add(new GetProfilesRequest(AuthManager.getInstance().getSubscriberToken(),
                    new Response.Listener<List<Profile>>() {
                        @Override
                        public void onResponse(List<Profile> profiles) {
                            for (Profile adultProfile : profiles) {
                                if (!adultProfile.isChildProfile) {
                                    // Only the first adult profile in the list is requested; the
                                    // return stops the loop and skips the no-adult error.
                                    Traxis.add(new ProfileRequest(new AuthContext<>(adultProfile.id, mProfileToken, adultProfile),
                                            new Response.Listener<Profile>() {
                                                @Override
                                                public void onResponse(Profile adultProfile) {
                                                    // The PIN and id come from the fetched profile,
                                                    // whose parameter shadows the list entry of the same
                                                    // name.
                                                    mManagementAuthorizer.authorize(mProfileToken, adultProfile.pin, adultProfile.id);
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            deliverError(error);
                                        }
                                    }));
                                    return;
                                }
                            }
                            // Reached when the list is empty or holds only child profiles.
                            deliverError(new VolleyError("No adult profile found"));
                        }
                    }, new com.misadex.vision.ui.common.ErrorListener(null) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            deliverError(error);
                        }
                    }
            ));

        } else {
            mManagementAuthorizer.authorize(mProfileToken, mSecret, mProfile.id);
        }
    }
}
