/*
 * Shows a PIN dialog for a profile and hands the entered PIN to a delegate authorizer, which does
 * the actual token request. Each wrong PIN is counted per profile in AuthManager. From the third
 * failure on, the profile is locked for a time that doubles with each further failure, and a
 * countdown timer refreshes the dialog every tick. The dialog can also reset the PIN by SMS or
 * email, switch or cancel the profile, or let an adult profile's PIN unlock a child profile. In
 * that adult path, a second chooser dialog sets mAdultProfile and mAuthorizeWithAdult and then
 * reopens the PIN dialog in adult mode.
 */
package com.misadex.vision.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthError;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.GetProfileRequest;
import com.misadex.vision.sso.requests.ResetPinRequest;
import com.misadex.vision.sso.requests.SSOError;
import com.misadex.vision.sso.requests.TokenRequest;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ProfileRequest;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.CountDownTimer;
import com.misadex.vision.ui.common.QLVPINInput;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Authorizes a profile using a PIN dialog.
 */
public class ProfilePinAuthorizer extends Authorizer<TokenInfo>
        implements DialogInterface.OnClickListener {
    private static final String TAG = "ProfilePinAuthorizer";

    /**
     * Does the real PIN check. Its success and error listeners are replaced in the constructor, so
     * results come back into this class.
     */
    private final Authorizer<TokenInfo> mDelegate;
    private TokenInfo mToken;
    private Profile mProfile;
    private Profile mAdultProfile;
    private String mIdentity;
    private String mPin;
    private String pinPath;
    private final Activity mActivity;
    private String mTitle;
    private AlertDialog mDialog;
    /**
     * Counts PIN submissions in this session and gates the "request new PIN" button when it is
     * above zero. It is set to -1 once, as a marker, when an expired lock has re-enabled the adult
     * button list.
     */
    private int mTries = 0;
    /**
     * When true, the lock count, the OK action and the reset target all use mAdultProfile instead
     * of the child profile.
     */
    private boolean mAuthorizeWithAdult = false;

    private static final long TIMER_INTERVAL = 1000;
    private static final long TIMER_MAX_INTERVAL = 10000000;
    /**
     * Failures below this count never lock, because the lock length is 2 raised to (failures minus
     * this value) minutes, truncated to an int.
     */
    private static final int AUTH_PIN_MAX_FAILED_ATTEMPTS = 3;

    private boolean mSwitchEnabled = true;
    private boolean mEnterWithAdultEnabled = false;
    private ArrayAdapter<String> mButtonsAdapter;
    private TextView mTitleErrorView;
    private LinearLayout pinLayout;
    private QLVPINInput qlvPinInput;
    private CountDownTimer mTimer;
    private AdultPinAuthorizer mAdultAuthorizer;

    /**
     * Positions in the full four-entry adapter list. With three entries, the click handler in
     * presentDialog remaps positions onto these.
     */
    private static final int BUTTON_OK = 0;
    private static final int BUTTON_REQUEST_NEW = 1;
    private static final int BUTTON_ENTER_WITH_ADULT = 2;
    private static final int BUTTON_SWITCH_PROFILE = 3;

    private static final int BUTTON_COUNT = 4;

    public void setSwitchEnabled(boolean enabled) {
        this.mSwitchEnabled = enabled;
    }

    public void setEnterWithAdultEnabled(boolean enabled, AdultPinAuthorizer adultPinAuthorizer) {
        this.mAdultAuthorizer = adultPinAuthorizer;
        this.mEnterWithAdultEnabled = enabled;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * The profile's nickname becomes the title. The listener goes only to the delegate, through
     * the overridden setListener, so the super call gets null. mDelegate must be assigned before
     * setListener runs.
     */
    public ProfilePinAuthorizer(Activity activity, Profile selectedProfile,
                                Authorizer<TokenInfo> delegate, final Authorizer.Listener<TokenInfo> listener,
                                ErrorListener errorListener) {
        super(null, errorListener);

        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(delegate);
        mDelegate = delegate;
        mActivity = activity;
        mProfile = selectedProfile;
        setTitle(mProfile.nickname);
        setListener(listener);

        // Every delegate failure reopens the PIN dialog. Only an SSO authentication failure adds
        // one to the failed count for mProfile and stamps it with the current time, which starts
        // or extends the lock.
        mDelegate.setErrorListener(new ErrorListener() {
            @Override
            public void onAuthorizationError(VolleyError e) {
                if (e instanceof SSOError) {
                    SSOError ssoError = (SSOError) e;
                    if (ssoError.isAuthenticationFailed()) {
                        if (mProfile != null) {
                            // The stored count plus one is written back together with now. For
                            // example, a stored 2 becomes 3, which makes
                            // remainingLockTimeInSecondsForProfile return up to 60 seconds.
                            final int failedPINAttemptsForProfile = AuthManager.getInstance().getFailedPinAttemptsForProfile(mProfile.id) + 1;
                            AuthManager.getInstance().updateFailedPinAttemptsForProfile(mProfile.id,
                                    DateTime.now(), failedPINAttemptsForProfile);

                        }
                    }
                    // presentDialog must run first, because refreshAlertInfo only works on a
                    // non-null mDialog.
                    presentDialog();
                    refreshAlertInfo();
                } else {
                    presentDialog();
                    refreshAlertInfo();
                }
            }
        });
    }

    @Override
    public void setListener(final Listener<TokenInfo> listener) {
        if (mDelegate != null) {
            mDelegate.setListener(new Listener<TokenInfo>() {
                @Override
                public void onAuthorization(TokenInfo token) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    listener.onAuthorization(token);
                }
            });
        }
    }

    /**
     * Runs on each timer tick and after each failure. It switches the dialog between the locked
     * and unlocked layouts and writes the countdown or wrong-PIN text into the title error view.
     */
    private void refreshAlertInfo() {
        if (mDialog != null) {
            final int remainingLockSeconds = remainingLockTimeInSecondsForProfile();
            refreshDialog(remainingLockSeconds > 0);
            int failedPINAttemptsForProfile = AuthManager.getInstance().getFailedPinAttemptsForProfile(lockProfileId());
            // The lock has just run out while the count is still at the limit. The timer stops and
            // the error text is hidden. The adapter is rebuilt only once, guarded by mTries being
            // -1, so OK reappears in the button list.
            if (remainingLockSeconds == 0 && mTimer != null && failedPINAttemptsForProfile >= AUTH_PIN_MAX_FAILED_ATTEMPTS) {
                mTimer.stop();
                mTitleErrorView.setVisibility(View.GONE);
                if (!mEnterWithAdultEnabled || mTries < 0)
                    return;
                mTries = -1;
                ListView listView = mDialog.findViewById(R.id.dialog_pin_button_list);
                listView.setAdapter(createAdapter());
            } else {
                // Splits the remaining seconds for display. For example, 125 gives minutes 2 and
                // seconds 5, so both plural texts are appended. With 40, only the seconds text is
                // appended, because minutesText falls back to the still-empty secondsText.
                int minutes = remainingLockSeconds / 60;
                String secondsText = "";
                String minutesText = minutes > 0 ? " " + mActivity.getResources().getQuantityString(R.plurals.pin_attempt_minutes, minutes, minutes) : secondsText;
                int seconds = remainingLockSeconds - (minutes * 60);
                if (seconds > 0) {
                    secondsText = " " + mActivity.getResources().getQuantityString(R.plurals.pin_attempt_seconds, seconds, seconds);
                }
                String errorText = mActivity.getString(R.string.error_wrong_pin_remaining) + minutesText + secondsText;
                // No lock but at least one try this session means a plain wrong PIN. This shows
                // the short message and the error colours instead of a countdown.
                if (remainingLockSeconds == 0 && mTries > 0) {
                    errorText = mActivity.getString(R.string.error_wrong_pin);
                    pinLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.error_dialog_background));
                    qlvPinInput.setPinInputErrorColor();
                }
                mTitleErrorView.setText(errorText);
                mTitleErrorView.setVisibility(View.VISIBLE);
            }
        } else if (mTimer != null) {
            mTimer.stop();
        }
    }

    /**
     * In adult mode, lock state belongs to the adult whose PIN is typed, not to the child being
     * unlocked.
     */
    private String lockProfileId() {
        return mAuthorizeWithAdult ? mAdultProfile.id : mProfile.id;
    }

    /**
     * Returns 0 when no failure date is stored or the lock has passed. Otherwise it returns the
     * seconds left until the last failure time plus 2^(failures − 3) minutes.
     */
    private int remainingLockTimeInSecondsForProfile() {
        int remainingSeconds = 0;
        DateTime lastFailedPinAttemptDateForProfile = AuthManager.getInstance().getLastFailedPinAttemptDateForProfile(lockProfileId());
        if (lastFailedPinAttemptDateForProfile != null) {
            int failedPINAttemptsForProfile = AuthManager.getInstance().getFailedPinAttemptsForProfile(lockProfileId());
            // Worked values: 3 failures lock for 1 minute, 4 for 2 minutes and 5 for 4 minutes.
            // For 2 failures, pow gives 0.5, which the int cast turns into 0 minutes, so the
            // result is clamped to 0.
            remainingSeconds = (int) (lastFailedPinAttemptDateForProfile.plusMinutes((int) Math.pow((double) 2, (double) (failedPINAttemptsForProfile - AUTH_PIN_MAX_FAILED_ATTEMPTS))).minus(DateTime.now().getMillis()).getMillis() / 1000);
            if (remainingSeconds < 0) {
                remainingSeconds = 0;
            }
        }
        return remainingSeconds;
    }

    public void authorize(TokenInfo token, Profile profile) {
        authorize(token, profile, false);
    }

    /**
     * Launches authorization. Profiles that need no PIN are authorized directly unless the PIN is forced.
     */
    public void authorize(TokenInfo token, Profile profile, boolean forcePIN) {
        // A profile that needs no PIN skips the dialog only when the delegate is a
        // ProfileTokenAuthorizer and the caller did not force the PIN. It then goes straight to a
        // token request with a null PIN.
        if (mDelegate instanceof ProfileTokenAuthorizer
                && profile.profileAuthType == AuthType.NoPinRequired
                && !forcePIN) {
            mToken = token;
            mIdentity = profile.id;
            performTokenRequest(null);
        } else {
            authorize(token, null, profile.id);
        }
    }

    @Override
    public void authorize(TokenInfo token, String pin, String identity) {
        // The incoming PIN is ignored. The PIN always comes from the dialog, and mToken and
        // mIdentity are stored for the later request.
        Preconditions.checkNotNull(token);
        mToken = token;
        mIdentity = identity;

        presentDialog();
    }

    /**
     * OK is listed only when unlocked. "Request new PIN" is listed when locked or after a try.
     * Enter-with-adult and switch/cancel are always listed, so the list has three or four entries.
     */
    private ArrayAdapter<String> createAdapter() {
        List<String> buttonLabels = new ArrayList<>();
        if (remainingLockTimeInSecondsForProfile() == 0) {
            buttonLabels.add(mActivity.getString(R.string.action_ok));
        }
        if (mTries > 0 || remainingLockTimeInSecondsForProfile() > 0) {
            buttonLabels.add(mActivity.getString(R.string.action_request_pin));
        }
        buttonLabels.add(mActivity.getString(R.string.action_enter_with_adult));
        buttonLabels.add(mSwitchEnabled ? mActivity.getString(R.string.action_switch_profile) : mActivity.getString(R.string.action_cancel));
        this.mButtonsAdapter = new ArrayAdapter<String>(mActivity, R.layout.dialog_button, buttonLabels);
        return this.mButtonsAdapter;
    }

    public void presentDialog() {
        // Clears any earlier input, so pressing OK without typing submits null rather than a stale
        // PIN.
        mPin = null;
        // Read before the dialog is shown. It decides below whether a lock countdown timer is
        // needed.
        int failedPINAttemptsForProfile = AuthManager.getInstance().getFailedPinAttemptsForProfile(mAuthorizeWithAdult ? mAdultProfile.id : mProfile.id);
        PinDialogBuilder pinDialogBuilder = new PinDialogBuilder(mActivity, R.style.AlertDialogTheme)
                .setTitle(mActivity.getString(R.string.prompt_pin, this.mTitle))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the countdown and reports a user abort through the error
                    // listener.
                    public void onCancel(DialogInterface dialog) {
                        if (mTimer != null) {
                            mTimer.stop();
                        }
                        deliverError(AuthError.userAborted());
                    }
                })
                .setOnPinChangedListener(new QLVPINInput.OnPINChangedListener() {
                    public void onPINChanged(CharSequence pin, boolean completed) {
                        ProfilePinAuthorizer.this.mPin = pin.toString();
                    }
                });
        // Without profile switching, the close button is removed and a Cancel button takes its
        // place. Cancel routes to onClick's default branch.
        if (!mSwitchEnabled) {
            pinDialogBuilder.setCloseButtonEnabled(false);
            pinDialogBuilder.setNegativeButton(this.mActivity.getResources().getString(R.string.action_cancel), this);
        }
        // Adult mode shows the buttons as a list adapter instead of standard dialog buttons. PIN
        // input is disabled while the profile is locked.
        if (mEnterWithAdultEnabled) {
            pinDialogBuilder.setPinInputEnabled(remainingLockTimeInSecondsForProfile() == 0);
            pinDialogBuilder.setAdapter(createAdapter(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean locked = remainingLockTimeInSecondsForProfile() > 0;
                    // With only three buttons one entry is missing, so map the position onto the full button set
                    if (mButtonsAdapter.getCount() == BUTTON_COUNT - 1 ) {
                        // Three entries means either OK is missing (locked: request, adult,
                        // switch) or the request button is missing (unlocked, no tries: OK, adult,
                        // switch). For example, when unlocked, position 1 maps to 2 (adult) and
                        // position 2 maps to 3 (switch). Position 0 maps to 1 when locked and to 0
                        // otherwise.
                        which = which == 0 ? (locked ? 1 : 0) : which == 1 ? 2 : which == BUTTON_ENTER_WITH_ADULT ? 3 : which;
                    }
                    switch (which) {
                        case BUTTON_OK:
                            if (ProfilePinAuthorizer.this.mAuthorizeWithAdult) {
                                authorizeChildWithAdult(ProfilePinAuthorizer.this.mAdultProfile, ProfilePinAuthorizer.this.mPin);
                                // Adult mode is cleared right after the adult request is sent.
                                ProfilePinAuthorizer.this.mAuthorizeWithAdult = false;
                                break;
                            } else {
                                ProfilePinAuthorizer.this.performTokenRequest(ProfilePinAuthorizer.this.mPin);
                                break;
                            }
                        case BUTTON_REQUEST_NEW:
                            // The PIN dialog is dropped as soon as the reset starts. The result
                            // arrives later as a toast and the login screen, or as an error.
                            ProfilePinAuthorizer.this.performReset();
                            dialog.dismiss();
                            ProfilePinAuthorizer.this.mDialog = null;
                            break;
                        case BUTTON_ENTER_WITH_ADULT:
                            // The PIN dialog stays open until the adult chooser shows. The
                            // listener tests the outer dialog, not its own argument, so calling it
                            // with null still dismisses the PIN dialog.
                            ProfilePinAuthorizer.this.loadAdultProfilesAndPresentChooser(new DialogInterface.OnShowListener() {
                                public void onShow(DialogInterface d) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        ProfilePinAuthorizer.this.mDialog = null;
                                    }
                                }
                            });
                            break;
                        case BUTTON_SWITCH_PROFILE:
                            dialog.dismiss();
                            ProfilePinAuthorizer.this.mDialog = null;
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            if (mSwitchEnabled) {
                pinDialogBuilder.setNegativeButton(R.string.action_switch_profile, this);
            }
            if (mTries > 0 || remainingLockTimeInSecondsForProfile() > 0) {
                pinDialogBuilder.setNeutralButton(R.string.action_request_pin, this);
            }
            if (remainingLockTimeInSecondsForProfile() == 0) {
                pinDialogBuilder.setPositiveButton(R.string.action_ok, this);
            }
        }
        // A dialog that is already open is dismissed only after the new one has shown, so one of
        // them is always on screen.
        if (mDialog != null) {
            final AlertDialog finalDialog = mDialog;
            pinDialogBuilder.addOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface d) {
                    finalDialog.dismiss();
                }
            });
            mDialog = pinDialogBuilder.show();
        } else {
            mDialog = pinDialogBuilder.show();
        }
        // Taken from the newly shown dialog's title. refreshAlertInfo writes the countdown and
        // error text here.
        mTitleErrorView = (TextView) pinDialogBuilder.getTitleView().findViewById(R.id.title_error);

        // A countdown starts only after a stored failure at or past the limit. Any earlier timer
        // is cancelled first, so only one timer keeps calling refreshAlertInfo.
        if (AuthManager.getInstance().getLastFailedPinAttemptDateForProfile(lockProfileId()) != null
                && failedPINAttemptsForProfile >= AUTH_PIN_MAX_FAILED_ATTEMPTS) {
            refreshAlertInfo();

            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new CountDownTimer(TIMER_MAX_INTERVAL, TIMER_INTERVAL) {
                public void onTick(long millisUntilFinished) {
                    refreshAlertInfo();
                }

                public void onFinish() {
                }
            }.start();
        }
    }

    /**
     * A stringId of 0 hides the button. Otherwise the button gets its text and, when a listener is
     * given, a click handler that reports the given which value against mDialog. The positive
     * button is also passed to Enabler.disableView.
     */
    private void setCustomDialogButton(int buttonId, int stringId, int which, final DialogInterface.OnClickListener listener) {
        Button button = (Button) this.mDialog.findViewById(buttonId);
        button.setVisibility(stringId == 0 ? View.GONE : View.VISIBLE);
        if (stringId != 0) {
            button.setText(stringId);
            if (listener != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onClick(mDialog, which);
                    }
                });
            }
            if (buttonId == R.id.positive_button) {
                Enabler.disableView(button);
            }
        }
    }

    /**
     * When locked, it hides the PIN field while keeping its space, paints the error background and
     * returns. When unlocked, it restores the themed background. If the neutral "request PIN"
     * button is showing, it swaps that button for the OK button.
     */
    private void refreshDialog(boolean locked) {
        this.mDialog.findViewById(R.id.pin).setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
        // Refreshed on every call, because presentDialog may have replaced mDialog.
        // refreshAlertInfo then uses these views for the error colours.
        this.pinLayout = this.mDialog.findViewById(R.id.pin_layout);
        this.qlvPinInput = this.mDialog.findViewById(R.id.pin);
        Button button;
        if (locked) {
            this.pinLayout.setBackgroundResource(R.color.error_dialog_background);
            return;
        }
        this.pinLayout.setBackground(DrawableUtil.getDrawableForTheme(this.mActivity, R.attr.qlv_overlayColor));
        button = this.mDialog.findViewById(R.id.neutral_button);
        if (button.getVisibility() == View.VISIBLE) {
            setCustomDialogButton(R.id.neutral_button, 0, DialogInterface.BUTTON_NEUTRAL, null);
            setCustomDialogButton(R.id.positive_button, R.string.action_ok, DialogInterface.BUTTON_POSITIVE, this);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Standard-button handler used when enter-with-adult is off. The lock is checked again at
        // click time, since the timer may have ended it.
        boolean locked = remainingLockTimeInSecondsForProfile() > 0;
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                if (!locked) {
                    if (this.mAuthorizeWithAdult) {
                        // The adult path counts its own try here. The child path counts inside
                        // performTokenRequest.
                        this.mTries++;
                        authorizeChildWithAdult(this.mAdultProfile, this.mPin);
                        return;
                    } else {
                        performTokenRequest(this.mPin);
                        return;
                    }
                }
                // A positive press while locked falls through to the reset below, the same as the
                // neutral button.
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                break;

            default:
                // Negative (switch or cancel) and any other button cancel the dialog instead of
                // resetting the PIN.
                dialog.cancel();
                return;
        }

        performReset();
        dialog.dismiss();
        this.mDialog = null;
    }

    /**
     * A subscriber token that has expired is replaced by the one AuthManager currently holds
     * before the delegate uses it. Each call adds one to mTries, which makes the "request new PIN"
     * option appear afterwards.
     */
    private void performTokenRequest(String pin) {
        if ("subscriber".equals(mToken.getType()) && mToken.isExpired()) {
            mToken = AuthManager.getInstance().getSubscriberToken();
        }
        mTries++;
        mDelegate.authorize(mToken, pin, mIdentity);
    }

    private void authorizeChildWithAdult(final Profile adultProfile, String adultPin) {
        // Asks SSO for the adult's profile token with the adult's PIN. If that succeeds, it loads
        // the child profile with that token and lets the delegate authorize the child with the
        // child's own stored PIN.
        SSO.add(TokenRequest.profileToken(AuthManager.getInstance().getSubscriberToken(), adultProfile.id, adultPin, new Response.Listener<TokenInfo>() {
            public void onResponse(final TokenInfo token) {
                // A correct adult PIN clears the adult's failure count and lock.
                AuthManager.getInstance().resetFailedPinAttemptsForProfile(adultProfile.id);
                // The child is fetched through Traxis using the adult's token and a Profile built
                // only from mIdentity.
                Traxis.add(new ProfileRequest(new AuthContext<>(ProfilePinAuthorizer.this.mIdentity, token, new Profile(ProfilePinAuthorizer.this.mIdentity, "", false, false)), new Response.Listener<Profile>() {
                    public void onResponse(Profile childProfile) {
                        ProfilePinAuthorizer.this.mAuthorizeWithAdult = false;
                        ProfilePinAuthorizer.this.mDelegate.authorize(token, childProfile.pin, childProfile.id);
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        ProfilePinAuthorizer.this.deliverError(error);
                    }
                }), ProfilePinAuthorizer.TAG);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (error instanceof SSOError) {
                    SSOError ssoError = (SSOError) error;
                    if (ssoError.isAuthenticationFailed()) {
                        // Only SSO authentication failures count against the adult's lock. Other
                        // errors are reported but leave the count unchanged.
                        AuthManager.getInstance().updateFailedPinAttemptsForProfile(adultProfile.id, DateTime.now(), AuthManager.getInstance().getFailedPinAttemptsForProfile(adultProfile.id) + 1);
                    }
                }
                ProfilePinAuthorizer.this.deliverError(error);
                // The error is delivered first, and then the PIN dialog is reopened so the adult
                // can try again.
                ProfilePinAuthorizer.this.presentDialog();
            }
        }), TAG);
    }

    private void loadAdultProfilesAndPresentChooser(final DialogInterface.OnShowListener onShowListener) {
        // Requests the adult profiles and shows them in the chooser. On failure it still runs the
        // show listener with null, so the PIN dialog is dismissed, and then it reports the error.
        SSO.add(ProfileListAdapter.createRequest(this.mActivity, R.layout.menu_item, ProfileListAdapter.ADULT_ONLY, new Response.Listener<ProfileListAdapter>() {
            public void onResponse(ProfileListAdapter adapter) {
                ProfilePinAuthorizer.this.presentChooser(adapter, onShowListener);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                onShowListener.onShow(null);
                ProfilePinAuthorizer.this.deliverError(error);
            }
        }), TAG);
    }

    private void presentChooser(final ArrayAdapter<Profile> adapter, DialogInterface.OnShowListener onShowListener) {
        // The chooser cannot be dismissed from outside. Cancel reopens the child's PIN dialog with
        // the stored token and identity.
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder<>(this.mActivity).setTitle(R.string.prompt_adult_pin).setCancelable(false).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ProfilePinAuthorizer.this.authorize(ProfilePinAuthorizer.this.mToken, null, ProfilePinAuthorizer.this.mIdentity);
            }
        }).setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Profile item = adapter.getItem(which);
                // Choosing an adult switches the PIN dialog to the adult. The title becomes the
                // adult's nickname, the list layout is turned off so the standard buttons and
                // onClick are used, and the try count starts again from zero.
                ProfilePinAuthorizer.this.setTitle(item.nickname);
                ProfilePinAuthorizer.this.setEnterWithAdultEnabled(false, null);
                ProfilePinAuthorizer.this.mAdultProfile = item;
                ProfilePinAuthorizer.this.mAuthorizeWithAdult = true;
                ProfilePinAuthorizer.this.mTries = 0;
                // The child's failure count is cleared, because the child's own lock no longer
                // applies once an adult vouches for it.
                AuthManager.getInstance().resetFailedPinAttemptsForProfile(ProfilePinAuthorizer.this.mProfile.id);
                ProfilePinAuthorizer.this.authorize(ProfilePinAuthorizer.this.mToken, null, ProfilePinAuthorizer.this.mIdentity);
            }
        });
        if (onShowListener != null) {
            alertDialogBuilder.addOnShowListener(onShowListener);
        }
        alertDialogBuilder.show();
    }

    /**
     * Without a profile token the profile's contact details cannot be looked up, so the new PIN
     * goes by email.
     */
    private void performReset() {
        if (AuthManager.getInstance().getProfileToken() == null) {
            Log.i(TAG, "Null profile token, sending by email.");
            performResetRequest(ResetPinRequest.PinNotificationType.EMAIL);
            return;
        }
        determineNotificationTypeAndReset();
    }

    /**
     * Loads the profile with the profile token. A non-empty mobile number selects SMS, and
     * otherwise email is used. A failed lookup sends no reset and reports the error.
     */
    private void determineNotificationTypeAndReset() {
        SSO.add(new GetProfileRequest(AuthManager.getInstance().getProfileToken(), new Response.Listener<Profile>() {
            public void onResponse(Profile profile) {
                Log.i(ProfilePinAuthorizer.TAG, "Profile email: " + profile.email + " phone: " + profile.mobile);
                ResetPinRequest.PinNotificationType type;
                if (!Strings.isNullOrEmpty(profile.mobile)) {
                    Log.i(ProfilePinAuthorizer.TAG, "Using sms notification");
                    type = ResetPinRequest.PinNotificationType.SMS;
                } else {
                    Log.i(ProfilePinAuthorizer.TAG, "Using email notification");
                    type = ResetPinRequest.PinNotificationType.EMAIL;
                }
                ProfilePinAuthorizer.this.performResetRequest(type);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(ProfilePinAuthorizer.TAG, "Failed to get profile data from SSO: " + error);
                ProfilePinAuthorizer.this.deliverError(error);
            }
        }), TAG);
    }

    private void performResetRequest(final ResetPinRequest.PinNotificationType pinNotificationType) {
        this.pinPath = this.mActivity.getResources().getString(R.string.pin_reset_url);
        // The reset targets the adult in adult mode and the requested identity otherwise, and is
        // authorized with the subscriber token.
        SSO.add(new ResetPinRequest(this.pinPath, this.mAuthorizeWithAdult ? this.mAdultProfile.id : this.mIdentity, AuthManager.getInstance().getSubscriberContext().token, pinNotificationType, this.mProfile, new Response.Listener<String>() {
            public void onResponse(String sentBy) {
                // After a successful reset, the try count and that profile's failure count are
                // cleared, the user is told which channel was used, and the app returns to the
                // login screen.
                ProfilePinAuthorizer.this.mTries = 0;
                AuthManager.getInstance().resetFailedPinAttemptsForProfile(ProfilePinAuthorizer.this.mAuthorizeWithAdult ? ProfilePinAuthorizer.this.mAdultProfile.id : ProfilePinAuthorizer.this.mIdentity);
                Log.i(ProfilePinAuthorizer.TAG, "PIN sent by " + sentBy);
                Toast.makeText(ProfilePinAuthorizer.this.mActivity, pinNotificationType == ResetPinRequest.PinNotificationType.EMAIL ? R.string.prompt_new_pin_notification_email : R.string.prompt_new_pin_notification_sms, Toast.LENGTH_SHORT).show();
                ProfilePinAuthorizer.this.mActivity.startActivity(LoginActivity.createIntent());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e(ProfilePinAuthorizer.TAG, "Failed to reset password in SSO: " + error);
                ProfilePinAuthorizer.this.deliverError(error);
            }
        }), TAG);
    }
}
