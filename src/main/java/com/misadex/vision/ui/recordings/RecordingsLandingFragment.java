/*
 * Shows the recordings landing page with a recorded button and a planned button plus an nPVR quota
 * summary. On large devices it builds its own RecordingsController in onViewCreated. It then
 * attaches the sidebar and list child fragments in onResume and removes them again in onPause, so
 * the list is shown in place beside a sliding left panel. On other devices no controller exists,
 * and tapping a category starts RecordingsActivity with the matching state and sort order 8. The
 * quota is fetched through a Traxis request tagged with TAG. The response updates the view only
 * while the fragment still has one, and onDetach cancels any requests still pending.
 */
package com.misadex.vision.ui.recordings;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.traxis.model.Quota;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CustomerRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.style.ActionBarUtil;

public class RecordingsLandingFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = RecordingsLandingFragment.class.getSimpleName();

    /**
     * onClick reacts only to views whose tag equals this value; clicks on any other view are
     * ignored.
     */
    private static final String TAG_CATEGORY_BUTTON = "category_button";

    private View mView;
    /**
     * Non-null only on large devices, between onViewCreated and onDetach.
     */
    private RecordingsController mRecordingsController;
    private RecordingsSidebarFragment mSidebarFragment;
    private RecordingsListFragment mListFragment;

    public static RecordingsLandingFragment createInstance() {
        RecordingsLandingFragment fragment = new RecordingsLandingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.recordings_landing_fragment, container, false);

        // On the first creation the controller is still null here, so this call has an effect only
        // when the view is recreated while the controller from an earlier onViewCreated still
        // exists.
        exitDeleteMode();
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only large devices get an in-place controller and child fragments; other devices keep
        // all three fields null.
        if (AuthManager.getDevice().isLarge()) {
            mSidebarFragment = RecordingsSidebarFragment.createInstance();
            mListFragment = RecordingsListFragment.createInstance();
            DrawerLayout drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);

            mRecordingsController = new RecordingsController((QLVActivity) getActivity(), drawerLayout, mListFragment,
                    mSidebarFragment);
            // Uses the same sort order 8 that onShowCategory passes to RecordingsActivity on
            // smaller devices.
            mRecordingsController.setOrder(8);
            mRecordingsController.setOnLoadRecordingsListener(new RecordingsController.OnLoadRecordingsListener() {

                @Override
                public void onLoadRecordings() {
                    // Each finished load also refreshes the quota, but only while the fragment is
                    // attached, because updateQuota relies on getString and getView.
                    if (isAdded()) {
                        updateQuota();
                    }
                }
            });
            // Starts on the recorded category, which selects the recorded button.
            setState(2);
        }
        view.findViewById(R.id.recorded).setOnClickListener(this);
        view.findViewById(R.id.planned).setOnClickListener(this);
        // The quota stays hidden until a quota response reports an available quota.
        view.findViewById(R.id.quota).setVisibility(View.INVISIBLE);
    }

    private void setState(int state) {
        // State 2 highlights recorded and state 1 highlights planned; any other value deselects
        // both buttons.
        getView().findViewById(R.id.recorded).setSelected(state == 2);
        getView().findViewById(R.id.planned).setSelected(state == 1);

        mRecordingsController.setState(state);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (AuthManager.getDevice().isLarge()) {
            inflater.inflate(R.menu.recordings_action, menu);
            // OK is shown only in delete mode; the null check covers the time before the
            // controller exists and after detach.
            menu.findItem(R.id.action_ok).setVisible(mRecordingsController != null && mRecordingsController.isDeleteMode());
        }
        super.onCreateOptionsMenu(menu, inflater);

        ((QLVActivity) getActivity()).setMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AuthManager.getDevice().isLarge()) {
            int itemId = item.getItemId();
            switch (itemId) {
                case android.R.id.home:
                    if (AuthManager.getDevice().isLarge()) {
                        // A negative X means showSubnavigation(false, ...) slid the left panel off
                        // screen, so Up slides it back and returns false, leaving the event
                        // unconsumed.
                        if (getView().findViewById(R.id.recordings_left_panel).getX() < 0) {
                            showSubnavigation(true, true);
                            return false;
                        }
                    }
                    // If the panel is already visible, Up is consumed and nothing else happens.
                    return true;

                case R.id.action_more:
                    ((MainActivity) getActivity()).hideMainMenu();
                    // Checks the drawer state before toggling: if the drawer is about to open, the
                    // left panel is slid away first.
                    if (AuthManager.getDevice().isLarge() && !mRecordingsController.isDrawerOpened()) {
                        showSubnavigation(false, true);
                    }
                    mRecordingsController.toggleDrawer();
                    return true;

                case R.id.action_ok:
                    mRecordingsController.onDeleteSelectedRecordings();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Safe to call before the controller exists or after it is cleared; in either case it does
     * nothing.
     */
    private void exitDeleteMode() {
        if (mRecordingsController != null) {
            mRecordingsController.onExitDeleteRecordings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((QLVActivity) getActivity()).setOptionsMenuIconSelected(false);
        ((MainActivity) getActivity()).setMenuEntryChecked(R.id.menu_recordings);
        ActionBarUtil.setTitle(getActivity(), getString(R.string.menu_recordings));
        
        if (mSidebarFragment != null) {
            // Each resume attaches both child fragments and then loads content. onPause removes
            // them again, so the fragments are never attached twice.
            getChildFragmentManager().beginTransaction().replace(R.id.right_drawer, mSidebarFragment).commit();
            getChildFragmentManager().beginTransaction().replace(R.id.recordings_list_container, mListFragment).commit();
            mRecordingsController.loadContent();
        }
        // Runs on every device, including those without a controller, so smaller devices also show
        // the quota.
        updateQuota();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSidebarFragment != null) {
            getChildFragmentManager().beginTransaction().remove(mSidebarFragment).commit();
            getChildFragmentManager().beginTransaction().remove(mListFragment).commit();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels the quota requests, which are the ones tagged with TAG in updateQuota.
        Traxis.cancelAll(TAG);
        mRecordingsController = null;
    }

    public boolean showSubnavigation(boolean show, boolean animate) {
        final View keywordsPanel = getView().findViewById(R.id.recordings_left_panel);
        final View recordingsListPanel = getView().findViewById(R.id.recordings_middle_panel);

        // For a left panel 300 px wide, showing places it at 0 and the middle panel at 300, while
        // hiding places it at -300 and the middle panel at 0.
        float newArticlePanelPosX = (show ? 0 : keywordsPanel.getWidth() * -1);
        float newLongPanelPosX = (show ? keywordsPanel.getWidth() : 0);

        if (show) {
            // Showing the panel clears the list selection and closes an open drawer so the two do
            // not overlap.
            mListFragment.setSelection(-1);
            if (mRecordingsController.isDrawerOpened()) {
                mRecordingsController.toggleDrawer();
            }
        }

        boolean update = false;
        // Moves the panels only when both are away from their targets. If either is already there,
        // nothing moves, the icon is left unchanged and false is returned.
        if (newArticlePanelPosX != keywordsPanel.getX() && newLongPanelPosX != recordingsListPanel.getX()) {
            if (animate) {
                ObjectAnimator animation1 = ObjectAnimator.ofFloat(keywordsPanel, "X", newArticlePanelPosX);
                animation1.setDuration(300);

                ObjectAnimator animation2 = ObjectAnimator.ofFloat(recordingsListPanel, "X", newLongPanelPosX);
                animation2.setDuration(300);

                animation1.start();
                animation2.start();
            } else {
                keywordsPanel.setX(newArticlePanelPosX);
                recordingsListPanel.setX(newLongPanelPosX);

            }
            // The Up icon becomes the menu icon while the panel is shown and the back arrow while
            // it is hidden.
            getActivity().getActionBar().setHomeAsUpIndicator(
                    getActivity().getResources().getDrawable(show ? R.drawable.ic_menu : R.drawable.ic_home_up));
            update = true;
        }
        return update;
    }

    @Override
    public void onClick(View v) {
        if (TAG_CATEGORY_BUTTON.equals(v.getTag())) {
            // On large devices choosing a category slides the left panel away to reveal the list.
            if (AuthManager.getDevice().isLarge() && (v.getId() == R.id.recorded || v.getId() == R.id.planned)) {
                showSubnavigation(false, true);
            }
            onShowCategory(v.getId());
            exitDeleteMode();

            // Rebuilding the menu re-evaluates the OK item now that delete mode has ended.
            getActivity().invalidateOptionsMenu();
        }
    }

    private void updateQuota() {
        Traxis.add(CustomerRequest.getNpvrQuota(AuthManager.getInstance().getProfileContext(), new Response.Listener<Quota>() {

            @Override
            public void onResponse(Quota quota) {
                // The view may already be gone when the response arrives, in which case the update
                // is skipped.
                View view = getView();
                if (view == null) {
                    return;
                }
                
                final View quotaLayout = view.findViewById(R.id.quota);
                // A null quota or one that is not available hides the layout instead of showing
                // stale text.
                if (quota != null && quota.isAvailable()) {
                    TextView available = (TextView) view.findViewById(R.id.quota_available);
                    TextView total = (TextView) view.findViewById(R.id.quota_total);

                    // Both the remaining and total values are formatted as minutes through
                    // TimeUtils.formatMinutes.
                    available.setText(getString(R.string.recordings_available, TimeUtils.formatMinutes(quota.getRemaining())));
                    total.setText(getString(R.string.recordings_total, TimeUtils.formatMinutes(quota.getTotalQuota())));
                    
                    quotaLayout.setVisibility(View.VISIBLE);
                } else {
                    quotaLayout.setVisibility(View.INVISIBLE);
                }
            }
        }, null), TAG);
    }

    private void onShowCategory(int categoryId) {

        // Any id other than recorded maps to state 1, the planned category.
        int state = categoryId == R.id.recorded ? 2 : 1;
        
        if (AuthManager.getDevice().isLarge()) {
            setState(state);
            mRecordingsController.loadContent();
        } else {
            // Without an in-place controller, the category opens in its own activity with the same
            // sort order 8.
            startActivity(RecordingsActivity.createIntent(state, 8));
        }
    }
}
