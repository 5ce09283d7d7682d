/*
 * Runs PIN check, profile token and management token for one profile as a single chain, and
 * delivers both tokens together as a TokenInfoPair. authorize hands the subscriber credentials to
 * a ProfilePinAuthorizer, which is given a forwarding authorizer that passes its call to the inner
 * ProfileAndManagementTokenAuthorizer. That inner class first gets a profile token through
 * ProfileTokenAuthorizer. It keeps the token, then gets a management token through
 * ManagementTokenAuthorizer and pairs the two. All stages report failures to the same
 * errorListener.
 */
package com.misadex.vision.ui.login;

import android.app.Activity;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.misadex.vision.auth.Authorizer;

public class ProfileAndManagementPinAuthorizer extends Authorizer<ProfileAndManagementPinAuthorizer.TokenInfoPair> {
	
	private final ProfilePinAuthorizer mProfilePinAuthorizer;
	private final ProfileAndManagementTokenAuthorizer mTokenAuthorizer;
	
	@SuppressWarnings("deprecation")
	public ProfileAndManagementPinAuthorizer(
			final Activity context, 
			final Profile profile,
			final Listener<TokenInfoPair> listener,
			final ErrorListener errorListener ) {
		
		// Assigned before the forwarding authorizer is created, so the field is already set
		// whenever the forwarder runs.
		mTokenAuthorizer = new ProfileAndManagementTokenAuthorizer(profile, listener, errorListener);
		
		mProfilePinAuthorizer = new ProfilePinAuthorizer(
				context,
				profile,
				new Authorizer<TokenInfo>() {
					@Override
					public void authorize(TokenInfo token, String secret, String profileId) {
						mTokenAuthorizer.authorize(token, secret, profileId);
					}
				},
				new Listener<TokenInfo>() {
					// No-op on purpose: the final result reaches the caller through
					// mTokenAuthorizer's listener instead.
					@Override
					public void onAuthorization(TokenInfo result) {
						// Nothing: handled by mTokenAuthorizer
					}
				},
				errorListener);
		
		mProfilePinAuthorizer.setSwitchEnabled(true);
	} 
	
	@Override
	public void authorize(
			TokenInfo subscriberToken, 
			String subscriberSecret, 
			String profileId) {
		
		mProfilePinAuthorizer.authorize(subscriberToken, subscriberSecret, profileId);
	}

	private static class ProfileAndManagementTokenAuthorizer extends Authorizer<TokenInfoPair> implements Listener<TokenInfo> {
		
		private final Profile mProfile;
		
		private final ProfileTokenAuthorizer mProfileAuthorizer;
		private final ManagementTokenAuthorizer mManagementAuthorizer;
		
		private String mSecret;
		private TokenInfo mProfileToken;
		
		public ProfileAndManagementTokenAuthorizer(
				final Profile profile, 
				final Listener<TokenInfoPair> listener, 
				final ErrorListener errorListener) {
			
			super(listener, errorListener);
			
			mProfile = profile;
			
			mProfileAuthorizer = new ProfileTokenAuthorizer(this, errorListener);
			
			mManagementAuthorizer = new ManagementTokenAuthorizer(new Listener<TokenInfo>() {
				
				@Override
				public void onAuthorization(TokenInfo managementToken) {
					
					// With a null listener the pair is built only if a listener exists, so the
					// result is dropped.
					if (listener != null) {
						
						final TokenInfoPair result = 
								new TokenInfoPair(mProfileToken, managementToken);

						listener.onAuthorization(result);
					}
				}
				
			}, errorListener);
		}

		@Override
		public void authorize(TokenInfo token, String secret, String profileId) {
			
			// The secret is kept because the later profile-token callback does not carry it. Both
			// requests always use the constructor's profile id; the profileId argument is not
			// used.
			mSecret = secret;
			mProfileAuthorizer.authorize(token, mSecret, mProfile.id);
		}

		@Override
		public void onAuthorization(TokenInfo profileToken) {

			// Stored so the management-token listener can pair it with the management token.
			mProfileToken = profileToken;
			mManagementAuthorizer.authorize(mProfileToken, mSecret, mProfile.id);
		}
	}

	/**
	 * Immutable holder for the two tokens. Either field holds whatever the matching authorizer
	 * delivered.
	 */
	public static class TokenInfoPair {
		
		public final TokenInfo profileToken;
		public final TokenInfo managementToken;
		
		public TokenInfoPair(TokenInfo profileToken, TokenInfo managementToken) {
			this.profileToken = profileToken;
			this.managementToken = managementToken;
		}
	}

}
