/*
 * Requests a profile-scoped token from the SSO service in exchange for a subscriber token. A
 * missing or expired subscriber token fails at once through deliverError without sending any
 * request. Otherwise the TokenRequest reports back through deliverResult or through the Volley
 * error listener built by the base class.
 */
package com.misadex.vision.ui.login;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Request;
import com.misadex.vision.auth.AuthError;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.TokenRequest;

public class ProfileTokenAuthorizer extends Authorizer<TokenInfo> {
	public ProfileTokenAuthorizer(Listener<TokenInfo> innerOnSuccess, ErrorListener innerOnError) {
		super(innerOnSuccess, innerOnError);
	}

	@Override
	public void authorize(TokenInfo subscriberToken, String profileId, String profileNickname) {
		if (subscriberToken == null || subscriberToken.isExpired()) {
			deliverError(AuthError.invalidToken(subscriberToken));
		} else {
			Request<?> request = TokenRequest.profileToken(subscriberToken, profileNickname, profileId, this::deliverResult, buildVolleyErrorListener());
			SSO.add(request, TAG);
		}
	}
}
