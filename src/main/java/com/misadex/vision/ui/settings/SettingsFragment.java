/*
 * Shows the settings screen as a menu child fragment in R.id.menu_fragment and the chosen
 * setting's detail in R.id.content, or as a separate activity, depending on SettingsFactory. Menu
 * clicks are forwarded here through onClick and go through openSettingDetail, which first gets a
 * management context for items that require a PIN and then starts the detail. The menu fragment is
 * created with the view, added in onResume, removed in onPause and dropped in onDetach, so calls
 * that touch it only work between those points. mItemId holds the open item, is saved with the
 * instance state and is what a back press or restartFragmentOrActivity reopens.
 */
package com.misadex.vision.ui.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.traxis.model.ChannelList;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.auth.Authorizer;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.QLVFragment;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.login.AuthorizerFactory;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends QLVFragment implements View.OnClickListener, ManagementContextProvider {

    /**
     * Stores the latest selected settings item id
     */
    private static final String STATE_CURRENT_ITEM_ID = "itemId";

    /**
     * Tag that marks the direct children of the right drawer whose clicks go to the channel list
     * fragment's sidebar listener.
     */
    private static final String TAG_SIDEBAR_BUTTON = "sidebar_button";
    /**
     * Side of the drawer that toggleDrawer opens and closes.
     */
    private static final int DRAWER_GRAVITY = Gravity.RIGHT;

    /**
     * Id of the open settings item, or -1 before any detail fragment was shown; on large devices
     * it also stops the same item being opened twice.
     */
    private int mItemId = -1;

    /**
     * Non-null only from onViewCreated to onDetach; startFragmentOrActivityWithToken logs an error
     * and skips the fragment path while it is null.
     */
    private SettingsMenuFragment mMenuFragment;

    /**
     * Set only by setDrawerOption, so toggleDrawer must not be called before that.
     */
    private DrawerLayout mDrawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new instance per view, attached to the child fragment manager only from onResume.
        mMenuFragment = new SettingsMenuFragment();
    }

    /**
     * Wires the drawer for a channel list detail and needs the fragment's view to exist. On large
     * devices the right padding is cleared and the remove and sort buttons are hidden.
     */
    public void setDrawerOption(ChannelListTabletFragment channelListTabletFragment) {
        final ViewGroup rightDrawer = (ViewGroup) getView().findViewById(R.id.right_drawer);
        final ViewGroup leftDrawer = (ViewGroup) getView().findViewById(R.id.content_frame);
        mDrawerLayout = (DrawerLayout) getView().findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        if (AuthManager.getDevice().isLarge()) {
            mDrawerLayout.setPadding(mDrawerLayout.getPaddingLeft(), mDrawerLayout.getPaddingTop(),
                    0, mDrawerLayout.getPaddingBottom());

            getView().findViewById(R.id.btn_remove_channel).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_sort).setVisibility(View.GONE);
        }

        mDrawerLayout.setDrawerListener(new QLVActivity.OptionMenuDrawerListener((QLVActivity) getActivity()) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // The content moves left by the visible part of the drawer: a 300 px drawer at
                // offset 0.5 shifts the content by -150 px, and by -300 px once fully open.
                float moveFactor = (rightDrawer.getWidth() * slideOffset);
                leftDrawer.setTranslationX(-moveFactor);
            }
        });

        // Only direct children are checked, so a tagged button nested deeper keeps no click
        // listener.
        int count = rightDrawer.getChildCount();
        for (int i = 0; i < count; i++) {
            if (TAG_SIDEBAR_BUTTON.equals(rightDrawer.getChildAt(i).getTag())) {
                rightDrawer.getChildAt(i).setOnClickListener(channelListTabletFragment.mSidebarClickListener);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBarUtil.setTitle(getActivity(), getString(R.string.menu_settings));
    }

    @Override
    public boolean onBackPressed() {
        // When the detail shown is a QLVFragment the back press is consumed and the current item
        // is restarted; otherwise false lets the caller handle the back press.
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.content);
        if (currentFragment instanceof QLVFragment) {
            super.onBackPressed();

            // Restarts mItemId with no token and without the PIN check in openSettingDetail.
            restartFragmentOrActivity();
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setMenuEntryChecked(R.id.menu_settings);

        // Paired with the removal in onPause, so the menu fragment is attached only while this
        // fragment is resumed.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.menu_fragment, mMenuFragment);
        ft.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Companion actions are only added on large devices; the finished menu is then handed to
        // the activity.
        if (AuthManager.getDevice().isLarge()) {
            menuInflater.inflate(R.menu.companion_actions, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);

        ((QLVActivity) getActivity()).setMenu(menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An item id passed in the arguments takes priority and is removed from them, so later
        // calls with the same arguments don't open it again.
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("ch.yuu.tv.EXTRA_ID")) {
            int itemId = arguments.getInt("ch.yuu.tv.EXTRA_ID");
            arguments.remove("ch.yuu.tv.EXTRA_ID");

            openSettingDetail(itemId);
        } else if (AuthManager.getDevice().isLarge()) {
            // 0 means open nothing. An adult profile with no saved state opens account info; a
            // child profile with no saved state opens nothing; a saved id overrides both.
            int restoreItemId = 0;
            if (isAccountInfoVisible()) {
                restoreItemId = R.id.settings_account_info;
            }

            if (savedInstanceState != null) {
                restoreItemId = savedInstanceState.getInt(STATE_CURRENT_ITEM_ID, restoreItemId);
            }

            if (restoreItemId != 0) {
                openSettingDetail(restoreItemId);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The menu fragment is removed on each pause and added again by the replace in onResume.
        getChildFragmentManager().beginTransaction().remove(mMenuFragment).commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mMenuFragment = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onActivityCreated, but only on large devices when no item id came in the
        // arguments.
        outState.putInt(STATE_CURRENT_ITEM_ID, mItemId);
    }

    public static SettingsFragment createInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onClick(View v) {
        // The clicked menu entry's view id is the settings item id that SettingsFactory and the
        // menu fragment use.
        openSettingDetail(v.getId());
    }

    /**
     * On large devices the already open item is ignored. PIN-protected items open only from the
     * authorization callback, which may arrive later and not at all if authorization fails.
     */
    private void openSettingDetail(@IdRes final int itemId) {
        if (AuthManager.getDevice().isLarge() && mItemId == itemId) {
            // do nothing if item is already opened
            return;
        }

        if (SettingsFactory.requiresPin(itemId)) {
            provideManagementContext(new Authorizer.Listener<AuthContext<Profile>>() {
                @Override
                public void onAuthorization(AuthContext<Profile> profileAuthContext) {
                    startFragmentOrActivityWithToken(itemId, profileAuthContext.token);
                }
            });
        } else {
            startFragmentOrActivityWithToken(itemId, null);
        }
    }

    /**
     * SettingsFactory chooses between starting a detail activity and replacing R.id.content with a
     * fragment.
     */
    private void startFragmentOrActivityWithToken(@IdRes int itemId, TokenInfo token) {
        // startActivity
        if (SettingsFactory.startsActivity(itemId)) {
            startActivity(SettingsDetailActivity.createIntent(getActivity(), itemId));
        } else { // startFragment
            if (mMenuFragment == null) {
                Log.e(SettingsFragment.class.getSimpleName(), String.format("menu_fragment (%d) not yet ready...", R.id.menu_fragment));
            } else {
                Fragment fragment = SettingsFactory.createFragment(itemId);
                if (fragment != null) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.content, fragment);
                    ft.commit();
                }
                // Recorded and checked in the menu even when the factory returns no fragment, so a
                // restart reopens the same id.
                mItemId = itemId;
                mMenuFragment.setCheckedItemId(itemId);
            }
        }
    }

    public void restartFragmentOrActivity() {
        startFragmentOrActivityWithToken(mItemId, null);
    }

    /**
     * Every list name except the given list's own becomes a restricted name: for lists A, B and C
     * with B given, the detail gets [A, C] and B's id under the EXTRA_ID key.
     */
    public void startChannelListTabletFragment(ChannelList channelListToNotAdd, List<ChannelList> channelLists, boolean isAfterCreate) {
        ChannelListTabletFragment channelListDetailFragment = new ChannelListTabletFragment();
        Bundle bundle = new Bundle();
        ArrayList<String> restrictedNames = new ArrayList<>(channelLists.size());
        for (ChannelList channelList : channelLists) {
            if (channelList.name.compareTo(channelListToNotAdd.name) != 0) {
                restrictedNames.add(channelList.name);
            }
        }
        bundle.putStringArrayList("restricted_names", restrictedNames);
        bundle.putString("ch.yuu.tv.EXTRA_ID", channelListToNotAdd.id);
        channelListDetailFragment.setArguments(bundle);
        channelListDetailFragment.setAfterCreate(isAfterCreate);
        addRigthDrawerForChannelList();
        // Needs this fragment's view, so it only works after onViewCreated.
        setDrawerOption(channelListDetailFragment);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.content, channelListDetailFragment);
        ft.commit();
    }

    public void toggleDrawer() {
        // Opens the right drawer if it is closed and closes it if it is open.
        if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        } else {
            mDrawerLayout.openDrawer(DRAWER_GRAVITY);
        }
    }

    public void addRigthDrawerForChannelList() {
        ViewGroup rightDrawer = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.settings_channel_list_right_pager, null);
        rightDrawer.setVisibility(View.GONE);
    }

    /**
     * Fails with a NullPointerException if called before onViewCreated or after onDetach.
     */
    public void updateMenuVisibilities() {
        mMenuFragment.updateVisibilities();
    }

    @Override
    @NonNull
    public Profile getInitialProfile() {
        return AuthManager.getInstance().getProfileContext().userInfo;
    }

    @Override
    public TokenInfo getInitialProfileToken() {
        return AuthManager.getInstance().getProfileToken();
    }

    @Override
    public void provideManagementContext(final Authorizer.Listener<AuthContext<Profile>> listener) {
        // A management token that exists and is not expired is reused at once; otherwise the user
        // is asked to authorize again.
        TokenInfo managementToken = AuthManager.getInstance().getManagementToken();
        if(managementToken != null && !managementToken.isExpired()) {
            listener.onAuthorization(AuthManager.getInstance().getManagementContext());
        } else {
            forceProvideManagementContext(listener);
        }
    }

    private void forceProvideManagementContext(final Authorizer.Listener<AuthContext<Profile>> listener) {
        // The authorizer runs for the current profile, with its profile token and the profile
        // context id. On success the new token is stored through authenticateManagement before the
        // context is read, so the listener gets the context for that token; errors go only to the
        // ErrorListener.
        AuthorizerFactory.createManagementAuthorizer(getActivity(), getInitialProfile(), new Authorizer.Listener<TokenInfo>() {
            @Override
            public void onAuthorization(TokenInfo token) {
                AuthManager.getInstance().authenticateManagement(token);

                if (listener != null) {
                    listener.onAuthorization(AuthManager.getInstance().getManagementContext());
                }
            }
        }, new ErrorListener(getActivity()))
                .authorize(AuthManager.getInstance().getProfileToken(), AuthManager.getInstance().getProfileContext().id);
    }

    /**
     * False for a child profile and also when the profile context has no profile; both this
     * fragment and the menu fragment use it.
     */
    static boolean isAccountInfoVisible() {
        Profile profile = AuthManager.getInstance().getProfileContext().userInfo;
        if (profile != null) {
            return !profile.isChildProfile;
        }
        return false;
    }
}
