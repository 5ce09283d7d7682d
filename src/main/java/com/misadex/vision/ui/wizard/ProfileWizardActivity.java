/*
 * Runs a step-by-step profile wizard that either sets up the main profile on its first run or
 * creates another profile. The answers are gathered into one Profile object through the public
 * save and get methods. Navigation moves one page at a time through showNextStep and
 * onBackPressed. Reaching the final page starts finalizeProfileConfiguration, which first obtains
 * a management AuthContext through provideManagementContext. That context comes from an unexpired
 * token, from automatic authorization of a first-run main profile, or from a PIN prompt. Two
 * phases then share the mRequestsRemaining counter: SSO work counted down by handleSsoResponse,
 * then Traxis updates counted down by onRequestFinished, which finally notifies the finish page's
 * listener.
 */
package com.misadex.vision.ui.wizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthError;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.CreateProfileRequest;
import com.misadex.vision.sso.requests.UpdateProfileFacade;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.AddAllChannelsToRecordingOptInChannelListRequest;
import com.misadex.vision.traxis.requests.BlockMultipleChannelsRequest;
import com.misadex.vision.traxis.requests.ProfileRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.login.AuthorizerFactory;
import com.misadex.vision.ui.login.AutoManagementAuthorizer;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.settings.AdultProfilesPinProtectionUpdater;
import com.misadex.vision.ui.settings.ManagementContextProvider;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as the ManagementContextProvider for its pages, handing out the initial profile, its
 * token and a management AuthContext on demand.
 */
public class ProfileWizardActivity extends QLVActivity implements ViewPager.OnPageChangeListener, ManagementContextProvider {

	private static final String TAG = "ProfileWizardActivity";

	/**
	 * With the counter starting at 0 and incremented before the comparison, at most 6 profile
	 * fetches are made: the first plus 5 rescheduled ones, separated by 5 waits of 5000 ms, so
	 * about 25 s, before the timeout error is reported.
	 */
	private static final int CHECK_FOR_TRAXIS_PIN_UPDATE_MAX_TRIES = 6;
	/**
	 * Shared delay for re-checking the Traxis PIN and for retrying the whole updateTraxis call
	 * after its color update fails.
	 */
	private static final int TRAXIS_UPDATE_ATTEMPT_INTERVAL_MS = 5000;

	// we use this to pass the id of an existing profile to the wizard
	private static final String EXTRA_PROFILE = "ch.yuu.tv.EXTRA_ID";

	/**
	 * These keys are written in onSaveInstanceState and read back in loadProfile, so tokens and
	 * the unfinished answers survive recreation of the activity.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private static final String STATE_TOKEN = "token";
	private static final String STATE_MANAGEMENT_TOKEN = "managementToken";
	@SuppressWarnings("FieldCanBeLocal")
	private static final String STATE_PROFILE_ID = "profileId";
	private static final String STATE_NICKNAME = "nickname";
	private static final String STATE_THEME_KEY = "themeKey";

	private WizardLazyFragmentPagerAdapter mAdapter;
	private LockableViewPager mPager;
	private ProgressIndicatorView mIndicator; // shows the progress through the wizard steps

	/**
	 * Starts as the logged-in profile and is replaced by the saved wizard profile in
	 * setCreatedProfile once the SSO phase completes.
	 */
	private Profile mProfile;
	private TokenInfo mProfileToken;
	/**
	 * Passed in through the intent or filled in by the PIN prompt or by setCreatedProfile;
	 * provideManagementContext reuses it while it has not expired.
	 */
	private TokenInfo mManagementToken;
	/**
	 * Collects every answer of the wizard; it is what gets created or updated on the servers.
	 */
	private Profile mNewProfile;
	/**
	 * Theme of the profile at start, reapplied by revertTheme when the user leaves without
	 * finishing.
	 */
	private String mInitialThemeKey;

	/**
	 * Shared by both finalize phases; each phase sets it to its own request count before sending,
	 * and the matching callback fires only once it drains.
	 */
	private int mRequestsRemaining;
	private int mCheckForTraxisPinUpdateRetries;

