/*
 * Runs the app's main screen: one content container whose fragment is swapped by menu id, and a
 * left drawer that holds either the main menu or a sidebar search. The static intent factories put
 * a menu id, a channel and start time, or a settings page id into extras. onCreate, onNewIntent
 * and onRestoreInstanceState read those extras and route them through presentFragment, which gets
 * the fragment from getCachedFragment, commits a replace and records the current and previous menu
 * ids. Those two ids are shared by back handling, menu clicks and the rule that logs out
 * management after leaving my sports or settings. Drawer events, playback hold and resume, and
 * phone call events are passed on to a WatchTVFragment when one sits in the content container.
 */
package com.misadex.vision.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.epg.EPGMainFragment;
import com.misadex.vision.ui.home.HomeFragment;
import com.misadex.vision.ui.login.LoginActivity;
import com.misadex.vision.ui.menu.MainMenuFragment;
import com.misadex.vision.ui.movies.MoviesFragment;
import com.misadex.vision.ui.mysports.MySportsLandingFragment;
import com.misadex.vision.ui.mysports.MySportsNavigationFragment;
import com.misadex.vision.ui.player.EMPClientFactory;
import com.misadex.vision.ui.recordings.RecordingsLandingFragment;
import com.misadex.vision.ui.search.SearchFragment;
import com.misadex.vision.ui.search.SidebarSearchFragment;
import com.misadex.vision.ui.settings.SettingsFragment;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.tv.WatchTVFragment;
import com.misadex.vision.ui.wizard.ProfileWizardActivity;

import org.joda.time.DateTime;

/**
 * Implements the menu listener, so drawer clicks, profile switching and profile creation all
 * arrive here.
 */
