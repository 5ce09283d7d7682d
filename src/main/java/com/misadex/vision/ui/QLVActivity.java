/*
 * Provides a common base activity that applies the active theme, wraps the context for view
 * inflation, and tracks theme changes, screen lock and phone-call state through broadcast
 * receivers registered in onCreate and unregistered in onDestroy. On each onResume it either shows
 * a profile PIN prompt, when the app went to the background since the last resume, or refreshes
 * the auth token, checks the child profile's viewing periods and resumes playback. Viewing periods
 * are enforced with a Timer that onPause cancels. When a period ends, a shared dialog offers a 30
 * minute extension behind the adult PIN or a switch to another profile. Subclasses plug in through
 * the holdPlayback and resumePlayback hooks, the viewing period listener and the options menu
 * icon, whose alpha can follow a drawer through OptionMenuDrawerListener.
 */
package com.misadex.vision.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.android.volley.NetworkError;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.sso.requests.LogoutRequest;
import com.misadex.vision.traxis.json.ViewingPeriodMapper;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.login.AuthorizerFactory;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.login.RefreshTokenAuthorizer;
import com.misadex.vision.ui.player.EMPClientFactory;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * Super class for all QLV activities (local and Companion mode).
 */
public abstract class QLVActivity extends Activity {

    private static final String TAG = "QLVActivity";

    // Colors for option menu actions
    protected static final int ENABLED_ALPHA = 255;
    /**
     * Icon alpha values on the 0 to 255 scale: full opacity for the normal icon, about half for
     * the selected or dimmed icon.
     */
    protected static final int DISABLED_ALPHA = 127;

    /**
     * Set by onCreateOptionsMenu; stays null when no menu was passed or neither known item exists,
     * and then every alpha setter does nothing.
     */
    private MenuItem mMenuIcon; // Menu Icon

    /**
     * Flags an ongoing call so onAppToBackground skips arming the PIN prompt and screen unlock
     * does not resume playback during the call.
     */
    protected void onIncomingCallStarted() {
        mDuringPhoneCall = true;
    }

    /**
     * Marks the call as over; mAfterPhoneCall stays true until onStop clears it or a saved state
     * restores it.
     */
    protected void onIncomingCallEnded() {
        mAfterPhoneCall = true;
        mDuringPhoneCall = false;
    }

    /**
     * Hook called first in askForPin so playback is held while the PIN overlay is up; empty here,
     * so only subclasses with playback override it.
     */
    protected void holdPlayback() {
    }

    /**
     * Hook called from resume() when the screen is not locked, and on unlock unless a call is in
     * progress; empty here.
     */
    protected void resumePlayback() {
    }

    private final BroadcastReceiver mThemeChangeReceiver = new ThemeChangeReceiver(this);

    /**
     * Static and holding only a weak reference, so the registered receiver does not keep a
     * destroyed activity reachable; recreate() rebuilds the activity so onCreate applies the new
     * theme.
     */
    private static class ThemeChangeReceiver extends BroadcastReceiver {
        private final WeakReference<Activity> mActivity;