	/**
	 * Kept so setCurrentStep can hide the close item on the final page; it is set only after
	 * onCreateOptionsMenu has run.
	 */
	private Menu mMenu;

	/*
	 * we have two use cases for this wizard: we create a new profile (uses method below) or we
	 * configure an existing profile
	 */
	public static Intent createNewProfileIntent() {
		// A null profile puts a null id extra, which loadProfile treats as a profile still to be
		// created.
		return createIntent(null);
	}

	/**
	 * Only the profile id travels in the intent; the profile itself is re-read from AuthManager in
	 * loadProfile.
	 */
	public static Intent createIntent(Profile profile) {
		Intent intent = new Intent("ch.yuu.tv.auth.WIZARD");
		intent.putExtra(EXTRA_PROFILE, profile != null ? profile.id : null);
		return intent;
	}

	/**
	 * The token becomes the initial management token in loadProfile unless saved state overrides
	 * it.
	 */
	public static Intent createIntent(Profile profile, TokenInfo token) {
		Intent intent = createIntent(profile);
		intent.putExtra("ch.yuu.tv.TOKEN", token);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, so mNewProfile and the tokens are set before the base class
		// does its own setup.
		loadProfile(savedInstanceState);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_activity);
		mIndicator = (ProgressIndicatorView)findViewById(R.id.indicator);
		mAdapter = new WizardLazyFragmentPagerAdapter(getFragmentManager());