public class MainActivity extends QLVCompanionActivity
        implements MainMenuFragment.OnMenuEntryClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Used both as an intent extra key and as a saved-state key, and in both places it holds a
     * menu id.
     */
    private static final String STATE_FRAGMENT = "fragmentIndex";
    private static final String SIDEBAR_SEARCH_TAG = "SidebarSearch";
    /**
     * Carries a settings page id from the createIntentForSettings factories; onCreate turns it
     * into a menu_settings intent and onNewIntent turns it into the EXTRA_ID fragment argument.
     */
    private static final String SETTINGS_ID = "settingsId";

    private static final String MAIN_MENU_TAG = "MainMenu";
    /**
     * Overlay alpha when the drawer is fully open; onDrawerSlide scales it linearly, so a
     * half-open drawer (0.5) gives 0.4.
     */
    private static final float ALPHA_OVERLAY_MAX_ALPHA = 0.8f;

    /**
     * Keyed by menu id and holding home, search, movies, my sports and recordings; TV, EPG and
     * settings are returned before the put, so they never land here.
     */
    private final SparseArray<Fragment> mCachedFragments = new SparseArray<Fragment>();
    /**
     * One instance, reused each time showSidebarSearch swaps it into the drawer.
     */
    private final SidebarSearchFragment mSidebarSearch = new SidebarSearchFragment();

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private MainMenuFragment mMainMenu;

    /**
     * Menu id now shown in R.id.content, or -1 before the first presentFragment; it also blocks
     * re-presenting the same id.
     */
    private int mPresentedFragmentIndex = -1;

    /**
     * Only one step of history is kept, so two back presses in a row both restore this same value.
     */
    private int mLastFragmentIndex = -1;

    /**
     * Keeps onResume from stacking a second first-install dialog while one is open; either dialog
     * button clears it.
     */
    private boolean mFirstInstallDialogShowing;

    /**
     * Implicit intent by action only, so it reaches this activity through an intent filter for
     * that action.
     */
    public static Intent createIntent() {
        return new Intent("ch.yuu.tv.main.VIEW");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance, and the menu id then arrives in
     * onNewIntent under STATE_FRAGMENT.
     */
    public static Intent createIntentForMenuPoint(int id) {
        final Intent intent = createIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(STATE_FRAGMENT, id);
        return intent;
    }

    /**
     * The time is stored as epoch millis, or -1 when null; onNewIntent sees the channel extra and
     * hands all extras to the TV fragment as arguments.
     */
    public static Intent createIntentForTv(Channel channel, @Nullable DateTime time, boolean calledFromMediaDetailsView) {
        final Intent intent = createIntentForMenuPoint(R.id.menu_tv);
        intent.putExtra("ch.yuu.tv.CHANNEL", channel);
        intent.putExtra("ch.yuu.tv.TIME", time != null ? time.getMillis() : -1);
        intent.putExtra("ch.yuu.tv.FORCE_LANDSCAPE", true);
        intent.putExtra("IS_FROM_MEDIA_DETAILS_VIEW", calledFromMediaDetailsView);
        return intent;
    }

    /**
     * Passes a null time, so the TIME extra becomes -1.
     */
    public static Intent createIntentForTv(Channel channel, boolean calledFromMediaDetailsView) {
        return createIntentForTv(channel, null, calledFromMediaDetailsView);
    }


    /**
     * These settings factories set no flags and no STATE_FRAGMENT; only onCreate acts on
     * SETTINGS_ID, by starting a menu_settings intent.
     */
    public static Intent createIntentForSettingsProfileInformation() {
        Intent intent = createIntent();
        intent.putExtra(SETTINGS_ID, R.id.settings_profile_information);
        return intent;
    }

    public static Intent createIntentForSettingsThemeChange() {
        Intent intent = createIntent();
        intent.putExtra(SETTINGS_ID, R.id.settings_color_scheme);
        return intent;
    }

    public static Intent createIntentForSettingsLanguageAndContents() {
        Intent intent = createIntent();
        intent.putExtra(SETTINGS_ID, R.id.settings_language_and_contents);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Home goes in without a back stack entry, so it is the root of the content container, and
        // mPresentedFragmentIndex becomes menu_home.
        presentFragment(R.id.menu_home, false);

        // Devices reported as normal size are held in portrait; other sizes may rotate.
        if (AuthManager.getDevice().isNormal()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBarUtil.setTitle(this, getString(R.string.menu_home));

        if (mMainMenu == null) {
            mMainMenu = MainMenuFragment.createInstance();
        }

        // After recreation the manager may still hold a menu under MAIN_MENU_TAG; replacing it
        // puts the new mMainMenu into the drawer, so the field and the shown menu match.
        final Fragment fragment = getFragmentManager().findFragmentByTag(MAIN_MENU_TAG);
        if (fragment != null) {
            showMainMenu();
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The scrim is fully transparent; the dimming comes from the alpha_overlay view instead.
        mDrawerLayout.setScrimColor(0x00000000);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_menu,
                R.string.action_drawer, R.string.action_drawer
        );
        // The drawer is locked closed by default, so a swipe cannot open it; onDrawerOpened
        // unlocks it and onDrawerClosed locks it again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The overlay follows the slide, for example 0.25 open gives an alpha of 0.2.
                findViewById(R.id.alpha_overlay).setAlpha(slideOffset * ALPHA_OVERLAY_MAX_ALPHA);

                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                // The menu icon fades from 255 when closed to 255 - 127 = 128 when open; at 0.5 it
                // is 255 - 63 = 192, since the int cast truncates 63.5.
                final int alpha = 0xFF - ((int) (0x7F * slideOffset));

                // A drawable is fetched again on each slide event and set as the up indicator with
                // the new alpha.
                final Drawable drawable = getResources().getDrawable(R.drawable.ic_menu);
                if (drawable != null) {
                    drawable.setAlpha(alpha);
                    getActionBar().setHomeAsUpIndicator(drawable);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Unlocked while open so the user can swipe it shut.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                findViewById(R.id.alpha_overlay).setAlpha(ALPHA_OVERLAY_MAX_ALPHA);
                mDrawerToggle.onDrawerOpened(drawerView);

                // Lets the TV fragment react to the menu covering it.
                final Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
                if (fragment instanceof WatchTVFragment) {
                    ((WatchTVFragment) fragment).mainMenuOpen();
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // If the drawer closes while the sidebar search is in it, the main menu is swapped
                // back so the next open shows the menu.
                if (getFragmentManager().findFragmentByTag(SIDEBAR_SEARCH_TAG) != null) {
                    showMainMenu();
                }

                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                findViewById(R.id.alpha_overlay).setAlpha(0);
                mDrawerToggle.onDrawerClosed(drawerView);

                final Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
                if (fragment instanceof WatchTVFragment) {
                    ((WatchTVFragment) fragment).mainMenuHide();
                }

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                mDrawerToggle.onDrawerStateChanged(newState);

            }
        });

        // Setup action bar for fragment content
        ActionBarUtil.resetMainActionBar(this);

        // On submit the drawer closes and the search fragment is presented with a back stack
        // entry; the cast holds because getCachedFragment returns a SearchFragment for
        // menu_search.
        mSidebarSearch.setFragmentInteractionListener(new SidebarSearchFragment.OnFragmentInteractionListener() {

            @Override
            public void onSearch(String searchTerm) {
                hideMainMenu();
                ((SearchFragment) presentFragment(R.id.menu_search, true))
                        .search(searchTerm, mSidebarSearch.hasSuggestions());
            }

            @Override
            public void onCancelAutoComplete() {
                // Swaps the menu back into the drawer and unlocks it.
                hideSidebarSearch();
            }
        });

        // check for settings intent
        final Intent intent = getIntent();
        // Routes a settings page request into a menu_settings intent; the extra is removed
        // afterwards, so onSaveInstanceState no longer copies it.
        if (intent != null && intent.hasExtra(SETTINGS_ID)) {
            Intent settingsIntent = createIntentForMenuPoint(R.id.menu_settings);
            if (intent.hasExtra(SETTINGS_ID)) {
                settingsIntent.putExtra(SETTINGS_ID, intent.getIntExtra(SETTINGS_ID, 0));
            }
            startActivity(settingsIntent);
            intent.removeExtra(SETTINGS_ID);
        }

        EMPClientFactory.reportApplicationStartupTime(this);
    }

    /**
     * A channel extra takes priority over STATE_FRAGMENT.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, such as in onSaveInstanceState, see
        // this one.
        setIntent(intent);

        if (intent.hasExtra("ch.yuu.tv.CHANNEL")) {
            // If TV is already presented, presentFragment skips the replace and passes the channel
            // and time to the shown WatchTVFragment.
            presentFragment(R.id.menu_tv, true, intent.getExtras());

        } else if (intent.hasExtra(MainActivity.STATE_FRAGMENT)) {
            Bundle extras = new Bundle();

            int fragmentIndex = intent.getIntExtra(MainActivity.STATE_FRAGMENT, R.id.menu_home);
            // Clears the whole back stack, and then both ids are reset to home. For example,
            // menu_settings requested while on recordings pops everything and presents settings
            // over home, so back returns to home.
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            mLastFragmentIndex = R.id.menu_home;
            mPresentedFragmentIndex = R.id.menu_home;

            if (intent.hasExtra(SETTINGS_ID)) {
                // The settings page id reaches the fragment as EXTRA_ID and is removed from the
                // intent so it isn't applied twice.
                extras.putInt("ch.yuu.tv.EXTRA_ID", intent.getIntExtra(SETTINGS_ID, 0));
                intent.removeExtra(SETTINGS_ID);
            }
            presentFragment(fragmentIndex, true, extras);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The shown menu id is saved so onRestoreInstanceState can present it again.
        savedInstanceState.putInt(STATE_FRAGMENT, mPresentedFragmentIndex);

        if (getIntent().hasExtra(SETTINGS_ID)) {
            savedInstanceState.putInt(SETTINGS_ID, getIntent().getIntExtra(SETTINGS_ID, 0));
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // By now onCreate has presented home, so a saved home id is skipped by the id check and
        // any other id replaces it with a back stack entry.
        if (savedInstanceState.containsKey(STATE_FRAGMENT)) {
            presentFragment(savedInstanceState.getInt(STATE_FRAGMENT), true);
            setMenuEntryChecked(mPresentedFragmentIndex);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle indicator with the drawer state once restoration is done.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void setMenuEntryChecked(int id) {
        if (mMainMenu != null) {
            mMainMenu.setMenuEntryChecked(id);
        }
    }

    public View getLeftDrawer(){
        return findViewById(R.id.left_drawer);
    }

    /**
     * Returns the cached fragment or creates one. EPG without a profile, or an id not in the
     * switch, leaves the fragment null; that is logged and null is returned, and presentFragment
     * then commits nothing.
     */
    private synchronized Fragment getCachedFragment(int id) {
        Fragment fragment = mCachedFragments.get(id);
        if (fragment == null) {
            // TV, EPG and settings fragments are created fresh and not cached
            switch (id) {
                case R.id.menu_home:
                    fragment = HomeFragment.newInstance();
                    break;
                case R.id.menu_tv:
                    return WatchTVFragment.createInstance();
                case R.id.menu_search:
                    fragment = SearchFragment.newInstance();
                    break;
                case R.id.menu_epg:
                    final Profile profile = (Profile) AuthManager.getInstance().getProfileContext()
                            .userInfo;
                    if (profile != null) {
                        return EPGMainFragment.createInstance(profile);
                    }
                    break;
                case R.id.menu_movies:
                    fragment = MoviesFragment.createInstance();
                    break;
                case R.id.menu_my_sports:
                    fragment = MySportsLandingFragment.createInstance();
                    break;
                case R.id.menu_recordings:
                    fragment = RecordingsLandingFragment.createInstance();
                    break;
                case R.id.menu_settings:
                    return SettingsFragment.createInstance();
            }

            if (fragment != null) {
                mCachedFragments.put(id, fragment);
            } else {
                Log.wtf(TAG, "should not get here!");
            }
        }

        return fragment;
    }

    private Fragment presentFragment(int id, boolean backstack) {
        return presentFragment(id, backstack, null);
    }

    private Fragment presentFragment(int id, boolean backstack, Bundle extras) {
        return presentFragment(id, backstack, extras, false);
    }

    /**
     * Gives the result of getCachedFragment, even when no transaction was made. dontUpdateCounters
     * leaves both ids untouched, as showMySportsLandingPage needs.
     */
    private Fragment presentFragment(int id, boolean backstack, Bundle extras,
                                     boolean dontUpdateCounters) {

        final Fragment fragment = getCachedFragment(id);

        if (!isFinishing()) {

            // The replace happens only for a different id, except that my sports is always
            // replaced even when already shown.
            if (fragment != null && (mPresentedFragmentIndex != id || id == R.id.menu_my_sports)) {
                final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content, fragment);

                if (backstack) {
                    transaction.addToBackStack(null);
                }

                if (extras != null) {
                    // Arguments are set before commit, so the fragment can read them when it is
                    // created.
                    fragment.setArguments(extras);
                }

                transaction.commit();

                if (!dontUpdateCounters) {
                    // Shifts the history: for example, going from home to movies gives last = home
                    // and presented = movies.
                    mLastFragmentIndex = mPresentedFragmentIndex;
                    mPresentedFragmentIndex = id;

                }
            } else {
                // When the same id is presented again and it is TV, the channel and time from
                // extras update the fragment in the container in place.
                if (fragment instanceof WatchTVFragment){
                    final Channel channel = (Channel) extras.get("ch.yuu.tv.CHANNEL");
                    final long time = extras.getLong("ch.yuu.tv.TIME");
                    ((WatchTVFragment) getFragmentManager().findFragmentById(R.id.content)).setChannelDate(channel, time);
                }
            }

            // Runs on every call, not only after a replace. For example, settings then home gives
            // last = settings and presented = home, which calls logoutManagement.
            if ((mLastFragmentIndex == R.id.menu_my_sports || mLastFragmentIndex == R.id.menu_settings) &&  mPresentedFragmentIndex != mLastFragmentIndex) {
                AuthManager.getInstance().logoutManagement();
            }

            // Companion mode visibility is turned on after every present while the activity is not
            // finishing.
            setCompanionModeVisibility(true);
        }

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the menu into the drawer if no fragment with MAIN_MENU_TAG exists yet.
        final Fragment fragment = getFragmentManager().findFragmentByTag(MAIN_MENU_TAG);

        if (fragment == null) {
            showMainMenu();
        }
        setMenuEntryChecked(mPresentedFragmentIndex);
        // May show the first-install dialog each time the activity resumes.
        checkForFirstInstall();

    }

    @Override
    public void onBackPressed() {
        // A QLVFragment in the content container gets the back press first; if it returns true,
        // the activity does nothing more.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof QLVFragment) {
            if (! ((QLVFragment)fragment).onBackPressed()) {
                super.onBackPressed();
                // The presented id goes back one step to the last id, in step with the popped back
                // stack entry.
                mPresentedFragmentIndex = mLastFragmentIndex;
            }
        } else {
            super.onBackPressed();

            mPresentedFragmentIndex = mLastFragmentIndex;
        }
    }

    @Override
    public void onMenuEntryClick(int id) {
        // Search opens in the drawer rather than the content; clicking the entry already shown
        // does nothing.
        if (id == R.id.menu_search) {
            showSidebarSearch();
        } else if (id != mPresentedFragmentIndex) {
            presentFragment(id, true);
            hideMainMenu();
        }
    }

    @Override
    public void onProfileSelected(Profile profile) {
        // A null profile logs out the subscriber; a different profile logs out only the profile
        // and reopens login with its id; the current profile does nothing.
        final Profile currentProfile = (Profile) AuthManager.getInstance().getProfileContext()
                .userInfo;
        if (profile == null) {
            AuthManager.getInstance().logoutSubscriber();
            startActivity(LoginActivity.createIntent());
            finish();

        } else if (!profile.equals(currentProfile)) {
            hideMainMenu();
            AuthManager.getInstance().logoutProfile();
            startActivity(LoginActivity.createIntent(profile.id));
            finish();
        }

    }

    @Override
    public void onCreateProfile() {
        hideMainMenu();
        startActivity(ProfileWizardActivity.createNewProfileIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looks only in the cache, so TV, EPG and settings always give null here and skip the
        // recordings handling.
        final Fragment fragment = mCachedFragments.get(mPresentedFragmentIndex);

        if (AuthManager.getDevice().isLarge() && fragment instanceof RecordingsLandingFragment) {
            if (item.getItemId() == android.R.id.home) {
                // On large devices the home button first tries the recordings subnavigation and is
                // consumed when that returns true; action_more opens it but falls through to the
                // toggle.
                if (((RecordingsLandingFragment) fragment).showSubnavigation(true, true)) {
                    return true;
                }
            } else if (item.getItemId() == R.id.action_more) {
                ((RecordingsLandingFragment) fragment).showSubnavigation(false, true);
            }
        }

        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showMainMenu() {
        // The tag is what onCreate and onResume look up to see whether the menu is already
        // attached.
        getFragmentManager().beginTransaction().replace(R.id.left_drawer, mMainMenu, MAIN_MENU_TAG)
                .commit();
    }

    public void hideMainMenu() {
        // Closes the drawer only when it is open.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    private void showSidebarSearch() {
        // Locked open so the drawer stays visible while the user types a search.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        final FragmentTransaction fragmentTransaction;
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        fragmentTransaction.replace(R.id.left_drawer, mSidebarSearch, SIDEBAR_SEARCH_TAG);
        fragmentTransaction.commit();
    }

    private void hideSidebarSearch() {
        // Unlocked rather than locked closed, so the drawer stays open and showing the menu.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        final FragmentTransaction fragmentTransaction;
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in,
                android.R.animator.fade_out);
        fragmentTransaction.replace(R.id.left_drawer, mMainMenu, MAIN_MENU_TAG);
        fragmentTransaction.commit();
    }

    private void checkForFirstInstall() {
        final Profile profile = AuthManager.getInstance().getProfileContext().userInfo;
        // The dialog appears only for a logged-in profile whose first install is not yet done.
        if (profile == null || profile.isFirstInstallDone) {
            // all good, nop
        } else {
            // show overlay
            if (isFinishing() || isDestroyed() || mFirstInstallDialogShowing) {
                return;
            }
            mFirstInstallDialogShowing = true;
            // Not cancelable, so only a button can close it: OK opens the profile wizard, and
            // Cancel logs out the profile, opens login and finishes this activity.
            new AlertDialogBuilder<>(this).setTitle(
                    getString(R.string.title_profile_wizard_overlay, profile.nickname))
                    .setMessage(R.string.profile_wizard_overlay).setCancelable(false)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mFirstInstallDialogShowing = false;
                            dialog.dismiss();
                            Intent intent = ProfileWizardActivity.createIntent(profile);
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mFirstInstallDialogShowing = false;
                    AuthManager.getInstance().logoutProfile();
                    Intent intent = LoginActivity.createIntent();
                    startActivity(intent);
                    finish();
                }
            }).show();
        }
    }

    public void showEPGPrimeTime() {
        // Uses the EPGMainFragment already shown in R.id.content, otherwise presents a new one.
        final Fragment current = getFragmentManager().findFragmentById(R.id.content);
        final Fragment epgMainFragment = current instanceof EPGMainFragment ? current
                : presentFragment(R.id.menu_epg, true);
        if (epgMainFragment instanceof EPGMainFragment) {
            ((EPGMainFragment) epgMainFragment).showPrimeTime();
        }
    }

    /**
     * Same lookup as showEPGPrimeTime, then switches the EPG to the my sports channel.
     */
    public void showEPGMySports() {
        final Fragment current = getFragmentManager().findFragmentById(R.id.content);
        final Fragment epgMainFragment = current instanceof EPGMainFragment ? current
                : presentFragment(R.id.menu_epg, true);
        if (epgMainFragment instanceof EPGMainFragment) {
            ((EPGMainFragment) epgMainFragment).showMySportChannel();
        }
    }

    /**
     * Replaces the content directly, with no back stack entry and no change to either menu id, so
     * mPresentedFragmentIndex still names the earlier entry.
     */
    public void showMySportsNavigation(boolean calledFromSettings) {
        final Fragment mySportsNavigationFragment = MySportsNavigationFragment.createInstance(
                calledFromSettings);
        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content, mySportsNavigationFragment);
        fragmentTransaction.commit();
    }

    public void showMySportsLandingPage() {
        // No back stack entry and no change to either id; the my sports exemption in
        // presentFragment lets it replace the content even when my sports is the presented id.
        presentFragment(R.id.menu_my_sports, false, null, true);
    }

    @Override
    protected void resumePlayback() {
        super.resumePlayback();

        // Only a WatchTVFragment in the content container is resumed; other fragments see nothing.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof WatchTVFragment) {
            ((WatchTVFragment) fragment).resumePlaybackIfWasPlaying();
        }
    }

    @Override
    protected void holdPlayback() {
        super.holdPlayback();

        // Only a WatchTVFragment in the content container has its playback held.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof WatchTVFragment) {
            ((WatchTVFragment) fragment).holdPlayback();
        }
    }

    @Override
    protected void onIncomingCallStarted() {
        super.onIncomingCallStarted();

        // The superclass runs first and then the TV fragment is told the call started.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof WatchTVFragment) {
            ((WatchTVFragment) fragment).phoneCallStarted();
        }
    }

    @Override
    protected void onIncomingCallEnded() {
        // The order is reversed from the call start: the TV fragment is notified before the
        // superclass handles the end.
        final Fragment fragment = getFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof WatchTVFragment) {
            ((WatchTVFragment) fragment).phoneCallEnded();
        }
        super.onIncomingCallEnded();

    }
}
