/*
 * Exchanges a profile token, the profile secret and the profile id for a management token through
 * an SSO request. On success the profile's failed PIN attempts are reset and the token goes to the
 * listener. Volley failures go through buildVolleyErrorListener.
 */
package com.misadex.vision.ui.login;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.misadex.vision.auth.AuthError;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.TokenRequest;

public class ManagementTokenAuthorizer extends Authorizer<TokenInfo> {
	
	public ManagementTokenAuthorizer( final Listener<TokenInfo> listener, final ErrorListener errorListener ) {
		super(listener, errorListener);
	}

	@Override
	public void authorize( final TokenInfo profileToken, final String profileSecret, final String profileId ) {

		// A null or expired token sends no request and is reported at once as an invalid-token
		// error.
		if ( profileToken != null && !profileToken.isExpired() ) {
			
			@SuppressWarnings("deprecation")
			final TokenRequest managementTokenRequest = TokenRequest.managementToken(
					profileToken,
					profileSecret,
					profileId,
					new Response.Listener<TokenInfo>() {

						@Override
						public void onResponse( final TokenInfo managementToken ) {
							// The reset happens before deliverResult, so listeners already see the
							// cleared counter.
							AuthManager.getInstance().resetFailedPinAttemptsForProfile(profileId);
							deliverResult(managementToken);
						}

					},
					buildVolleyErrorListener());
			
			// Tagged with the Authorizer's TAG, so requests queued under that tag can be handled
			// as a group.
			SSO.add(managementTokenRequest, TAG);
		}
		else {
			deliverError(AuthError.invalidToken(profileToken));
		}
	}
}
