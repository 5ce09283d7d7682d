/*
 * Drives sign-in on launch. After the welcome animation it tries to refresh the stored subscriber
 * token, then the stored profile token, and falls back to the login form or the profile chooser
 * fragment only when one of these steps fails. Each success hands on to the next step (subscriber
 * token, profile token, profile details, optional management token) and ends in
 * launchMainActivity, which starts the main screen and finishes this activity. Requests go to the
 * SSO queue under TAG so onPause and onStop can cancel them. Failures pass through
 * processOfflineError, which decides between falling back and showing the offline dialog.
 */
package com.misadex.vision.ui.login;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.QLVision;
import com.misadex.vision.R;
import com.misadex.vision.SsoFacade;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfileRequest;
import com.misadex.vision.sso.requests.LogoutRequest;
import com.misadex.vision.sso.requests.TokenRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.OfflineDialogFragment;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.player.EMPClientFactory;
import com.misadex.vision.util.LanguageUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import javax.inject.Inject;

import java.util.Locale;

public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";

    /**
     * Intent extra keys. SHOW_PROFILE_INFORMATION is read into mShowProfileInformation on every
     * onStart, and NEWLY_CREATED_PROFILE is read into mIsNewProfile once in onCreate.
     */
    private static final String SHOW_PROFILE_INFORMATION = "showProfileInformation";
    private static final String NEWLY_CREATED_PROFILE = "newlyCreatedProfile";
    private static final String TESTING = "testing";
 
    private LoginFragment mLoginFragment;
    private ChooseProfileFragment mChooseProfileFragment;
 
    private View mWelcomeView;
    private View mContentView;
    private QLVActivityIndicator mIndicator;
    /**
     * True while the flow should end on the settings profile-information screen. It is cleared
     * when an existing non-main profile is picked, when the child-profile management check fails,
     * and once the main activity is launched.
     */
    private boolean mShowProfileInformation;
    /**
     * When set, the combined profile and management PIN check is skipped, and the
     * profile-information target is kept whichever profile is chosen.
     */
    private boolean mIsNewProfile;


   /**
    * Set by LoginActivity_MembersInjector when onCreate calls inject on the application component.
    */
   @Inject
    SsoFacade ssoFacade;

    /**
     * The three flags clear the current task, so the login screen becomes its only activity. A
     * null id adds no extra.
     */
    public static Intent createIntent(String subscriberId) {
        Intent intent = new Intent("ch.yuu.tv.auth.LOGIN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (subscriberId != null) {
            intent.putExtra("ch.yuu.tv.EXTRA_ID", subscriberId);
        }
        return intent;
    }

    public static Intent createIntent() {
        return createIntent(null);
    }

    /**
     * Builds the same login intent, marked so that after sign-in launchMainActivity opens the
     * settings profile-information screen instead of the plain main screen. The new-profile extra
     * is only added when true, because a missing extra reads back as false.
     */
    public static Intent createIntentForSettingsProfileInformation(String profileManagementPin,
                                                                   boolean isNewProfile) {
        Intent intent = createIntent(profileManagementPin);
        intent.putExtra(SHOW_PROFILE_INFORMATION, true);
        if (isNewProfile) {
            intent.putExtra(NEWLY_CREATED_PROFILE, true);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QLVision.component(this).inject(this);

        setContentView(R.layout.login_activity);

        // Large devices are locked to landscape; other devices keep the default orientation.
        if (AuthManager.getDevice().isLarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mWelcomeView = findViewById(R.id.welcome);
        mContentView = findViewById(R.id.fragment_container);
        mIndicator = (QLVActivityIndicator) findViewById(R.id.activity_indicator);
        // Stays hidden until the welcome animation ends in onStart, which shows it while the
        // stored token is refreshed.
        mIndicator.hide();

        mLoginFragment = LoginFragment.newInstance();
        mLoginFragment.setOnLoginListener(new LoginFragment.OnLoginListener() {
            @Override
            public void onLogin(String id, String password) {
                // startPreferences returns false here, so the normal login runs. An override
                // returning true takes over the submitted credentials instead.
                if (!startPreferences(id, password)) {
                    login(id, password);
                }
            }
        });

        // Read only once here, unlike mShowProfileInformation, which onStart rereads each time.
        mIsNewProfile = getIntent().getBooleanExtra(NEWLY_CREATED_PROFILE, false);
        mChooseProfileFragment = ChooseProfileFragment.newInstance();
        mChooseProfileFragment.setOnSelectProfileListener(new ChooseProfileFragment.OnSelectProfileListener() {
            @Override
            public void onSelectProfile(Profile profile) {
                // Only keep the launch configuration provided for settings and
                // profile information when the selected profile is the main profile
                // or a newly created one.
                if (mShowProfileInformation && profile != null && !profile.isMainProfile && !mIsNewProfile) {
                    mShowProfileInformation = false;
                }

                selectProfile(profile);
            }
        });
    }

    @Override
    public void onPause() {
        // Drops this screen's queued SSO requests so their callbacks do not act while paused.
        // onStop does the same and also cancels requests tagged with AuthManager.TAG.
        SSO.cancelAll(TAG);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the app's chosen locale before the framework handles the configuration change.
        LanguageUtils.updateLocale(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that inflated views pass through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();

        View logoView = findViewById(R.id.logo);
        View welcomeMessageView = findViewById(R.id.welcome_message);

        Animation inLogo = AnimationUtils.loadAnimation(this, R.anim.slide_in_logo);
        Animation inWelcome = AnimationUtils.loadAnimation(this, R.anim.slide_in_welcome);
        // The whole sign-in chain starts only when the welcome slide-in finishes, so the animation
        // plays before any login form or chooser appears.
        inWelcome.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                View indicator = findViewById(R.id.activity_indicator);
                indicator.setVisibility(View.VISIBLE);
                mIndicator.show();

                refreshSubscriberOrPresentLogin();
            }
        });

        // Reread on every start, so a flag cleared during an earlier attempt is restored from the
        // intent when the activity comes back.
        mShowProfileInformation = getIntent().getBooleanExtra(SHOW_PROFILE_INFORMATION, false);
        logoView.startAnimation(inLogo);
        welcomeMessageView.startAnimation(inWelcome);
        presentWelcome();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SSO.cancelAll(TAG);
        SSO.cancelAll(AuthManager.TAG);
    }
 

    /**
     * Shows the welcome layout in place of the fragment container and leaves the indicator as it
     * is.
     */
    protected void presentWelcome() {
        mWelcomeView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
    }

    protected void presentWelcomeWithLoader() {
        presentWelcome();
        mIndicator.show();
    }

    /**
     * Reverses presentWelcome and stops the loader. It is called whenever a fragment or the
     * offline dialog takes over the screen.
     */
    protected void hideWelcome() {
        mWelcomeView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);
        mIndicator.hide();
    }

    /**
     * The keyboard request is a no-op until the fragment's views exist, and LoginFragment.onResume
     * asks again once they do. The transaction is skipped when the activity or its fragment
     * manager is gone. commitAllowingStateLoss lets it run from network callbacks after the state
     * has been saved, where commit would throw.
     */
    protected void presentLogin() {
        mLoginFragment.showSoftInput();
        if (!isDestroyed() && !isFinishing()) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null && !fragmentManager.isDestroyed()) {
                FragmentTransaction fragment = fragmentManager.beginTransaction();
                fragment.replace(R.id.fragment_container, mLoginFragment);
                fragment.commitAllowingStateLoss();
                hideWelcome();
            }
        }

        // Startup time is reported even when the transaction was skipped.
        EMPClientFactory.reportApplicationStartupTime(this);
    }
 
    /**
     * Loads the profile list and shows it in the chooser fragment. A non-network error restarts
     * the subscriber-token refresh, which shows the login form if that also fails. A network error
     * leaves the offline dialog in charge.
     */
    protected void presentChooser() {
        Response.Listener<ProfileListAdapter> listener = new Response.Listener<ProfileListAdapter>() {
            @Override
            public void onResponse(final ProfileListAdapter response) {
                if (!isDestroyed() && !isFinishing()) {
                    final FragmentManager fragmentManager = getFragmentManager();
                    if (null != fragmentManager && !fragmentManager.isDestroyed()) {
                        // runOnUiThread runs the fragment switch at once when already on the UI
                        // thread and posts it otherwise.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mChooseProfileFragment.setListAdapter(response);
                                FragmentTransaction fragment = fragmentManager.beginTransaction();
                                fragment.replace(R.id.fragment_container, mChooseProfileFragment);
                                fragment.commitAllowingStateLoss();
                                hideWelcome();

                            }
                        });
                    }
                }

                EMPClientFactory.reportApplicationStartupTime(LoginActivity.this);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (processOfflineError(error)) {
                    refreshSubscriberOrPresentLogin();
                }
            }
        };

        SSO.add(ProfileListAdapter.createRequest(this, R.layout.menu_item, ProfileListAdapter.ALL,
                listener, errorListener), TAG);
    }

    /**
     * Shows the loader and requests a subscriber token for the typed credentials; success
     * continues in subscriberAuthenticated. A click on the ErrorListener's dialog brings the login
     * form back.
     */
    protected void login(String id, String password) {
        presentWelcomeWithLoader();

        ErrorListener errorListener = new ErrorListener(this);
        errorListener.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                presentLogin();
            }
        });

        Response.Listener<TokenInfo> listener = new Response.Listener<TokenInfo>() {
            @Override
            public void onResponse(TokenInfo token) {
                subscriberAuthenticated(token);
            }
        };
        // When the add_username_prefix resource is true, the id is rewritten by
        // UsernamePrefixHandler (e.g. "ab_c" becomes "u@ab@c"). Otherwise it is sent as typed.
        boolean addUsernamePrefix = getResources().getBoolean(R.bool.add_username_prefix);
        id = addUsernamePrefix ? UsernamePrefixHandler.addPrefix(id) : id;
        TokenRequest request = TokenRequest.subscriberToken(id, password, listener, errorListener);
        SSO.add(request, TAG);
    }

    /**
     * A null profile logs the subscriber out: the token is invalidated through the SSO queue,
     * cleared locally, and the login form is shown. Otherwise the profile is authorized with the
     * subscriber token. A non-network failure drops only the profile token and reopens the
     * chooser.
     */
    protected void selectProfile(Profile profile) {
        if (profile == null) {
            LogoutRequest.invalidate(AuthManager.getInstance().getSubscriberToken(), SSO.getDefaultQueue(), TAG);
            AuthManager.getInstance().logoutSubscriber();
            presentLogin();
        } else {
            Authorizer.ErrorListener errorListener = new Authorizer.ErrorListener() {
                @Override
                public void onAuthorizationError(VolleyError error) {
                    boolean login = processOfflineError(error);
                    if (login) {
                        LogoutRequest.invalidate(AuthManager.getInstance().getProfileToken(), SSO.getDefaultQueue(), TAG);
                        AuthManager.getInstance().logoutProfile();
                        presentChooser();
                    }
                }
            };

            presentWelcomeWithLoader();

            // The combined check yields both a profile and a management token. It runs only when
            // heading to profile information for an existing profile that needs its PIN; a new
            // profile with a PIN goes through the factory's ordinary profile authorizer instead.
            boolean usePerformManagementAuthorizationCheck =
                    mShowProfileInformation && profile.profileAuthType == AuthType.ProfilePinRequired && !mIsNewProfile;
            Authorizer
                    .Listener performProfileManagementAuthListener = new Authorizer.Listener<ProfileAndManagementPinAuthorizer.TokenInfoPair>() {
                @Override
                public void onAuthorization(ProfileAndManagementPinAuthorizer.TokenInfoPair token) {
                    profileAuthenticated(token.profileToken, token.managementToken);
                }
            };

            Authorizer.Listener listener = new Authorizer.Listener<TokenInfo>() {
                @Override
                public void onAuthorization(TokenInfo token) {
                    profileAuthenticated(token);
                }
            };

            Authorizer authorizer = usePerformManagementAuthorizationCheck ?
                    new ProfileAndManagementPinAuthorizer(this, profile, performProfileManagementAuthListener, errorListener)
                    : AuthorizerFactory.createProfileAuthorizer(this, profile, listener, errorListener);

            authorizer.authorize(AuthManager.getInstance().getSubscriberToken(),profile.id);
        }
    }

    /**
     * Tries to renew the stored subscriber token. Success goes to subscriberAuthenticated, and a
     * non-network failure shows the login form.
     */
    protected void refreshSubscriberOrPresentLogin() {
        TokenInfo token = AuthManager.getInstance().getSubscriberContext().token;
        Authorizer.Listener<TokenInfo> listener = new Authorizer.Listener<TokenInfo>() {
            @Override
            public void onAuthorization(TokenInfo token) {
                subscriberAuthenticated(token);
            }
        };

        Authorizer.ErrorListener errorListener = new Authorizer.ErrorListener() {
            @Override
            public void onAuthorizationError(VolleyError error) {
                if (processOfflineError(error)) {
                    presentLogin();
                }
            }
        };

        new RefreshTokenAuthorizer(listener, errorListener).authorize(token);
    }

    /**
     * Shows the loader, renews the stored profile token, fetches that profile with the renewed
     * token, and re-authorizes it through the factory authorizer before calling
     * profileAuthenticated. Failures of the renewal and of the re-authorization share one listener
     * that opens the chooser, and a failed profile fetch also opens it. Network errors show the
     * offline dialog instead.
     */
    protected void refreshProfileOrPresentChooser() {
        presentWelcomeWithLoader();

        AuthContext profileContext = AuthManager.getInstance().getProfileContext();
        Authorizer.ErrorListener errorListener = new Authorizer.ErrorListener() {
            @Override
            public void onAuthorizationError(VolleyError error) {
                if (processOfflineError(error)) {
                    presentChooser();
                    EMPClientFactory.reportApplicationStartupTime(LoginActivity.this);
                }
            }
        };
        Authorizer.ErrorListener onErrorListener = errorListener;
        Authorizer.Listener<TokenInfo> listener = new Authorizer.Listener<TokenInfo>() {
            @Override
            public void onAuthorization(final TokenInfo token) {
                GetProfileRequest request = new GetProfileRequest(token, new Response.Listener<Profile>() {
                    @Override
                    public void onResponse(final Profile profile) {
                        Authorizer.Listener<TokenInfo> listener =
                                new Authorizer.Listener<TokenInfo>() {
                                    @Override
                                    public void onAuthorization(TokenInfo token) {
                                        Log.i(TAG, "Success, profile authorized");
                                        profileAuthenticated(token);
                                    }
                                };
                        // Authorizes with the renewed token from the refresh step. The token given
                        // to the inner listener is the one profileAuthenticated receives.
                        AuthorizerFactory.createProfileAuthorizer(LoginActivity.this, profile, listener, onErrorListener).authorize(token,profile.id);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (processOfflineError(error)) {
                            Log.i(TAG, "Unable to fetch profile, present chooser.");
                            presentChooser();
                        }
                    }
                });
                SSO.add(request, TAG);
            }
        };

        new RefreshTokenAuthorizer(listener, onErrorListener).authorize(profileContext.token);
    }

    /**
     * Stores the subscriber under the login field's text, or under the stored subscriber id when
     * the form's views were never created, then moves on to the profile step.
     */
    protected void subscriberAuthenticated(TokenInfo token) {
        AuthManager.getInstance().authenticateSubscriber(mLoginFragment.getLoginId(), token);
        refreshProfileOrPresentChooser();
    }
 
    protected void profileAuthenticated(TokenInfo profileToken) {
        profileAuthenticated(profileToken, null);
    }
 
    /**
     * Loads profile details with the new profile token and records the profile in AuthManager. A
     * management token from the combined PIN check is stored at once. Without one, a child profile
     * heading to profile information must first pass a management authorization. Every other case
     * launches the main activity directly.
     */
    protected void profileAuthenticated(final TokenInfo profileToken, final TokenInfo managementToken) {
        final Authorizer.Listener<Profile> onSuccessListener = new Authorizer.Listener<Profile>() {
            @Override
            public void onAuthorization(final Profile profile) {
                AuthManager.getInstance().authenticateProfile(profile,profileToken);


                final Authorizer.Listener<TokenInfo> listener = new Authorizer.Listener<TokenInfo>() {
                    @Override
                    public void onAuthorization(TokenInfo token) {
      
                        AuthManager.getInstance().authenticateManagement(token);
                        launchMainActivity(profile);
                    }
                };

                if (managementToken != null){
                    AuthManager.getInstance().authenticateManagement(managementToken);
                    launchMainActivity(profile);
                }
                else if (mShowProfileInformation && profile.isChildProfile) {
                    // Authorizes management for the profile held in AuthManager's profile context,
                    // read after authenticateProfile has run above. Any error here, network or
                    // not, clears both launch flags and returns to the chooser.
                    AuthorizerFactory.createManagementAuthorizer(LoginActivity.this, (Profile) AuthManager.getInstance
                            ().getProfileContext().userInfo, listener, new Authorizer.ErrorListener() {
                        @Override
                        public void onAuthorizationError(VolleyError error) {
                            mShowProfileInformation = false;
                            mIsNewProfile = false;
                            presentChooser();
                        }
                    }).authorize(profileToken);
                } else {
                    launchMainActivity(profile);
                }
            }
        };

        // A non-network failure to load the details sends the user back to the chooser.
        Authorizer.ErrorListener errorListener = new Authorizer.ErrorListener() {
            @Override
            public void onAuthorizationError(VolleyError error) {
                if (processOfflineError(error)) {
                    presentChooser();
                }
            }
        };

        new ProfileDetailAuthorizer(profileToken, onSuccessListener, errorListener).authorize();
    }

    /**
     * Applies the profile's colour theme before the main activity starts, then finishes so that
     * back navigation does not return to login. The flag is cleared before use, so a later pass
     * through this instance takes the plain route.
     */
    private void launchMainActivity(Profile profile) {
        ThemeService.getInstance().setTheme(profile.color, this);

        if (mShowProfileInformation) {
            mShowProfileInformation = false;
            startActivity(MainActivity.createIntentForSettingsProfileInformation());
        } else {

            startActivity(MainActivity.createIntent());
        }
        finish();
    }
 
    /**
     * Hook called before the subscriber login is performed.
     * @param id The login id / username
     * @param password The password
     * @return Whether the login has been handled here, skipping the regular login
     */
    protected boolean startPreferences(String id, String password) {
        return false;
    }
 
    /**
     * Returns true, meaning the caller should fall back to its normal screen, for a null error and
     * for every non-network error. A NetworkError shows the offline dialog over the content area
     * if the activity and fragment manager are still alive. In every network case it returns
     * false, so the caller does nothing more.
     */
    protected boolean processOfflineError(VolleyError error) {
        if(error == null || !(error instanceof NetworkError)) {
            return true;
        }
 
        Log.e(TAG, "not connected -> presenting offline screen: " + error);
        if (isDestroyed() || isFinishing()) {
            return false;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || fragmentManager.isDestroyed() || isDestroyed() || isFinishing()) {
            return false;
        }
        OfflineDialogFragment dialogFragment = OfflineDialogFragment.newInstance();
        dialogFragment.show(fragmentManager, "offline_fragment_dialog");
        hideWelcome();
        return false;
    }

    /**
     * Builds the login name sent with the token request when the add_username_prefix resource is
     * set.
     */
    public static class UsernamePrefixHandler {
        /***
         * Converts a username to lowercase and adds the prefix: "[a-z]@"
         * The prefix consist of a lowercase character calculated with the sum of all lowercase characters modulo 26.
         *
         * ex: username is QXT9 -> qxt9 -> calculated character: q -> prefixed username: q@qxt9
         *
         * A username is max. 30 chars long. If the resulting username is longer than 30 characters, it will be truncated.
         * At last, if the last character of the username is a ".", it will be removed.
         *
         * @param username the username to convert
         * @return the converted username
         */
        public static String addPrefix(String username) {
            final char START_PREFIX_CHAR = 'a';
            final char END_PREFIX_CHAR = 'z';
            final int MAX_LENGTH = 30;
            final int NUMBER_OF_LETTERS = END_PREFIX_CHAR - START_PREFIX_CHAR + 1;

            // Underscores become '@' after lowercasing and before the sum, so they are counted as
            // '@'. A null username throws NullPointerException here.
            username = username.toLowerCase(Locale.ROOT).replace('_','@');

            // Sums every character, including digits and '@'. For example, "ab_c" becomes "ab@c":
            // 97+98+64+99 = 358, 358 % 26 = 20, and 'a'+20 gives 'u'.
            int characterSum = 0;
            for (char c : username.toCharArray()) {
                characterSum += c;
            }

            char prefix = (char) (START_PREFIX_CHAR + (characterSum % NUMBER_OF_LETTERS));

            String prefixedUsername = String.format("%c@%s", prefix, username);
            // The two-character prefix counts toward the limit, so any username characters past
            // the 28th are cut. An empty username gives "a@".
            prefixedUsername = prefixedUsername.substring(0, prefixedUsername.length() <= MAX_LENGTH ? prefixedUsername.length() : MAX_LENGTH);
            // Only one trailing dot is removed, after truncation. For example, a '.' as the 28th
            // username character is dropped, leaving 29 characters.
            if (prefixedUsername.endsWith(".")) {
                prefixedUsername = prefixedUsername.substring(0, prefixedUsername.length()-1);
            }

            return prefixedUsername;
        }
    }
}