        public ThemeChangeReceiver(final Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, String.format("onReceive (%s)", intent.toString()));
            if (null != mActivity.get()) {
                mActivity.get().recreate();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so whatever theme it applies is in place before subclasses
        // inflate their views.
        ThemeService.getInstance().changeActiveTheme(this);

        super.onCreate(savedInstanceState);

        if (AuthManager.getDevice().isLarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Receivers stay registered from creation to destruction, so they also fire while the
        // activity is stopped; onDestroy must unregister each of them.
        registerReceiver(mThemeChangeReceiver, new IntentFilter("ch.yuu.tv.THEME_CHANGE"));
        registerReceiver(mScreenLockedReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mScreenLockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        registerReceiver(mPhoneCallStatusReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so view inflation for this activity goes through the ViewPump
        // wrapper.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private static final String STATE_AFTER_PHONE_CALL = "afterPhoneCall";
    private static final String STATE_AFTER_SCREEN_LOCK = "afterScreenLock";

    /**
     * Saves the two "after" flags so a recreated activity still knows it came back from a call or
     * a screen lock.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_AFTER_PHONE_CALL, mAfterPhoneCall);
        outState.putBoolean(STATE_AFTER_SCREEN_LOCK, mAfterScreenLock);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each key is checked, so a bundle without it leaves the field at its default of false.
        if (savedInstanceState.containsKey(STATE_AFTER_PHONE_CALL)) {
            mAfterPhoneCall = savedInstanceState.getBoolean(STATE_AFTER_PHONE_CALL);
        }
        if (savedInstanceState.containsKey(STATE_AFTER_SCREEN_LOCK)) {
            mAfterScreenLock = savedInstanceState.getBoolean(STATE_AFTER_SCREEN_LOCK);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mThemeChangeReceiver);
        unregisterReceiver(mScreenLockedReceiver);
        unregisterReceiver(mPhoneCallStatusReceiver);

        // The dialog field is static, so it is dismissed and cleared here when this activity
        // showed it, to stop it outliving that activity.
        if (mExtendViewingPeriodDialog != null && mExtendViewingPeriodDialog.getOwnerActivity() == this) {
            mExtendViewingPeriodDialog.dismiss();
            mExtendViewingPeriodDialog = null;
        }

        // The shared player client is shut down only when the activity at the root of the task is
        // destroyed, not when a child activity is.
        if (isTaskRoot()) {
            EMPClientFactory.shutdownClient();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sAskForPin is armed by onAppToBackground; it is cleared before askForPin so a later
        // resume does not prompt again, and the normal resume work runs only after the PIN
        // succeeds.
        if (sAskForPin) {
            // resume everything in askForPin
            sAskForPin = false;
            askForPin();
        } else {
            resume();
        }
    }

    /*
     * Refresh the auth token, check the viewing period and resume playback if the screen
     * is not locked.
     */
    private void resume() {
        // Token refresh runs first, then the viewing period check, which may show the
        // outside-period dialog; playback is skipped while the keyguard is still up.
        refreshToken();
        checkViewingPeriod();

        if (!isScreenLocked()) {
            resumePlayback();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mAfterPhoneCall lasts only until the activity stops, while mAfterScreenLock is kept as
        // long as the screen is still locked, so the next activity can still see it.
        mAfterPhoneCall = false;
        if (!isScreenLocked()) {
            mAfterScreenLock = false;
        }
    }

    /**
     * Static, so PIN state is shared by every QLVActivity instance: a prompt armed while one
     * activity goes to the background is shown by whichever one resumes next.
     */
    private static volatile boolean sPinOverlayShowing = false;
    private static volatile boolean sAskForPin = false;

    /**
     * Configures and displays the ProfileAuthorizer.
     * <p>
     * On success everything is resumed; on error the profile is logged out and the login
     * activity is started.
     */
    private synchronized void askForPin() {

        // In case playback is active we attempt to hold it before doing anything else. This
        // fixes some issues with pin locks.
        holdPlayback();

        // The PIN is checked for the current profile's id against the subscriber token;
        // sPinOverlayShowing stays true until either callback runs, which stops onAppToBackground
        // from arming a second prompt.
        final Profile profile = AuthManager.getInstance().getProfileContext().userInfo;
        sPinOverlayShowing = true;
        AuthorizerFactory.createProfileAuthorizer(this, profile,
                new Authorizer.Listener<TokenInfo>() {
                    @Override
                    public void onAuthorization(TokenInfo response) {
                        sPinOverlayShowing = false;
                        // On success the same work as a normal resume runs: token refresh, viewing
                        // period check and playback.
                        resume();
                    }
                },
                new Authorizer.ErrorListener() {
                    @Override
                    public void onAuthorizationError(VolleyError error) {
                        sPinOverlayShowing = false;
                        // On failure the profile is logged out and this activity is replaced by
                        // the login screen.
                        AuthManager.getInstance().logoutProfile();
                        startActivity(LoginActivity.createIntent());
                        finish();
                    }
                }).authorize(AuthManager.getInstance().getSubscriberToken(), profile.id);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The viewing period timer lives only while the activity is in the foreground; onResume
        // schedules it again through checkViewingPeriod.
        cancelViewingPeriodTimer();
    }

    /**
     * Checks if the options menu should be displayed.
     * <p>
     * Subclasses should extend this method when more menu items are added, and ensure to keep a
     * reference of the icon so it can be highlighted if necessary by calling
     * setOptionsMenuIconSelected.
     *
     * @param menu the global options menu.
     * @return true if the options menu should be displayed, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // action_menu is preferred and action_more is the fallback, so a menu with either item
        // gets alpha handling.
        if (menu != null) {
            mMenuIcon = menu.findItem(R.id.action_menu);
            if (mMenuIcon == null) {
                mMenuIcon = menu.findItem(R.id.action_more);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Return a tag used for canceling Volley requests.
     * <br>
     * Some activities are triggered multiple times with different contexts (for example
     * MovieActivity with different movies), so the intent's id extra is appended when present.
     */
    public String getVolleyTag() {
        // The subclass's simple name is used, so each activity type gets its own tag; for example
        // an activity named MovieActivity with id extra "42" yields "MovieActivity:42", while a
        // missing or empty extra yields just "MovieActivity".
        String tag = getClass().getSimpleName();
        Intent intent = getIntent();
        if (intent != null) {
            String extra = intent.getStringExtra("ch.yuu.tv.EXTRA_ID");
            if (!Strings.isNullOrEmpty(extra)) {
                tag += ":" + extra;
            }
        }
        return tag;
    }

    /**
     * Honour the auth tokens lifespan.
     */
    protected void refreshToken() {
        // The context is captured before the request, so the callbacks check and invalidate the
        // token of the profile that was active when the refresh started.
        final AuthContext context = AuthManager.getInstance().getProfileContext();
        RefreshTokenAuthorizer authorizer = new RefreshTokenAuthorizer(
                new Authorizer.Listener<TokenInfo>() {
                    @Override
                    public void onAuthorization(TokenInfo response) {
                        // A null userInfo means the profile was cleared while the refresh was in
                        // flight, so the fresh token is invalidated rather than stored.
                        if (context.userInfo != null) {
                            // We're still logged in but the token was refreshed. Set the new
                            // credentials.
                            AuthManager.getInstance().authenticateProfile(
                                    (Profile) context.userInfo, response);
                        } else {
                            // No profile is set. Invalidate the token and start from scratch.
                            LogoutRequest.invalidate(context.token, SSO.getDefaultQueue(), TAG);
                            AuthManager.getInstance().logoutProfile();
                            startActivity(LoginActivity.createIntent());
                            finish();
                        }
                    }
                },
                new Authorizer.ErrorListener() {
                    @Override
                    public void onAuthorizationError(VolleyError error) {
                        // If the error was network related, we might be able to refresh it
                        // in the next session, so don't invalidate it.
                        if (error == null || !(error instanceof NetworkError)) {
                            // Only a null error or a non-network error invalidates the token and
                            // logs the profile out; in both cases the user is sent to the login
                            // screen.
                            LogoutRequest.invalidate(context.token, SSO.getDefaultQueue(), TAG);
                            AuthManager.getInstance().logoutProfile();
                        }
                        startActivity(LoginActivity.createIntent());
                        finish();
                    }
                });

        authorizer.authorize(context.token);
    }

    /* Viewing periods */

    private static final int VIEWING_PERIOD_EXTENSION_MINUTES = 30;
    private static final String VIEWING_PERIOD_TAG = "ViewingPeriod";

    /**
     * Static, so an extension granted in one activity also applies to others until the timer fires
     * or invalidateExtendedViewingPeriod clears it.
     */
    private static Date mExtendedViewingPeriod;
    private Timer mViewingPeriodTimer;
    /**
     * Static and shared by every activity; the owner activity recorded on it lets onDestroy
     * dismiss only the dialog that activity showed.
     */
    private static AlertDialog mExtendViewingPeriodDialog;
    private ViewingPeriodListener mViewingPeriodListener;

    /**
     * Once cleared, a child profile with no next break is treated as outside its viewing period on
     * the next check.
     */
    public static void invalidateExtendedViewingPeriod() {
        mExtendedViewingPeriod = null;
    }

    /**
     * Notified on the UI thread before the outside-period dialog is built, so a subclass can stop
     * its content first.
     */
    public interface ViewingPeriodListener {
        public void onOutsideViewingPeriod();
    }

    private void scheduleViewingPeriodTimer(final Date end) {
        Log.i(VIEWING_PERIOD_TAG, "Scheduling viewing period end at " + end);
        // Each call creates a new Timer and overwrites the field, so callers cancel the previous
        // one first, as updateViewingPeriod does.
        mViewingPeriodTimer = new Timer();
        mViewingPeriodTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread; clearing the extension first means the next
                // check does not reuse an expired extension, and onOutsideViewingPeriod moves the
                // dialog work to the UI thread.
                mViewingPeriodTimer = null;
                mExtendedViewingPeriod = null;
                onOutsideViewingPeriod();
            }
        }, end);
    }

    private void cancelViewingPeriodTimer() {
        // Read into a local so the field can be cleared after cancel even if the timer task clears
        // it at the same moment.
        final Timer timer = mViewingPeriodTimer;
        if (timer != null) {
            timer.cancel();
            mViewingPeriodTimer = null;
        }
    }

    private void extendViewingPeriod(final Profile profile) {
        // The extension needs the adult PIN against the subscriber token; for example, a success
        // at 20:00 grants viewing until 20:30 and schedules the timer for then.
        AuthorizerFactory.createAdultAuthorizer(this, profile, new Authorizer.Listener<TokenInfo>() {
            @Override
            public void onAuthorization(TokenInfo response) {
                mExtendedViewingPeriod = DateTime.now().plusMinutes(
                        VIEWING_PERIOD_EXTENSION_MINUTES).toDate();
                Log.i(VIEWING_PERIOD_TAG,
                        "Extending viewing period until " +
                                String.valueOf(mExtendedViewingPeriod));
                scheduleViewingPeriodTimer(mExtendedViewingPeriod);
            }
        }, new Authorizer.ErrorListener() {
            @Override
            public void onAuthorizationError(VolleyError error) {
                // A failed or cancelled PIN shows the outside-period dialog again, so the child
                // cannot continue without a valid PIN.
                onOutsideViewingPeriod();
            }
        }).authorize(AuthManager.getInstance().getSubscriberToken());
    }

    private void checkViewingPeriod() {
        final Profile profile = AuthManager.getInstance().getProfileContext().userInfo;
        // Only child profiles are restricted; other profiles return without any timer.
        if (profile != null && profile.isChildProfile) {
            DateTime nextBreak = ViewingPeriodMapper.viewingPeriodsForParentalControl(profile.viewingPeriods)
                    .getNextBreak();
            // An upcoming break takes priority; with none, a granted extension sets the end time,
            // and with neither the profile is treated as outside its period at once.
            if (nextBreak != null) {
                scheduleViewingPeriodTimer(nextBreak.toDate());
            } else if (mExtendedViewingPeriod != null) {
                scheduleViewingPeriodTimer(mExtendedViewingPeriod);
            } else {
                onOutsideViewingPeriod();
            }
        }
    }

    public void updateViewingPeriod() {
        // Cancels first because scheduleViewingPeriodTimer would otherwise leave the earlier timer
        // running.
        cancelViewingPeriodTimer();
        checkViewingPeriod();
    }

    private void onOutsideViewingPeriod() {
        // Needed because the timer task calls this from a background thread and dialogs must be
        // built on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Profile profile = AuthManager.getInstance().getProfileContext().userInfo;
                Log.i(VIEWING_PERIOD_TAG, "Outside viewing period for " + profile.nickname);
                if (mViewingPeriodListener != null) {
                    mViewingPeriodListener.onOutsideViewingPeriod();
                }

                final AlertDialogBuilder builder = new AlertDialogBuilder<>(QLVActivity.this);
                // The dialog cannot be cancelled, so the user must either enter the adult PIN or
                // switch profile.
                builder.setTitle(QLVActivity.this.getString(R.string.prompt_viewing_period_title,profile.nickname))
                        .setMessage(R.string.prompt_viewing_period)
                        .setCancelable(false)
                        .setPositiveButton(R.string.action_adult_pin, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                mExtendViewingPeriodDialog = null;
                                // The dialog field is cleared before the PIN flow so a later
                                // outside-period dialog does not try to dismiss this one again.
                                extendViewingPeriod(profile);
                            }
                        })
                        .setNeutralButton(R.string.action_another_profile, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                mExtendViewingPeriodDialog = null;
                                // Switching profile logs the child profile out and replaces this
                                // activity with the login screen.
                                AuthManager.getInstance().logoutProfile();
                                startActivity(LoginActivity.createIntent());
                                finish();
                            }
                        });