		mPager = (LockableViewPager) findViewById(R.id.pager);
		// The pager stays hidden until a management context is available (onResumeWithToken), and
		// locking it stops swiping so pages change only through showNextStep and onBackPressed.
		mPager.setVisibility(View.GONE);
		mPager.setLocked(true);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
	}

	/**
	 * Token precedence: the intent's management token and the AuthManager profile token are used
	 * first, and saved state replaces both when present. The profile id falls back to the intent
	 * value if the saved state has none.
	 */
	private void loadProfile(Bundle savedInstanceState) {

		mProfile = AuthManager.getInstance().getProfileContext().userInfo;

		if (mProfile == null) {
			// Sanity check: This cannot happen, but we don't want the wizard to crash if it does somehow
			finish();
			return;
		}

		String newProfileId = getIntent().getStringExtra(EXTRA_PROFILE);
		mManagementToken = getIntent().getParcelableExtra("ch.yuu.tv.TOKEN");
		mProfileToken = AuthManager.getInstance().getProfileToken();

		if (savedInstanceState != null) {
			mProfileToken = savedInstanceState.getParcelable(STATE_TOKEN);
			mManagementToken = savedInstanceState.getParcelable(STATE_MANAGEMENT_TOKEN);
			newProfileId = savedInstanceState.getString(STATE_PROFILE_ID, newProfileId);
		}

		mInitialThemeKey = mProfile.color;

		// When the first install is done or the logged-in profile is not the main one, a separate
		// profile is being created, with the intent's id and any saved nickname. Otherwise the
		// main profile is configured on its first run, so its own id and nickname are reused.
		if (mProfile.isFirstInstallDone || !mProfile.isMainProfile) {
			mNewProfile = new Profile(newProfileId, savedInstanceState != null ? savedInstanceState.getString(STATE_NICKNAME) : null, false, false);
		} else {
			mNewProfile = new Profile(mProfile.id, mProfile.nickname, false, true);
		}

		if (savedInstanceState != null) {
			// Restores a theme already picked in the wizard; without saved state the color stays
			// unset and getNewProfileThemeKey falls back to the initial profile.
			mNewProfile.color = savedInstanceState.getString(STATE_THEME_KEY);
		}

		Preconditions.checkNotNull(mProfile);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_TOKEN, mProfileToken);
		outState.putParcelable(STATE_MANAGEMENT_TOKEN, mManagementToken);
		// This is mNewProfile.id. After setCreatedProfile it is the created profile's id, which
		// loadProfile reads back as newProfileId.
		outState.putString(STATE_PROFILE_ID, mNewProfile.id);
		outState.putString(STATE_NICKNAME, mNewProfile.nickname);
		outState.putString(STATE_THEME_KEY, mNewProfile.color);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Leaves the wizard if its profile is already marked as installed; otherwise the pages are
		// shown only after a management context has been obtained.
		if (mNewProfile.isFirstInstallDone) {
			finish();
		} else {
			provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
				@Override
				public void onAuthorization(AuthContext<Profile> authContext) {
					onResumeWithToken();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the pager lets onResumeWithToken notice a destroyed activity when an
		// authorization callback arrives late.
		mPager = null;
		mAdapter = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d("Wizard", "onOptionsItemSelected: " + item.getItemId() + " (home==" + android.R.id.home + "), item=" + item);
		switch (item.getItemId()) {
			case R.id.action_menu:

				// The theme is reapplied only when there is an initial key to go back to.
				if (!Strings.isNullOrEmpty(mInitialThemeKey)) {
					// reset theme in case the user aborts the wizard
					revertTheme();
				}
				finish();
				return true;

			case android.R.id.home:

				onBackPressed();
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// Step 0 leaves the wizard with the original theme restored; on step 7 the back key does
		// nothing while the profile is being saved.
		if (mPager.getCurrentItem() == 0) {

			revertTheme();
			super.onBackPressed();

		} else if (mPager.getCurrentItem() != 7) {

			// allow going back at all steps before the final step
			int newTarget = mPager.getCurrentItem() - 1;

			if (WizardLazyFragmentPagerAdapter.shouldSkipPage(newTarget, mNewProfile.isMainProfile)) {
				newTarget = newTarget - 1; // we are one step earlier if we skip this page
			}

			if (mPager.getCurrentItem() == 2) {
				// going back from this page resets the child profile choice
				mNewProfile.isChildProfile = false;
				// The page is rebuilt so it no longer shows the cleared choice when it is reached
				// again.
				mAdapter.resetFragment(mPager.getCurrentItem());
			}
			setCurrentStep(newTarget);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		ActionBarUtil.setTitle(this, mAdapter.getItemTitle(this, position));
		mIndicator.setCurrentItem(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.close_action, menu);
		mMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	public void showNextStep() {
		// Example: on step 1 the target is 2; if shouldSkipPage skips 2 for this profile, step 3
		// is shown. Only one page is ever skipped.
		int targetStep = mPager.getCurrentItem() + 1;

		if (WizardLazyFragmentPagerAdapter.shouldSkipPage(targetStep, mNewProfile.isMainProfile)) {
			targetStep += 1;
		}

		setCurrentStep(targetStep);
	}

	protected void setCurrentStep(int targetStep) {
		Log.d(TAG, "setCurrentStep(position=" + targetStep + "), current=" + mPager.getCurrentItem());

		mPager.setCurrentItem(targetStep, true);

		// Home, up and close are disabled so the user cannot leave while the saves are running;
		// mMenu must already exist here.
		if (targetStep == 7) {
			// if we are on the final page we finalize the profile
			getActionBar().setDisplayShowHomeEnabled(false);
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			mMenu.findItem(R.id.action_menu).setVisible(false);

			// The finish page's listener receives the final onProfileCreated or onError.
			finalizeProfileConfiguration(((WizardFinishFragment) mAdapter.getItem(targetStep)).getProfileCreationListenerInstance());
		}
	}

	protected void onResumeWithToken() {
		// The authorization callback can arrive after the activity finished or was destroyed, so
		// it is ignored then.
		if (isFinishing() || isDestroyed() || mPager == null) {
			return;
		}

		mPager.setVisibility(View.VISIBLE);
		// Called by hand because the page listener is not told about the page that is already
		// current, so title and indicator would otherwise stay unset.
		onPageSelected(mPager.getCurrentItem());
	}

	/**
	 * After the SSO phase, the wizard profile becomes the initial profile and the new context's
	 * token becomes the management token for later requests and saved state.
	 */
	public void setCreatedProfile(@NonNull Profile createdProfile, final AuthContext<Profile> newProfileCtx) {
		mProfile = createdProfile;
		mProfileToken = AuthManager.getInstance().getProfileToken();
		mManagementToken = newProfileCtx.token;
	}

	@Override
	@NonNull
	public Profile getInitialProfile() {
		return mProfile;
	}

	@Override
	public TokenInfo getInitialProfileToken() {
		return mProfileToken;
	}

	@Override
	public void provideManagementContext(final Authorizer.Listener<AuthContext<Profile>> listener) {
		// The first branch reuses a cached, unexpired token at once. The second branch, for a
		// first-run main profile, fetches the profile from Traxis and authorizes with its stored
		// PIN, passing the pair's second token on. Any other case asks the user for a PIN and
		// caches the result. Errors in the second and third branches end the wizard after an error
		// dialog.
		if (mManagementToken != null && !mManagementToken.isExpired()) {
			listener.onAuthorization(new AuthContext<>(mProfile.id, mManagementToken, mProfile));
		} else if (mProfile.isMainProfile && !mProfile.isFirstInstallDone) {
			// can use automatic authorization as this is the main profile
			Traxis.add(new ProfileRequest(AuthManager.getInstance().getProfileContext(), new Response.Listener<Profile>() {
				@Override
				public void onResponse(final Profile response) {
					new AutoManagementAuthorizer(response, new Authorizer.Listener<Pair<TokenInfo, TokenInfo>>() {
						@Override
						public void onAuthorization(Pair<TokenInfo, TokenInfo> result) {
							listener.onAuthorization(new AuthContext<>(response.id, result.second, response));
						}
					}, new Authorizer.ErrorListener() {
						@Override
						public void onAuthorizationError(VolleyError error) {
							Log.e(TAG, "AutoManagementAuthorizer: authorization error: " + error.getMessage());
							showErrorAndFinish(error);
						}
					}).authorize(AuthManager.getInstance().getSubscriberToken(), response.pin, response.id);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "ProfileRequest: error: " + error.getMessage());
					showErrorAndFinish(error);
				}
			}));
		} else { // need PIN for management authorization
			AuthorizerFactory.createManagementAuthorizer(this, AuthManager.getInstance().getProfileContext().userInfo,
					new Authorizer.Listener<TokenInfo>() {
						@Override
						public void onAuthorization(TokenInfo result) {
							mManagementToken = result;
							listener.onAuthorization(new AuthContext<>(mProfile.id, mManagementToken, mProfile));
						}
					}, new ErrorListener(this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})).authorize(AuthManager.getInstance().getProfileToken());
		}
	}

	/**
	 * Shows the error in a dialog whose button finishes the activity.
	 */
	private void showErrorAndFinish(VolleyError error) {
		new ErrorListener(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).onErrorResponse(error);
	}

	public boolean isFirstInstallation() {
		// Reports the wizard profile's main-profile flag, set in loadProfile.
		return mNewProfile.isMainProfile;
	}

	public void saveProfileName(String newName) {
		mNewProfile.nickname = newName;
	}

	public String getNewProfileName() {
		return Strings.nullToEmpty(mNewProfile.nickname);
	}

	public void saveColor(String newColor) {
		mNewProfile.color = newColor;
	}

	public String getNewProfileThemeKey() {
		// Example: if no color was chosen yet (null or ""), the initial profile's color is
		// returned; once saveColor stores a key, that key wins.
		return (Strings.isNullOrEmpty(mNewProfile.color) ? getInitialProfile() : mNewProfile).color;
	}

	public void saveIsChildProfile(boolean isChildProfile) {
		// A child profile needs an adult PIN for management and may not access adult content; any
		// other profile uses its own PIN for both.
		mNewProfile.isChildProfile = isChildProfile;
		mNewProfile.managementAuthType = isChildProfile ? AuthType.AdultPinRequired : AuthType.ProfilePinRequired;
		mNewProfile.adultAuthType = isChildProfile ? AuthType.NotAllowed : AuthType.ProfilePinRequired;
	}

	public void saveViewingPeriods(String viewingPeriods) {
		mNewProfile.viewingPeriods = viewingPeriods;
	}

	public void saveAllowedChannels(List<Channel> channelList) {
		mNewProfile.allowedChannelsList = channelList;
	}

	public List<Channel> getAllowedChannels() {
		return mNewProfile.allowedChannelsList;
	}

	public void savePin(String pin) {
		mNewProfile.pin = pin;
	}

	public void saveIsPinProtected(boolean isPinProtected) {
		// Stored only as the profile auth type; finalizeProfileConfiguration turns it into a
		// boolean pin-required update for the main profile.
		mNewProfile.profileAuthType = isPinProtected ? AuthType.ProfilePinRequired : AuthType.NoPinRequired;
	}

	public void saveEmail(String email) {
		mNewProfile.email = email;
	}

	public String getEmail() {
		return Strings.nullToEmpty(mNewProfile.email);
	}

	public void saveMobileNumber(String mobileNumber) {
		mNewProfile.mobile = mobileNumber;
	}

	public String getMobileNumber() {
		return Strings.nullToEmpty(mNewProfile.mobile);
	}

	public void saveRecommendationsEnabled(boolean recommendationsEnabled) {
		mNewProfile.recommendationsEnabled = recommendationsEnabled;
	}

	private void revertTheme() {
		ThemeService.getInstance().setTheme(mInitialThemeKey, this);
	}

	/**
	 * Implemented by the finish page: onProfileCreated once all Traxis requests have completed,
	 * onError when creating a new profile fails.
	 */
	public interface ProfileCreationListener {
		void onProfileCreated();

		void onError(VolleyError error);
	}

	/**
	 * Sends the color first; only on success are the remaining requests sent in parallel, each
	 * counting down through onRequestFinished. If the color update fails, the whole call is
	 * repeated after 5000 ms, for as long as it keeps failing.
	 */
	public void updateTraxis(final AuthContext<Profile> context, final ProfileCreationListener listener) {
		final UpdateProfileFacade requestService = new UpdateProfileFacade(mNewProfile, Traxis.getDefaultQueue());
		requestService.updateColor(mNewProfile.color, context.token, new Response.Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				List<String> blockedChannelIds = new ArrayList<>();
				List<String> allowedChannelIds = new ArrayList<>();

				// Channels are split only for a child profile; for others both lists stay empty
				// and add nothing to the count.
				if (mNewProfile.isChildProfile) {
					for (Channel channel : mNewProfile.allowedChannelsList) {
						if (channel.isBlocked) {
							blockedChannelIds.add(channel.id);
						} else {
							allowedChannelIds.add(channel.id);
						}
					}
				}

				// always: 2 (recommendations opt-in, touch profile installation done) +
				// main profile: 1 (update channel opt-in list) +
				// is child: view periods : +1, block and unblock requests : +1 each (only if containing >= 1 channel)
				int requests = 2 + (mNewProfile.isMainProfile ? 1 : 0) + (mNewProfile.isChildProfile ? 1 : 0) + (blockedChannelIds.size() > 0 ? 1 : 0) + (allowedChannelIds.size() > 0 ? 1 : 0);
				// Example: a child profile with 3 blocked and 0 allowed channels gives 2 + 0 + 1 +
				// 1 + 0 = 4; a main non-child profile gives 2 + 1 = 3.
				mRequestsRemaining = requests;

				// Counted whether it succeeds or fails, so a failure here never stops the wizard
				// from completing.
				requestService.updateRecommendationOptIn(mNewProfile.recommendationsEnabled, context.token, new Response.Listener<Profile>() {
					@Override
					public void onResponse(Profile response) {
						onRequestFinished(listener);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onRequestFinished(listener);
					}
				});

				// The main profile gets the recording opt-in list; a child profile gets viewing
				// periods and channel blocking instead.
				if (mNewProfile.isMainProfile) {
					Traxis.add(new AddAllChannelsToRecordingOptInChannelListRequest(new AuthContext<>(mNewProfile.id, mProfileToken, mNewProfile),
							new Response.Listener<Void>() {
								@Override
								public void onResponse(Void response) {
									onRequestFinished(listener);
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onRequestFinished(listener); // let's not fail on that one
						}
					}));
				} else if (mNewProfile.isChildProfile) {
					requestService.updateViewingPeriods(mNewProfile.viewingPeriods, context.token, new Response.Listener<Profile>() {
						@Override
						public void onResponse(Profile response) {
							onRequestFinished(listener);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onRequestFinished(listener);
						}
					});

					// Blocking requests use the profile token rather than the management token.
					AuthContext blockContext = new AuthContext<>(mNewProfile.id, mProfileToken, null);
					// Shared by both blocking requests: shows the error and still counts the
					// request down so the wizard can finish.
					ErrorListener errorListener = new ErrorListener(ProfileWizardActivity.this) {
						@Override
						public void onErrorResponse(VolleyError error) {
							showAlert(error, error.getMessage());
							onRequestFinished(listener);
						}
					};
					if (!blockedChannelIds.isEmpty()) {
						Traxis.add(new BlockMultipleChannelsRequest(blockedChannelIds.toArray(new String[blockedChannelIds.size()]), true, blockContext, new Response.Listener<Void>() {
							@Override
							public void onResponse(Void response) {
								onRequestFinished(listener);
							}
						}, errorListener), TAG);
					}
					if (!allowedChannelIds.isEmpty()) {
						Traxis.add(new BlockMultipleChannelsRequest(allowedChannelIds.toArray(new String[allowedChannelIds.size()]), false, blockContext, new Response.Listener<Void>() {
							@Override
							public void onResponse(Void response) {
								onRequestFinished(listener);
							}
						}, errorListener), TAG);
					}

					// adult requires profile pin, adult profiles need to be pin protected
					new AdultProfilesPinProtectionUpdater().turnOnAdultsPinProtection();
				}

				// Part of the fixed 2 in the count; it is sent for every profile, after the branch
				// above.
				requestService.touchInstallationDone(context.token, new Response.Listener<Profile>() {
					@Override
					public void onResponse(Profile response) {
						onRequestFinished(listener);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onRequestFinished(listener);
					}
				});
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// try again later
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						updateTraxis(context, listener);
					}
				}, TRAXIS_UPDATE_ATTEMPT_INTERVAL_MS);
			}
		});
	}

	private void tryCheckForTraxisPinUpdate(final String newPin, final Response.Listener<Profile> listener, final ErrorListener errorListener) {
		// Fetches the current profile and compares its PIN with the new one; a match or a fetch
		// error each lead to either success or another scheduled attempt.
		Traxis.add(new ProfileRequest(AuthManager.getInstance().getProfileContext(), new Response.Listener<Profile>() {
			@Override
			public void onResponse(Profile response) {
				if (response.pin.equals(newPin)) {
					listener.onResponse(response);
				} else {
					rescheduleCheckForTraxisPinUpdate(newPin, listener, errorListener);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				rescheduleCheckForTraxisPinUpdate(newPin, listener, errorListener);
			}
		}));
	}

	private void rescheduleCheckForTraxisPinUpdate(final String newPin, final Response.Listener<Profile> listener, final ErrorListener errorListener) {
		// The counter is shared across attempts and is reset to 0 by finalizeProfileConfiguration
		// before polling starts.
		mCheckForTraxisPinUpdateRetries++;
		if (mCheckForTraxisPinUpdateRetries < CHECK_FOR_TRAXIS_PIN_UPDATE_MAX_TRIES) {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					tryCheckForTraxisPinUpdate(newPin, listener, errorListener);
				}
			}, TRAXIS_UPDATE_ATTEMPT_INTERVAL_MS);
		} else {
			errorListener.onErrorResponse(new AuthError(getResources().getString(R.string.error_timeout), false));
		}
	}

	/**
	 * Synchronized because responses from several requests count down the same field;
	 * listener.onProfileCreated fires only when it reaches exactly 0.
	 */
	private synchronized void onRequestFinished(ProfileCreationListener listener) {
		mRequestsRemaining--;
		if (mRequestsRemaining == 0) {
			listener.onProfileCreated();
		}
	}

	public void finalizeProfileConfiguration(final ProfileCreationListener listener) {
		// Main profile: the PIN is updated on SSO first, then the wizard waits for Traxis to show
		// it, then name and pin-required are sent in parallel (count 2). Other profiles: one
		// create request (count 1), then the management context is obtained again.
		provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
			@Override
			public void onAuthorization(final AuthContext<Profile> ctx) {
				// main profile: name and pin requirement updates on SSO; otherwise: profile creation on SSO
				mRequestsRemaining = (mNewProfile.isMainProfile ? 2 : 1);

				if (mNewProfile.isMainProfile) {
					final UpdateProfileFacade requestService = new UpdateProfileFacade(mNewProfile, SSO.getDefaultQueue());
					requestService.updatePin(mNewProfile.pin, ctx.token, new Response.Listener<Profile>() {
						@Override
						public void onResponse(Profile response) {

							// we need to wait until traxis received the PIN update before we update
							// the name and the pin requirement

							mCheckForTraxisPinUpdateRetries = 0;
							tryCheckForTraxisPinUpdate(mNewProfile.pin, new Response.Listener<Profile>() {
								@Override
								public void onResponse(Profile response) {

									requestService.updateName(mNewProfile.nickname, ctx.token, new Response.Listener<Profile>() {
										@Override
										public void onResponse(Profile response) {
											handleSsoResponse(ctx, listener);
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											// nevermind if that one fails
											handleSsoResponse(ctx, listener);
										}
									});

									requestService.updateProfilePinRequired((mNewProfile.profileAuthType == AuthType.ProfilePinRequired), ctx.token, new Response.Listener<Profile>() {
										@Override
										public void onResponse(Profile response) {
											handleSsoResponse(ctx, listener);
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError error) {
											// nevermind if that one fails
											handleSsoResponse(ctx, listener);
										}
									});
								}
							}, new ErrorListener(ProfileWizardActivity.this) {
								@Override
								public void onErrorResponse(VolleyError error) {
									// The dialog's button logs the profile out and opens the login
									// screen instead of continuing.
									showAlert(error, error.getMessage(), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// there was an error, but we have to continue so we will have to logout and login again
											AuthManager.getInstance().logoutProfile();
											startActivity(LoginActivity.createIntent());
											finish();
										}
									});
								}
							});
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// nevermind if it fails; counts for both updates that are not sent
							handleSsoResponse(ctx, listener);
							handleSsoResponse(ctx, listener);
						}
					});
				} else {
					SSO.add(new CreateProfileRequest(mNewProfile, ctx.token, new Response.Listener<Profile>() {
						@Override
						public void onResponse(Profile response) {
							// obtain the management context again before continuing
							provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
								@Override
								public void onAuthorization(AuthContext<Profile> authContext) {
									handleSsoResponse(authContext, listener);
								}
							});

						}
					}, new ErrorListener(ProfileWizardActivity.this) {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The finish page hears of the failure first; the dialog then restores
							// the theme and closes the wizard.
							listener.onError(error);

							showAlert(error, error.getMessage(), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									revertTheme();
									finish();
								}
							});
						}
					}));
				}
			}
		});
	}

	/**
	 * Uses <= 0 where onRequestFinished uses == 0. At the end, the wizard profile is stored and
	 * the Traxis phase starts, which resets the shared counter for its own requests.
	 */
	private synchronized void handleSsoResponse(AuthContext ctx, ProfileCreationListener listener) {
		mRequestsRemaining--;
		if (mRequestsRemaining <= 0) {
			setCreatedProfile(mNewProfile, ctx);
			updateTraxis(ctx, listener);
		}
	}
}
