/*
 * Hosts the recordings list screen as its own activity, driven by intent extras. The static
 * createIntent builders pack a state, a sort order and, optionally, a parent recording id, filter
 * options and a series flag. onCreate looks up the sidebar and list fragments from the layout,
 * hands them and the drawer to a RecordingsController, and then configures the controller from
 * those extras. The controller reloads its content on every resume, and the options menu switches
 * between a drawer toggle and a delete-confirm action depending on the controller's delete mode.
 */
package com.misadex.vision.ui.recordings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;

import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.QLVCompanionActivity;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.ArrayList;

public class RecordingsActivity extends QLVCompanionActivity {

    @SuppressWarnings("unused")
    private static final String TAG = RecordingsActivity.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy, so any callback that can run after
     * destruction must check for null.
     */
    private RecordingsController mRecordingsController;
    private RecordingsListFragment mRecordingsListFragment;

    /**
     * Builds on the two-argument overload, so the result targets the same action and additionally
     * carries the parent id, the filter list and the series flag.
     */
    public static Intent createIntent(String parentRecordingId, int state, int order, ArrayList<Integer> filtering, boolean isSeries) {
        Intent intent = createIntent(state, order);
        intent.putExtra("ch.yuu.tv.EXTRA_ID", parentRecordingId);
        intent.putExtra("ch.yuu.tv.STATE", state);
        intent.putExtra("ch.yuu.tv.SORTING", order);
        intent.putIntegerArrayListExtra("ch.yuu.tv.FILTERING", filtering);
        intent.putExtra("isSeries", isSeries);
        return intent;
    }

    public static Intent createIntent(int state, int order) {
        Intent intent = new Intent("ch.yuu.tv.recordings.VIEW");
        intent.putExtra("ch.yuu.tv.STATE", state);
        intent.putExtra("ch.yuu.tv.SORTING", order);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recordings_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        RecordingsSidebarFragment sidebarFragment = (RecordingsSidebarFragment) getFragmentManager().findFragmentById(R.id.right_drawer);
        mRecordingsListFragment = (RecordingsListFragment) getFragmentManager().findFragmentById(R.id.recordings_list_container);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mRecordingsController = new RecordingsController(this, drawerLayout, mRecordingsListFragment, sidebarFragment);
        // A missing state extra falls back to 2 and a missing sort extra falls back to 7, so an
        // intent with no extras still yields a usable list.
        mRecordingsController.setState(getIntent().getIntExtra("ch.yuu.tv.STATE", 2));
        mRecordingsController.setOrder(getIntent().getIntExtra("ch.yuu.tv.SORTING", 7));
        // The parent id and the filters are applied only when the extra is present, which leaves
        // the controller's own defaults in place otherwise.
        if (getIntent().hasExtra("ch.yuu.tv.EXTRA_ID")) {
            String parentRecordingId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
            mRecordingsController.setRecordingId(parentRecordingId);
        }
        if (getIntent().hasExtra("ch.yuu.tv.FILTERING")) {
            mRecordingsController.setMainFilterSelectedOptions(getIntent().getIntegerArrayListExtra("ch.yuu.tv.FILTERING"));
        }
        // The series title replaces the default one only when the flag is true; an absent flag
        // reads as false.
        if (getIntent().getBooleanExtra("isSeries", false)) {
            ActionBarUtil.setTitle(this, getString(R.string.recordings_title_series));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading on each resume refreshes the list when the user returns from another screen.
        mRecordingsController.loadContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mRecordingsController = null;
    }

    @Override
    protected void onStop() {
        // Cancels the pending network requests tagged for this activity before it stops, so their
        // responses do not arrive for a hidden screen.
        Traxis.cancelAll(getVolleyTag());

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recordings_action, menu);
        prepareOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A null controller counts as not deleting; after onDestroy this shows the more item and
        // hides OK.
        final boolean deleteMode = mRecordingsController != null && mRecordingsController.isDeleteMode();
        // Exactly one of the two actions is visible at any time.
        menu.findItem(R.id.action_more).setVisible(!deleteMode);
        menu.findItem(R.id.action_ok).setVisible(deleteMode);

        setOptionsMenuIconSelected(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // While in delete mode, Up leaves delete mode and keeps the screen open; only
                // outside it does Up close the activity.
                if (mRecordingsController.isDeleteMode()) {
                    mRecordingsController.onExitDeleteRecordings();
                } else {
                    finish();
                }
                return true;

            case R.id.action_more:
                mRecordingsController.toggleDrawer();
                return true;

            case R.id.action_ok:
                mRecordingsController.onDeleteSelectedRecordings();
                return true;
        }

        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