                // Defensive programming
                if (mExtendViewingPeriodDialog != null && mExtendViewingPeriodDialog.isShowing()) {
                    mExtendViewingPeriodDialog.dismiss();
                }

                // Showing a dialog on a finishing or destroyed activity fails, so in that case
                // nothing is shown and the field keeps its earlier value.
                if (!QLVActivity.this.isFinishing() && !QLVActivity.this.isDestroyed()) {
                    mExtendViewingPeriodDialog = builder.show();
                    // Recording the owner lets onDestroy recognise and dismiss the dialog this
                    // activity showed.
                    mExtendViewingPeriodDialog.setOwnerActivity(QLVActivity.this);
                }
            }
        });
    }

    /**
     * Only one listener is kept; a new call replaces the previous one and null removes it.
     */
    public void setViewingPeriodListener(final ViewingPeriodListener listener) {
        mViewingPeriodListener = listener;
    }

    /**
     * Highlight the option menu icon if selected and vice versa
     *
     * @param selected true indicates the icon is selected, false otherwise
     */
    public void setOptionsMenuIconSelected(boolean selected) {
        if (mMenuIcon != null) {
            if (selected) {
                // Selected means dimmed: an open drawer shows the icon at 127, a closed drawer at
                // 255.
                mMenuIcon.getIcon().setAlpha(DISABLED_ALPHA);
            } else {
                mMenuIcon.getIcon().setAlpha(ENABLED_ALPHA);
            }
        }
    }

    /**
     * Set the alpha of the option menu icon based on the slide offset.
     *
     * @param slideOffset the slide offset level, in the range [0...1]
     */
    public void setOptionsMenuIconAlphaBySlideOffset(float slideOffset) {
        // Fades linearly from 255 to 128 as the drawer opens; for example offset 0 gives 255, 0.5
        // gives 191.5 cast to 191, and 1 gives 128.
        float alpha = ENABLED_ALPHA - DISABLED_ALPHA * slideOffset;
        if (mMenuIcon != null) {
            mMenuIcon.getIcon().setAlpha((int) alpha);
        }
    }

    public void setMenu(final Menu menu) {
        // Lets code that owns a menu built elsewhere register its icon without the framework
        // calling onCreateOptionsMenu.
        onCreateOptionsMenu(menu);
    }

    /**
     * Connects a DrawerLayout to this activity's menu icon so the icon fades while sliding and is
     * set to its final alpha when fully open or closed; subclasses must still supply any remaining
     * callbacks.
     */
    public abstract static class OptionMenuDrawerListener implements DrawerLayout.DrawerListener {
        private QLVActivity mActivity;

        public OptionMenuDrawerListener(QLVActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            mActivity.setOptionsMenuIconAlphaBySlideOffset(slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int i) {

        }

        @Override
        public void onDrawerOpened(View view) {
            mActivity.setOptionsMenuIconSelected(true);
        }

        @Override
        public void onDrawerClosed(View view) {
            mActivity.setOptionsMenuIconSelected(false);
        }
    }

    public void onAppToBackground() {
        // The PIN is not armed for a destroyed activity, during a phone call, or while a PIN
        // overlay is already showing; the screen lock flag is set in every case.
        if (!isDestroyed()) {
            if (!isDuringPhoneCall() && !sPinOverlayShowing) {
                sAskForPin = true;
            }
        }

        mAfterScreenLock = true;
    }

    public void handleReturningOnline() {
        // recreate() rebuilds the activity, so onCreate and onResume run again and reload state
        // now that the network is back.
        recreate();
    }

    /**
     * Per-activity call and lock flags; mAfterScreenUnlock starts true so isScreenLocked reports
     * unlocked until a screen-off broadcast arrives.
     */
    private boolean mDuringPhoneCall = false;//use case for incoming phone call
    private boolean mAfterPhoneCall = false;
    private boolean mAfterScreenLock = false;
    private boolean mAfterScreenUnlock = true;
    private final BroadcastReceiver mPhoneCallStatusReceiver = new PhoneCallStatusReceiver();
    private final BroadcastReceiver mScreenLockedReceiver = new ScreenLockedReceiver();

    private class PhoneCallStatusReceiver extends BroadcastReceiver {
        /**
         * Starts at idle, so a first idle broadcast does not count as a finished call; only a
         * change from the previous state triggers a callback.
         */
        private int lastState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isDestroyed()) {
                Log.d(TAG, String.format("onReceive (%s)", intent.toString()));

                // An unrecognised state string leaves state at 0, which is the value of
                // CALL_STATE_IDLE, so it is handled as idle.
                int state = 0;
                String callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                onCallStateChanged(state);
            }
        }

        public void onCallStateChanged(int state) {
            // For an incoming call, ringing starts the call, off-hook changes nothing and idle
            // ends it; an outgoing call goes idle to off-hook to idle, so only the end callback
            // fires.
            if (lastState != state) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        onIncomingCallStarted();
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        // disconnected phone call
                        onIncomingCallEnded();
                        break;
                }
            }
            lastState = state;
        }
    }

    public boolean isAfterPhoneCall() {
        return mAfterPhoneCall;
    }

    public boolean isDuringPhoneCall() {
        return mDuringPhoneCall;
    }

    public boolean isAfterScreenLock() {
        return mAfterScreenLock;
    }

    public boolean isScreenLocked() {
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Locked only when the keyguard restricts input and no unlock was seen since the last
        // screen-off; for example a keyguard reported while mAfterScreenUnlock is still true
        // counts as unlocked.
        return (myKM.inKeyguardRestrictedInputMode() && !mAfterScreenUnlock);
    }

    private class ScreenLockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, String.format("onReceive (%s)", intent.toString()));
            String action = intent.getAction();
            // Screen off arms the PIN prompt through onAppToBackground, so it appears on the next
            // resume.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mAfterScreenLock = true;
                mAfterScreenUnlock = false;
                onAppToBackground();
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                mAfterScreenUnlock = true;
                mAfterScreenLock = false;
                // After unlock, playback resumes unless a call is still ongoing, for example when
                // the screen was unlocked to answer it.
                if (!isDuringPhoneCall()) {//if incoming phone call is ended when screen locked.
                    resumePlayback();
                }
            }
        }
    }
}
