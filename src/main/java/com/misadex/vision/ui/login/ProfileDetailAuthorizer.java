/*
 * Loads a profile in two steps and registers it as the current customer. First an SSO request
 * fetches the profile using the token given to the constructor; the subscriber arguments of
 * authorize are not used. Then a Traxis request reloads that profile with an AuthContext. Its
 * result is stored through updateCustomer, its failed PIN attempts are reset, and it is delivered.
 * A failure in either request goes to deliverError and ends the chain.
 */
package com.misadex.vision.ui.login;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfileRequest;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ProfileRequest;

public class ProfileDetailAuthorizer extends Authorizer<Profile> {
	
	private final TokenInfo mToken;
	
	public ProfileDetailAuthorizer( final TokenInfo token, final Listener<Profile> listener, final ErrorListener errorListener ) {
		super(listener, errorListener);
		mToken = token;
	}

	@Override
	public void authorize( final TokenInfo subscriberToken, final String subscriberSecret, final String profileId ) {

		// One shared listener serves both requests, so callers cannot tell which step failed.
		final Response.ErrorListener responseErrorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse( final VolleyError error ) {
				deliverError(error);
			}
		};

		SSO.add(new GetProfileRequest(mToken,
				new Response.Listener<Profile>() {

					@Override
					public void onResponse( final Profile profile ) {

						// The SSO profile's id, with the constructor token, scopes the Traxis
						// request.
						Traxis.add(new ProfileRequest(
								new AuthContext<Profile>(profile.id, mToken, profile),
								new Response.Listener<Profile>() {
									@Override
									public void onResponse(final Profile profile) {
										// Uses the Traxis profile, which shadows the SSO one, so
										// the stored context reflects the second response.
										final AuthContext<Profile> customerContext = 
												new AuthContext<Profile>(profile.id, mToken, profile);
										
										AuthManager.getInstance().updateCustomer(customerContext);
										AuthManager.getInstance().resetFailedPinAttemptsForProfile(profile.id);
										deliverResult(profile);
									}
								},
								responseErrorListener),
								TAG);
					}
				},
				responseErrorListener),
				TAG);
	}

}
