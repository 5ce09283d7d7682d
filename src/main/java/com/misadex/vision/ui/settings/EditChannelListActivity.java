/*
 * Shows one channel list of a profile and lets the user rename or delete it, add or remove
 * channels, reorder them by drag and drop, or edit them in a fragment. Loading first fetches all
 * non-blocked channels to build a master list, then either fetches the named list or uses the
 * master list itself. Buttons in the right drawer set mEditOperation, which decides whether the
 * options menu shows OK or the drawer toggle. OK builds a draft from the load-time snapshot plus
 * the user's choices and sends it as an update; onLeaveEditing then returns to the plain view. The
 * intent built by createIntent carries the list id, name, editability, token, profile id and the
 * names of the other lists, which rename validation rejects.
 */
package com.misadex.vision.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norvavo.android.Log;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelListRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.DeleteChannelListRequest;
import com.misadex.vision.traxis.requests.RenameChannelListRequest;
import com.misadex.vision.traxis.requests.UpdateChannelListRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.DragDropListView;
import com.misadex.vision.ui.common.EditTextDialog;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Also the list's long-click listener, which starts a drag only while sorting.
 */
public class EditChannelListActivity extends QLVActivity implements AdapterView.OnItemLongClickListener {

    public static final int EDIT_CHANNEL_LIST = 1;
    /**
     * Intent extra holding the names of the profile's other lists; isNameValid rejects these,
     * ignoring case.
     */
    public static final String ARG_RESTRICTED_NAMES = "restricted_names";
    private static final String TAG = "EditChannelListActivity";
    /**
     * The right drawer holds the sidebar action buttons and is opened or closed by the "more" menu
     * action.
     */
    private static final int DRAWER_GRAVITY = Gravity.RIGHT;
    private static final String TAG_DIALOG = "dialog";
    /**
     * Only right-drawer children carrying this view tag get mSidebarClickListener.
     */
    private static final String TAG_SIDEBAR_BUTTON = "sidebar_button";
    private static final String ARG_OPERATION = "operation";
    private static final String ARG_EDITABLE = "editable";
    private static final String ARG_TOKEN = "token";
    /**
     * Intent extra set when the list was just created; once loaded, the screen goes straight into
     * ADD mode.
     */
    private static final String TAG_AFTER_CREATE = "AFTER_CREATE";
    private DragDropListView mListView;
    private ViewGroup mListContainer;
    private EditedChannelsAdapter mAdapter;
    /**
     * The list currently shown and edited; null until loading finishes, which onSidebarActionClick
     * checks.
     */
    private ChannelList mChannelList;
    /**
     * Every non-blocked channel; the source for ADD and EDIT modes.
     */
    private ChannelList mMasterList;
    /**
     * Separate object holding the server's last known state, renewed after each successful save
     * and rename; used as the old side of updates and for the draft's id, profile and name.
     */
    private ChannelList mOriginalChannelList;
    private ArrayList<String> mRestrictedNames;
    private View mProgress;
    private DrawerLayout mDrawerLayout;
    private boolean mAfterCreate;
    /**
     * True from enqueueing the load until the list arrives; onStop copies it into mReloadOnStart
     * so an interrupted load is restarted.
     */
    private boolean mLoading;
    private boolean mReloadOnStart;
    private ProfilePreferences mProfilePreferences;
    private EditChannelListFragment mFragment;
    /**
     * Current mode; NONE is plain viewing, and every other value shows the OK action and makes
     * back leave the mode instead of closing.
     */
    private EditOperation mEditOperation = EditOperation.NONE;
    private View.OnClickListener mSidebarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSidebarActionClick(v.getId());
        }
    };

    /**
     * Restricted names are every other list's name, compared exactly: for lists "News" and "Sport"
     * with "News" edited, only "Sport" is passed. Editability is worked out here from the list and
     * profile id, not later.
     */
    public static Intent createIntent(Context context, String profileId, TokenInfo token, ChannelList channelList, boolean afterCreate, List<ChannelList> channelLists, EditOperation operation) {
        final Intent intent = new Intent(context, EditChannelListActivity.class);

        intent.putExtra("ch.yuu.tv.EXTRA_ID", channelList.id);
        intent.putExtra("ch.yuu.tv.NAME", channelList.name);
        intent.putExtra(ARG_EDITABLE, channelList.isEditableBy(profileId));
        intent.putExtra(ARG_TOKEN, token);
        intent.putExtra("ch.yuu.tv.PROFILE_ID", profileId);
        intent.putExtra(TAG_AFTER_CREATE, afterCreate);
        final ArrayList<String> names = new ArrayList<>(channelLists.size());
        for (ChannelList each : channelLists) {
            if (each.name.compareTo(channelList.name) != 0) {
                names.add(each.name);
            }
        }
        intent.putStringArrayListExtra(ARG_RESTRICTED_NAMES, names);
        intent.putExtra(ARG_OPERATION, operation);
        return intent;
    }

    /**
     * Same as the full overload with EditOperation.NONE.
     */
    public static Intent createIntent(Context context, String profileId, TokenInfo token, ChannelList channelList, boolean afterCreate, List<ChannelList> channelLists) {
        return createIntent(context, profileId, token, channelList, afterCreate, channelLists, EditOperation.NONE);
    }

    /**
     * Builds the auth context for rename, delete and update calls from the profile id and token in
     * the intent. Loading uses AuthManager's profile context instead.
     */
    private AuthContext<Profile> createContextFromIntent() {
        String profileId = getIntent().getStringExtra("ch.yuu.tv.PROFILE_ID");
        TokenInfo tokenInfo = getIntent().getParcelableExtra(ARG_TOKEN);

        final AuthContext<Profile> context = new AuthContext<>(profileId, tokenInfo, null);

        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read only here, not in the private onCreate, so rebuilds from onStart or onLeaveEditing
        // keep the value already cleared by saving.
        mAfterCreate = getIntent().getBooleanExtra(TAG_AFTER_CREATE, false);
        onCreate();
    }

    /**
     * Rebuilds the whole screen: a fresh layout, a new adapter and views, and a new load. Called
     * at creation, from onStart after an interrupted load, and from onLeaveEditing on large
     * devices, which also brings the list layout back after the EDIT fragment replaced it.
     */
    private void onCreate() {
        setContentView(R.layout.settings_edit_channel_list_activity);
        ActionBarUtil.setTitle(this, getIntent().getStringExtra("ch.yuu.tv.NAME"));
        mRestrictedNames = getIntent().getStringArrayListExtra(ARG_RESTRICTED_NAMES);

        // The adapter starts empty with selection off and is reset once data arrives.
        mAdapter = new EditedChannelsAdapter(this, Collections.<Channel>emptyList(), R.layout.edit_channel_list_item);
        mAdapter.setSelectionEnabled(false);
        mProgress = findViewById(android.R.id.progress);
        mListContainer = (ViewGroup) findViewById(R.id.list_container);
        mListView = (DragDropListView) findViewById(android.R.id.list);
        mListView.setEmptyView(findViewById(android.R.id.empty));
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);

        // Drag and drop edits go straight into the adapter, so a sorted order exists only in
        // mAdapter.channels until it is saved.
        mListView.setDragDropListWrapper(new DragDropListView.DragDropListWrapper() {

            @Override
            public boolean accepts(Object o) {
                return (o instanceof Channel);
            }

            @Override
            public void insert(int position, Object o) {
                mAdapter.insert(position, (Channel) o);
            }

            @Override
            public void swap(int p1, int p2) {
                mAdapter.swap(p1, p2);
            }

            @Override
            public void remove(int p) {
                mAdapter.remove(p);
            }
        });
        // Show the progress view instead of the list until loading completes.
        hideList(false);

        final ViewGroup rightDrawer = (ViewGroup) findViewById(R.id.right_drawer);
        final ViewGroup leftDrawer = (ViewGroup) findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        // Lists the profile can't edit keep the action drawer locked shut.
        mDrawerLayout.setDrawerLockMode(isEditable() ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Large devices hide the remove and sort buttons; there, ADD mode checks the current
        // channels, so unchecking one removes it.
        if (AuthManager.getDevice().isLarge()) {
            mDrawerLayout.setPadding(mDrawerLayout.getPaddingLeft(), mDrawerLayout.getPaddingTop(), 0, mDrawerLayout.getPaddingBottom());
            findViewById(R.id.btn_remove_channel).setVisibility(View.GONE);
            findViewById(R.id.btn_sort).setVisibility(View.GONE);
        }

        mDrawerLayout.setDrawerListener(new OptionMenuDrawerListener(this) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // push the content aside by the visible width of the right drawer
                float tx = -(rightDrawer.getWidth() * slideOffset);
                // With a 300 px drawer half open (offset 0.5), the left panel moves 150 px to the
                // left.
                leftDrawer.setTranslationX(tx);
            }
        });

        // Buttons are found by tag rather than by id, so any tagged child of the right drawer
        // reports its id to onSidebarActionClick.
        final int childrenCount = rightDrawer.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            if (TAG_SIDEBAR_BUTTON.equals(rightDrawer.getChildAt(i).getTag())) {
                rightDrawer.getChildAt(i).setOnClickListener(mSidebarClickListener);
            }
        }

        final AuthContext<Profile> context = AuthManager.getInstance().getProfileContext();
        // Preferences supply the default list id that changes the delete prompt.
        mProfilePreferences = new ProfilePreferences(this, context.userInfo);

        final Request<LinkedHashMap<String, Channel>> request = ChannelsRequest.withoutBlockedChannels(context, new Response.Listener<LinkedHashMap<String, Channel>>() {
            @Override
            public void onResponse(LinkedHashMap<String, Channel> allChannels) {
                // Kept whichever list is shown, since ADD and EDIT modes offer channels from it.
                mMasterList = ChannelList.createMasterList(EditChannelListActivity.this, allChannels.values());
                final String id = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");

                // The master list's id needs no second request; the list is built locally from the
                // same channels.
                if (!"com.misadex.ChannelList#MASTER".equals(id)) {
                    Traxis.add(new ChannelListRequest(id, allChannels, context, new Response.Listener<ChannelList>() {
                        @Override
                        public void onResponse(ChannelList channelList) {
                            // The snapshot is a new ChannelList built from the loaded list, kept
                            // apart from mChannelList, which later edits replace.
                            mOriginalChannelList = new ChannelList(channelList.id, channelList.profileId, channelList.name, channelList);
                            mChannelList = channelList;
                            mLoading = false;
                            setTitleWithCount(channelList.name, channelList.size());
                            mAdapter.reset(channelList);
                            showList(true);
                            // After creation, the user goes straight into adding channels, and the
                            // menu is refreshed to show OK.
                            if (mAfterCreate) {
                                onStartEditingChannels();
                                invalidateOptionsMenu();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed load closes the screen with RESULT_CANCELED.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }));
                } else {
                    mChannelList = ChannelList.createMasterList(EditChannelListActivity.this, allChannels.values());
                    mLoading = false;
                    setTitleWithCount(mChannelList.name, mChannelList.size());
                    mAdapter.reset(mChannelList);
                    showList(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Set before enqueueing so that an onStop before the response reloads on the next start.
        mLoading = true;
        // Tagged so that onStop can cancel it with cancelAll.
        Traxis.add(request, TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clear the flag before reloading so that only one reload follows each interrupted load.
        if (mReloadOnStart) {
            mReloadOnStart = false;
            onCreate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mReloadOnStart = mLoading;
        // Cancels the requests tagged with TAG, which are the channel load and the delete.
        Traxis.cancelAll(TAG);
    }

    @Override
    public void onBackPressed() {
        // While editing, back leaves the mode and drops unsaved selections, except right after
        // creation, where onLeaveEditing saves first.
        if (EditOperation.NONE.equals(mEditOperation)) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            onLeaveEditing();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_more_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem more = menu.findItem(R.id.action_more);
        final MenuItem ok = menu.findItem(R.id.action_ok);

        // Every edit mode offers only OK; plain viewing offers the drawer toggle, and only for
        // editable lists.
        switch (mEditOperation) {
            case REMOVE:
            case SORT:
            case EDIT:
            case ADD: {
                ok.setVisible(true);
                more.setVisible(false);
                break;
            }
            default: {
                ok.setVisible(false);
                more.setVisible(isEditable());
                break;
            }
        }
        setOptionsMenuIconSelected(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_more:
                toggleDrawer();
                return true;
            case R.id.action_ok:
                // OK saves, whatever the mode.
                onSaveChannelList();
                return true;
            case android.R.id.home: {
                // The up button behaves like back.
                if (EditOperation.NONE.equals(mEditOperation)) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    onLeaveEditing();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isEditable() {
        return getIntent().getBooleanExtra(ARG_EDITABLE, false);
    }

    /**
     * The count appears only above one: ("Sport", 5) gives "Sport (5)", while 1 or 0 gives
     * "Sport".
     */
    public void setTitleWithCount(String title, int count) {
        final String countString = (count > 1) ? String.format(" (%d)", count) : "";
        ActionBarUtil.setTitle(this, title.concat(countString));
    }

    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(EditChannelListActivity.DRAWER_GRAVITY))
            mDrawerLayout.closeDrawer(EditChannelListActivity.DRAWER_GRAVITY);
        else
            mDrawerLayout.openDrawer(EditChannelListActivity.DRAWER_GRAVITY);
    }

    /**
     * Despite the parameter's name, the placeholder shows only when the list is empty and hide is
     * true; with an empty list and hide false, the empty list view stays. mChannelList must be
     * loaded.
     */
    public void showNoChannelsInfo(boolean hide) {
        Log.w("showNoChannelsInfo info", "" + hide);
        final View emptyListContainer = findViewById(R.id.no_channel_container);
        boolean showPlaceholder = mChannelList.size() == 0;
        showPlaceholder = showPlaceholder && hide;
        mListView.setVisibility(showPlaceholder ? View.GONE : View.VISIBLE);
        emptyListContainer.setVisibility(showPlaceholder ? View.VISIBLE : View.GONE);
    }

    public void showList(boolean animate) {
        // Called from network callbacks, which can arrive after the activity has begun closing.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Right after creation the empty placeholder is suppressed, since the list is about to
        // switch to ADD mode.
        showNoChannelsInfo(!mAfterCreate);
        if (animate) {
            mProgress.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        } else {
            mProgress.clearAnimation();
            mListContainer.clearAnimation();
        }
        mProgress.setVisibility(View.GONE);
        mListContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the progress view over the list, as during loading and saving.
     */
    public void hideList(boolean animate) {
        if (animate) {
            mProgress.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        } else {
            mProgress.clearAnimation();
            mListContainer.clearAnimation();
        }
        mProgress.setVisibility(View.VISIBLE);
        mListContainer.setVisibility(View.GONE);
    }

    public void onSidebarActionClick(int actionId) {
        // Sidebar actions are ignored until the list has loaded.
        if (mChannelList == null)
            return;

        // Hide the empty placeholder so that edit modes show the list view.
        showNoChannelsInfo(false);

        switch (actionId) {
            case R.id.btn_rename: {
                onRenameChannelList();
                break;
            }
            case R.id.btn_delete: {
                onDeleteChannelList();
                break;
            }
            case R.id.btn_add_channel: {
                // Normal-size devices add channels in the list itself; other devices use the
                // fragment-based EDIT mode.
                if (AuthManager.getDevice().isNormal()) {
                    onStartEditingChannels();
                } else {
                    onStartEditChannelList();
                }
                break;
            }
            case R.id.btn_remove_channel: {
                onStartRemovingChannels();
                break;
            }
            case R.id.btn_sort: {
                onStartSortingChannels();
                break;
            }
        }
        // Toggles the drawer the tapped button sits in, then refreshes the menu for the new mode.
        toggleDrawer();
        invalidateOptionsMenu();
    }

    /**
     * Renames on the server at once, outside the edit modes and their OK action. The list is
     * captured now, so the request uses the id of the list shown when the dialog opened.
     */
    public void onRenameChannelList() {
        final ChannelList channelList = mChannelList;
        final EditTextDialog dialog = EditTextDialog.newStringInstance(R.string.settings_channel_lists_rename, channelList.name);
        dialog.show(getFragmentManager(), TAG_DIALOG);
        dialog.setOnValidationListener(new EditTextDialog.OnValidationListener() {
            @Override
            public boolean onValidation(EditTextDialog dialog, String text) {
                // Same rule as the text-change check, applied by the dialog itself.
                return isNameValid(text);
            }
        });
        dialog.setOnTextChangeListener(new EditTextDialog.OnTextChangeListener() {
            @Override
            public void onTextChange(final EditTextDialog dialog, final String text) {
                // An invalid name shows the error dialog, and no request is sent.
                if (!isNameValid(text)) {
                    showErrorDialog();
                } else {
                    final Request<Boolean> request = new RenameChannelListRequest(channelList.id, text, createContextFromIntent(), new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean success) {
                            // On success the current list and the snapshot take the new name, and
                            // the title follows.
                            mChannelList = new ChannelList(mChannelList.id, mChannelList.profileId, text, mChannelList);
                            mOriginalChannelList = new ChannelList(mOriginalChannelList.id, mOriginalChannelList.profileId, text, mOriginalChannelList);
                            setTitleWithCount(text, mChannelList.size());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failures go to the shared error handler, and the old name stays.
                            new ErrorListener(EditChannelListActivity.this).onErrorResponse(error);
                        }
                    });
                    Traxis.add(request);
                }
            }
        });
    }

    public void onDeleteChannelList() {
        final ChannelList channelList = mChannelList;

        final String message;
        // Deleting the profile's default list gets a stronger prompt that names the profile's
        // nickname.
        if (mProfilePreferences.getDefaultChannelListId().equals(channelList.id)) {
            String nickname = AuthManager.getInstance().getProfileContext().userInfo.nickname;
            message = getString(R.string.prompt_confirm_delete_default_channel_list, nickname, channelList.name);
        } else {
            message = getString(R.string.prompt_confirm_delete_channel_list, channelList.name);
        }

        new AlertDialogBuilder(this)
                .setTitle(getString(R.string.settings_channel_list_delete, channelList.name))
                .setMessage(message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i) {
                        // Deletion happens only after confirmation and uses the intent's auth
                        // context.
                        final Request<Boolean> request = new DeleteChannelListRequest(channelList.id, createContextFromIntent(), new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean success) {
                                dialogInterface.dismiss();
                                setResult(Activity.RESULT_OK);
                                // RESULT_OK tells the caller that the list is gone.
                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialogInterface.dismiss();
                                new ErrorListener(EditChannelListActivity.this).onErrorResponse(error);
                            }
                        });

                        // Tagged, so stopping the activity cancels a pending delete.
                        Traxis.add(request, TAG);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * EDIT mode replaces the whole content view with a frame hosting EditChannelListFragment,
     * which gets the master list and the current list. On save, the fragment's list replaces the
     * draft.
     */
    public void onStartEditChannelList() {
        mEditOperation = EditOperation.EDIT;

        final FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.all_channels);

        setContentView(frame, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mFragment = new EditChannelListFragment();
        getFragmentManager().beginTransaction().add(R.id.all_channels, mFragment).commit();
        mFragment.addAllChannels(mMasterList);
        mFragment.addMyChannelList(mChannelList);

    }

    /**
     * ADD mode lists channels for multi-selection. Large devices show the whole master list with
     * current channels pre-checked, so the checks are the final set; others show only missing
     * channels, and checked ones are appended. With master [A,B,C,D] and list [B,D]: all four with
     * B and D checked, versus just A and C.
     */
    public void onStartEditingChannels() {
        mEditOperation = EditOperation.ADD;
        ActionBarUtil.setTitle(this, getString(R.string.settings_channel_list_edit));

        // Copied so that removeAll below leaves mMasterList intact.
        final List<Channel> newChannels = new ArrayList<>(mMasterList);

        mAdapter.reset(newChannels);
        mAdapter.setSelectionEnabled(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        if (AuthManager.getDevice().isLarge()) {
            for (int idx = 0; idx < mListView.getCount(); idx++) {
                final Channel channel = (Channel) mListView.getItemAtPosition(idx);
                if (mChannelList.contains(channel)) {
                    mListView.setItemChecked(idx, true);
                }
            }
        } else {
            newChannels.removeAll(mChannelList);
            mAdapter.reset(newChannels);
        }
    }

    /**
     * A name must pass ChannelList's own rule and match no other list's name, ignoring case:
     * "sport" fails when "Sport" is restricted.
     */
    private boolean isNameValid(String text) {
        if (!ChannelList.isNameValid(text)) {
            return false;
        }
        for (String each : mRestrictedNames) {
            if (text.equalsIgnoreCase(each)) {
                return false;
            }
        }
        return true;
    }

    /**
     * REMOVE mode makes the current channels selectable; checked ones are dropped on save.
     */
    public void onStartRemovingChannels() {
        mEditOperation = EditOperation.REMOVE;
        ActionBarUtil.setTitle(this, getString(R.string.settings_channel_list_remove));
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter.setSelectionEnabled(true);
    }

    /**
     * SORT mode shows the drag arrows; long-pressing a row starts the drag. The notify redraws
     * existing rows with the arrows.
     */
    public void onStartSortingChannels() {
        mEditOperation = EditOperation.SORT;
        mAdapter.setSelectionEnabled(true);
        mAdapter.setSortingEnabled(true);
        mAdapter.notifyDataSetChanged();
    }

    public void onSaveChannelList() {
        // Progress stays until the update completes or fails.
        hideList(true);
        // Cleared before the request so that onLeaveEditing after completion doesn't save again.
        mAfterCreate = false;

        final ChannelList oldLst = mOriginalChannelList;
        // The draft keeps the id, profile and name of the snapshot taken at load time and renewed
        // after each save and rename. In SORT it takes the adapter's dragged order, otherwise the
        // current list contents. The snapshot is also passed as the old state, so the update is
        // computed against the server's last known list.
        final ChannelList draft = EditOperation.SORT.equals(mEditOperation) ? new ChannelList(oldLst.id, oldLst.profileId, oldLst.name, mAdapter.channels) : new ChannelList(oldLst.id, oldLst.profileId, oldLst.name, mChannelList);

        // Checked positions index the adapter's current contents, which differ between modes.
        final SparseBooleanArray checked = mListView.getCheckedItemPositions();
        final boolean onLargeTablet = AuthManager.getDevice().isLarge();

        // On large devices the checks define the whole list: outside SORT the draft is emptied of
        // current channels and refilled with every checked row in list order. With list [B,D] and
        // B and C checked, the draft becomes [B,C].
        if (onLargeTablet) {
            if (!EditOperation.SORT.equals(mEditOperation)) {
                draft.removeAll(mChannelList);
            }
            for (int idx = 0; idx < mListView.getCount() && checked != null; idx++) {
                if (checked.get(idx)) {
                    final Channel channel = (Channel) mListView.getItemAtPosition(idx);
                    draft.add(channel);
                }
            }
        } else {
            // Elsewhere, checks are a delta: ADD appends them, REMOVE removes them. With list
            // [B,D] and D checked in REMOVE, the draft becomes [B].
            for (int idx = 0; idx < mListView.getCount() && (checked != null); idx++) {
                if (checked.get(idx)) {
                    final Channel channel = (Channel) mListView.getItemAtPosition(idx);
                    if (EditOperation.ADD.equals(mEditOperation)) {
                        draft.add(channel);
                    } else if (EditOperation.REMOVE.equals(mEditOperation)) {
                        draft.remove(channel);
                    }
                }
            }
        }
        // The fragment's list overrides everything gathered above.
        if (EditOperation.EDIT.equals(mEditOperation)) {
            draft.clear();
            draft.addAll(mFragment.getChannelList());
        }
        new UpdateChannelListRequest(oldLst, draft, createContextFromIntent(), new UpdateChannelListRequest.OnCompleteListener() {
            @Override
            public void onComplete() {
                // Only after the server accepts does the draft become both the current list and
                // the new snapshot.
                mChannelList = draft;
                mOriginalChannelList = new ChannelList(draft.id, draft.profileId, draft.name, draft);
                onLeaveEditing();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // On failure the list returns and the edit mode stays, so OK can be pressed again.
                showList(true);
                new ErrorListener(EditChannelListActivity.this).onErrorResponse(error);
            }
        });
    }

    /**
     * Ends any edit mode. Right after creation it first saves the selection, since that save
     * cleared mAfterCreate before its callback calls back here.
     */
    public void onLeaveEditing() {
        if (mAfterCreate) {
            mAfterCreate = false;
            onSaveChannelList();
        }
        mEditOperation = EditOperation.NONE;
        invalidateOptionsMenu();

        if (AuthManager.getDevice().isLarge()) {
            // Large devices rebuild the screen and reload from the server.
            onCreate();
        } else {
            // Otherwise the adapter returns to the saved list, with selection, sorting and checks
            // removed.
            mAdapter.reset(mChannelList);
            mAdapter.setSelectionEnabled(false);
            mAdapter.setSortingEnabled(false);
            mListView.clearChoices();
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mListView.setAdapter(mAdapter);
            setTitleWithCount(mChannelList.name, mChannelList.size());
            showList(true);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only SORT mode uses long presses; returning false leaves other modes' long presses
        // unhandled.
        if (EditOperation.SORT.equals(mEditOperation)) {
            mListView.startDragDrop(position);
            return true;
        }
        return false;
    }

    /**
     * Shown when a rename entry fails isNameValid.
     */
    private void showErrorDialog() {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        dialog.setMessage(R.string.error_create_channel_list);
        dialog.setTitle(R.string.error_channel_list_header);
        dialog.show();
    }

    /**
     * NONE is plain viewing; ADD, REMOVE and SORT work in the list, and EDIT in
     * EditChannelListFragment.
     */
    public enum EditOperation {
        NONE, ADD, REMOVE, EDIT, SORT
    }

    /**
     * Rows are always enabled, and they show the up/down arrows only while sorting is on.
     */
    private class EditedChannelsAdapter extends ChannelsAdapter {
        private TextView upDownArrows;

        EditedChannelsAdapter(final Context context, final Collection<Channel> channels, final int layoutId) {
            super(context, channels, layoutId);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            // Forced on, whatever the base adapter set, so every row stays selectable in the edit
            // modes.
            view.setEnabled(true);
            upDownArrows = (TextView) view.findViewById(R.id.up_down_arrows);
            upDownArrows.setVisibility(mSortingEnabled ? View.VISIBLE : View.GONE);
            return view;
        }
    }

}
