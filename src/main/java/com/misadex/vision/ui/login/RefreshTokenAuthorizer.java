/*
 * Produces a usable subscriber token by first checking the current token with the server and
 * falling back to a refresh. Tokens that are null or not refreshable fail immediately. Unexpired
 * tokens go through validateToken, and expired ones go straight to refreshToken. A failed
 * verification also ends in refreshToken, so a token the server rejects is refreshed rather than
 * reported. After that point only the refresh outcome can produce an error.
 */
package com.misadex.vision.ui.login;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.auth.AuthError;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.RefreshTokenRequest;
import com.misadex.vision.sso.requests.VerifyTokenRequest;

public class RefreshTokenAuthorizer extends Authorizer<TokenInfo> {
	public RefreshTokenAuthorizer(Listener<TokenInfo> innerOnSuccess, ErrorListener innerOnError) {
		super(innerOnSuccess, innerOnError);
	}

	@Override
	public void authorize(TokenInfo subscriberToken, String profileId, String profileNickname) {
		if (subscriberToken == null || !subscriberToken.isRefreshable()) {
			deliverError(AuthError.invalidToken(subscriberToken));
		} else validateOrRefresh(subscriberToken);
	}

	protected void validateOrRefresh(TokenInfo token) {
		if (!token.isExpired()) validateToken(token);
		else refreshToken(token);
	}

	protected void refreshToken(TokenInfo token) {
		Request<?> refreshRequest = new RefreshTokenRequest(token.getRefreshToken(), new Response.Listener<TokenInfo>() {
			@Override
			public void onResponse(TokenInfo refreshedToken) {
				// A refresh that returns no token, or one that is already expired, counts as an
				// invalid token, so this path never delivers an expired result.
				if (refreshedToken == null || refreshedToken.isExpired()) {
					deliverError(AuthError.invalidToken(refreshedToken));
				} else deliverResult(refreshedToken);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				deliverError(error);
			}
		});
		SSO.add(refreshRequest, TAG);
	}

	protected void validateToken(TokenInfo token) {
		Request<Void> verifyRequest = new VerifyTokenRequest(token.getToken(), new Response.Listener<Void>() {
			@Override
			public void onResponse(Void response) {
				// Verification success delivers the original token unchanged, because the Void
				// response carries nothing.
				deliverResult(token);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				refreshToken(token);
			}
		});
		SSO.add(verifyRequest, TAG);
	}
}
