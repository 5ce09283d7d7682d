/*
 * Builds and drives the recordings sidebar: action buttons, a main filter list, a genre list and a
 * sort radio group. User choices go to a RecordingsController, and the views are redrawn from that
 * controller's state. onViewCreated finds the views and attaches listeners, then calls
 * updateState, which reads state, recording type, filter options and sort order from the
 * controller to set visibility and check marks. Every listener calls the controller directly, so
 * setRecordingsController must run before any click arrives. updateState returns without effect
 * until both the controller and the view exist. Main filter options are reloaded only after
 * onMainFilterChanged marks them stale.
 */
package com.misadex.vision.ui.recordings;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.common.collect.ImmutableList;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Genres;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.HashMapAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class RecordingsSidebarFragment extends Fragment {

    /**
     * Main filter options that exclude one another, shown with the last month, last year and older
     * labels in getMainFilterLabel. Checking one of them unchecks the other two, while the
     * remaining options can be combined freely.
     */
    private static final ImmutableList<Integer> MAIN_FILTER_TIME_GROUP_OPTIONS = new ImmutableList.Builder<Integer>()
            .add(10)
            .add(11)
            .add(12)
            .build();
    /**
     * Row 0 of the main filter list is the synthetic "all" row that MainFilterAdapter puts before
     * the controller's options. The same 0 is also the value getItem returns for that row.
     */
    private static final int MAIN_FILTER_ALL_POSITION = 0;
    /**
     * Key looked up in the genre adapter to find the genre "all" row. It is never reported to the
     * controller as a selected genre.
     */
    private static final String GENRE_ALL = "all";

    private Button mAddTimeBasedRecordingButton;
    private Button mCancelSeriesRecordingButton;
    private Button mCancelTimeBasedRecordingButton;
    private Button mEditTimeBasedRecordingButton;
    private Button mCancelAllRecordingsButton;
    private Button mCancelMultipleRecordingsButton;
    private Button mDeleteAllRecordingsButton;
    private Button mDeleteMultipleRecordingsButton;
    private Button mDeleteMultipleEpisodesButton;
    private Button mDeleteAllEpisodesButton;

    private View mActionsTitleView;

    private ListView mMainFilterListView;
    private HashMapAdapter<String, String> mGenreAdapter;
    private ListView mGenreListView;
    private RadioGroup mSortingRadioGroup;
    private View mSortByAvailability;
    private MainFilterAdapter mMainFilterAdapter;

    /**
     * Dirty flag read by updateFilters: while true, the main filter options are reloaded from the
     * controller, and it is cleared once they are shown. It starts true in onViewCreated and is
     * set again by onMainFilterChanged.
     */
    private boolean mMainFilterChanged;

    /**
     * Receives every user action from this sidebar and supplies the state that updateButtons,
     * updateFilters and updateSortingOrder render. It is set from outside and is not created here.
     */
    private RecordingsController mRecordingsController;

    public static RecordingsSidebarFragment createInstance() {
        return new RecordingsSidebarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recordings_sidebar_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(final View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        mActionsTitleView = root.findViewById(R.id.actions_title);

        mAddTimeBasedRecordingButton = (Button) root.findViewById(R.id.add_time_based_recording_button);
        mAddTimeBasedRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecordingsController.onCreateTimeBasedRecording();
            }
        });

        // One listener serves the three "multiple" buttons. The pressed button only changes the
        // label the user sees, and the controller decides what onDeleteRecordings does in the
        // current state.
        View.OnClickListener deleteRecordingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecordingsController.onDeleteRecordings();
            }
        };
        mDeleteMultipleRecordingsButton = (Button) root.findViewById(R.id.delete_multiple_recording_button);
        mDeleteMultipleRecordingsButton.setOnClickListener(deleteRecordingsListener);
        mDeleteMultipleEpisodesButton = (Button) root.findViewById(R.id.delete_multiple_episodes_button);
        mDeleteMultipleEpisodesButton.setOnClickListener(deleteRecordingsListener);
        mCancelMultipleRecordingsButton = (Button) root.findViewById(R.id.cancel_multiple_recordings_button);
        mCancelMultipleRecordingsButton.setOnClickListener(deleteRecordingsListener);

        // Shared by the five "all" and series/time-based cancel buttons. updateButtons shows which
        // of them fits the current recording type and state.
        View.OnClickListener deleteAllRecordingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecordingsController.onDeleteAllRecordings();
            }
        };
        mDeleteAllRecordingsButton = (Button) root.findViewById(R.id.delete_all_recordings_button);
        mDeleteAllRecordingsButton.setOnClickListener(deleteAllRecordingsListener);
        mCancelAllRecordingsButton = (Button) root.findViewById(R.id.cancel_all_recordings_button);
        mCancelAllRecordingsButton.setOnClickListener(deleteAllRecordingsListener);
        mDeleteAllEpisodesButton = (Button) root.findViewById(R.id.delete_all_episodes_button);
        mDeleteAllEpisodesButton.setOnClickListener(deleteAllRecordingsListener);
        mCancelSeriesRecordingButton = (Button) root.findViewById(R.id.cancel_series_recording_button);
        mCancelSeriesRecordingButton.setOnClickListener(deleteAllRecordingsListener);
        mCancelTimeBasedRecordingButton = (Button) root.findViewById(R.id.cancel_time_based_recording_button);
        mCancelTimeBasedRecordingButton.setOnClickListener(deleteAllRecordingsListener);

        mEditTimeBasedRecordingButton = (Button) root.findViewById(R.id.edit_time_based_recording_button);
        mEditTimeBasedRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecordingsController.onEditTimeBasedRecording();
            }
        });

        mMainFilterAdapter = new MainFilterAdapter(getActivity());
        mMainFilterListView = (ListView) root.findViewById(R.id.main_filter_list);
        mMainFilterListView.setAdapter(mMainFilterAdapter);
        mMainFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == MAIN_FILTER_ALL_POSITION) {
                    clearMainFilterSelection();
                } else {
                    Integer option = mMainFilterAdapter.getItem(position);
                    // For example, with options 10, 11 and 13 checked, clicking 12 unchecks 10 and
                    // 11, leaving 12 and 13.
                    if (MAIN_FILTER_TIME_GROUP_OPTIONS.contains(option)) {
                        for (Integer timeGroupOption : MAIN_FILTER_TIME_GROUP_OPTIONS) {
                            if (!timeGroupOption.equals(option)) {
                                setMainFilterItemChecked(timeGroupOption, false);
                            }
                        }
                    }
                    // If the click unchecked the last option, "all" is checked again and an empty
                    // list goes to the controller, the same result as clicking "all" itself.
                    if (mMainFilterListView.getCheckedItemCount() == 0) {
                        mMainFilterListView.setItemChecked(MAIN_FILTER_ALL_POSITION, true);
                        mRecordingsController.onMainFilterSelectionChanged(Collections.<Integer>emptyList());
                    } else {
                        List<Integer> mainFilterOptions = new ArrayList<Integer>();
                        SparseBooleanArray checkedPositions = mMainFilterListView.getCheckedItemPositions();
                        // "all" is unchecked before the options are collected, so a specific
                        // selection never shows "all" as well.
                        mMainFilterListView.setItemChecked(MAIN_FILTER_ALL_POSITION, false);
                        for (int i = 0; i < checkedPositions.size(); i++) {
                            if (i != MAIN_FILTER_ALL_POSITION && checkedPositions.valueAt(i) && i < mMainFilterAdapter.getCount()) {
                                mainFilterOptions.add(mMainFilterAdapter.getItem(checkedPositions.keyAt(i)));
                            }
                        }
                        mRecordingsController.onMainFilterSelectionChanged(mainFilterOptions);
                    }
                }
            }
        });
        // Forces the first updateFilters call, made from updateState at the end of this method, to
        // load the main filter options.
        mMainFilterChanged = true;

        mGenreListView = (ListView) root.findViewById(R.id.genre_list);
        // The map's insertion order decides the row order. Its keys are reported back as genres,
        // and the "all" row is found by the GENRE_ALL key.
        final LinkedHashMap<String, String> genreMap = Genres.getTranslatedGenresForEpg(getActivity());
        mGenreAdapter = new HashMapAdapter<String, String>(getActivity(), R.layout.epg_vertical_filter_item, genreMap);
        mGenreListView.setAdapter(mGenreAdapter);
        mGenreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                final int allPosition = mGenreAdapter.getItemPosition(GENRE_ALL);
                final SparseBooleanArray checked = mGenreListView.getCheckedItemPositions();
                // Clearing happens when "all" was clicked, or when every row except one is
                // checked. For example, with 6 rows including "all", 5 checked rows means all real
                // genres are on, which is treated as no filter.
                if (allPosition == position || mGenreListView.getCheckedItemCount() == mGenreAdapter.getCount() - 1) {
                    // The list has already toggled the clicked row. Posting defers the follow-up
                    // changes to the check state until the current click handling has returned.
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            clearGenreSelection();
                        }
                    });
                } else {
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            // "all" is checked only when nothing else remains checked. The loop
                            // then collects the keys of the checked rows, skipping the "all"
                            // index.
                            mGenreListView.setItemChecked(allPosition, mGenreListView.getCheckedItemCount() == 0);
                            List<String> selectedGenres = new ArrayList<String>();
                            for (int i = 0, n = checked.size(); i < n; i++) {
                                if (i != allPosition && checked.valueAt(i)) {
                                    selectedGenres.add(mGenreAdapter.getItemKey(checked.keyAt(i)));
                                }
                            }
                            mRecordingsController.onGenreSelectionChanged(selectedGenres);
                        }
                    });
                }
            }
        });
        // Starts with only "all" checked. The height is fixed from the adapter count because the
        // genre map does not change after this point.
        setGenreAll(true);
        adjustListViewHeight(mGenreListView);

        mSortingRadioGroup = (RadioGroup) root.findViewById(R.id.sorting_radio_group);
        mSortByAvailability = mSortingRadioGroup.findViewById(R.id.sort_availability);
        // Called before the listener is attached, so checking the controller's current order here
        // is not reported back as a user change. It does nothing if the controller is not set yet.
        updateSortingOrder();
        mSortingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Radio ids map to the order codes 7, 8 and 9. updateSortingOrder maps them back
                // the same way, and any other id is ignored.
                switch (checkedId) {
                    case R.id.sort_alphabetically:
                        mRecordingsController.onSortingOrderChanged(7);
                        break;
                    case R.id.sort_chronologically:
                        mRecordingsController.onSortingOrderChanged(8);
                        break;
                    case R.id.sort_availability:
                        mRecordingsController.onSortingOrderChanged(9);
                        break;
                }
            }
        });

        // Applies controller state only if setRecordingsController has already run. Otherwise the
        // caller must call updateState after setting the controller.
        updateState();
    }

    /**
     * Only stores the reference and does not refresh the views. Call updateState afterwards if the
     * view already exists.
     */
    public void setRecordingsController(RecordingsController recordingsController) {
        mRecordingsController = recordingsController;
    }

    /**
     * The state has changed.
     */
    public void updateState() {
        // Returns without effect before onViewCreated or without a controller. Both the helpers
        // and the listeners rely on these being present.
        if (mRecordingsController == null || getView() == null) {
            return;
        }
        updateButtons();
        updateFilters();
        updateSortingOrder();
    }

    private void updateButtons() {
        // All flags start hidden, except the actions title. Each case below turns on the buttons
        // for one recording type, split by edit state (state 1) versus browsing.
        int state = mRecordingsController.getState();

        boolean showActionsTitle = true;
        boolean showCancelTimeBasedRecordingButton = false;
        boolean showEditTimeBasedRecordingButton = false;
        boolean showDeleteAllRecordingsButton = false;
        boolean showDeleteRecordingsButton = false;
        boolean showDeleteAllEpisodesButton = false;
        boolean showDeleteRecordingsEpisodesButton = false;
        boolean showCancelAllRecordingsButton = false;
        boolean showCancelRecordingsButton = false;
        boolean showCancelSeriesRecordingButton = false;

        boolean isInEditState = state == 1;
        switch (mRecordingsController.getRecordingType()) {
            case 0:
                if (!isInEditState) {
                    showDeleteAllRecordingsButton = true;
                    showDeleteRecordingsButton = true;
                } else {
                    showCancelAllRecordingsButton = true;
                    showCancelRecordingsButton = true;
                }
                break;
            case 2:
                if (!isInEditState) {
                    showDeleteAllEpisodesButton = true;
                    showDeleteRecordingsEpisodesButton = true;
                } else {
                    showCancelSeriesRecordingButton = true;
                }
                break;
            case 3:
                if (!isInEditState) {
                    showDeleteAllRecordingsButton = true;
                } else {
                    // editing is not offered for child recordings
                    if (!mRecordingsController.isChildRecording()) {
                        showEditTimeBasedRecordingButton = true;
                    }
                    showCancelTimeBasedRecordingButton = true;
                }
                break;
            case 4:
                if (!isInEditState) {
                    showDeleteAllRecordingsButton = true;
                    showDeleteRecordingsButton = true;
                } else {
                    showEditTimeBasedRecordingButton = true;
                    showCancelTimeBasedRecordingButton = true;
                    showCancelRecordingsButton = true;
                }
                break;
            // For an unrecognised recording type every button stays hidden and the actions title
            // is hidden too.
            default:
                showActionsTitle = false;
                break;
        }

        mActionsTitleView.setVisibility(showActionsTitle ? View.VISIBLE : View.GONE);
        // The add button is wired in onViewCreated but this method always hides it, whatever the
        // type or state.
        mAddTimeBasedRecordingButton.setVisibility(View.GONE);
        mEditTimeBasedRecordingButton.setVisibility(showEditTimeBasedRecordingButton ? View.VISIBLE : View.GONE);
        mCancelTimeBasedRecordingButton.setVisibility(showCancelTimeBasedRecordingButton ? View.VISIBLE : View.GONE);
        mDeleteAllRecordingsButton.setVisibility(showDeleteAllRecordingsButton ? View.VISIBLE : View.GONE);
        mDeleteMultipleRecordingsButton.setVisibility(showDeleteRecordingsButton ? View.VISIBLE : View.GONE);
        mDeleteAllEpisodesButton.setVisibility(showDeleteAllEpisodesButton ? View.VISIBLE : View.GONE);
        mDeleteMultipleEpisodesButton.setVisibility(showDeleteRecordingsEpisodesButton ? View.VISIBLE : View.GONE);
        mCancelAllRecordingsButton.setVisibility(showCancelAllRecordingsButton ? View.VISIBLE : View.GONE);
        mCancelMultipleRecordingsButton.setVisibility(showCancelRecordingsButton ? View.VISIBLE : View.GONE);
        mCancelSeriesRecordingButton.setVisibility(showCancelSeriesRecordingButton ? View.VISIBLE : View.GONE);
    }

    /**
     * After switching to another main filter the filter options have to be updated.
     * It is updated on demand.
     */
    public void updateFilters() {
        View root = getView();
        if (mRecordingsController == null || root == null) {
            return;
        }

        // genre filter is only shown when no recording is selected
        boolean isGenre = mRecordingsController.getRecordingId() == null;
        // Runs on every update, unlike the main filter reload below, which runs only when the
        // options are marked stale.
        setGenreFilterVisibility(isGenre);

        if (mMainFilterChanged) {
            // fill main filter options
            mMainFilterAdapter.setFilterOptions(mRecordingsController.getMainFilterOptions());
            // The height must follow setFilterOptions, because it is computed from the adapter
            // count, which now includes the "all" row.
            adjustListViewHeight(mMainFilterListView);
            updateMainFilterSelection();
            View mainFilter = root.findViewById(R.id.main_filter_title);
            // When the controller supplies no options the adapter count is 0, so the list is empty
            // and its title is hidden as well.
            mainFilter.setVisibility(mMainFilterAdapter.isEmpty() ? View.GONE : View.VISIBLE);
            mMainFilterChanged = false;
        }
    }

    private void updateSortingOrder() {
        View root = getView();
        if (mRecordingsController == null || root == null) {
            return;
        }
        // Sorting by availability is offered only outside edit state. The radio button for the
        // current order is checked whether it is visible or not.
        boolean isInEditState = mRecordingsController.getState() == 1;
        mSortByAvailability.setVisibility(isInEditState ? View.GONE : View.VISIBLE);
        // An unknown order code leaves the radio group as it was.
        switch (mRecordingsController.getOrder()) {
            case 7:
                mSortingRadioGroup.check(R.id.sort_alphabetically);
                break;
            case 8:
                mSortingRadioGroup.check(R.id.sort_chronologically);
                break;
            case 9:
                mSortingRadioGroup.check(R.id.sort_availability);
                break;
        }
    }

    private void setGenreAll(boolean checked) {
        // If GENRE_ALL is missing from the genre map, the position passed here is whatever
        // getItemPosition returns for an absent key.
        mGenreListView.setItemChecked(mGenreAdapter.getItemPosition(GENRE_ALL), checked);
    }

    /**
     * Mirrors a selection made elsewhere without calling the controller. Rows whose keys are in
     * selectedGenres are checked, the rest are unchecked, and "all" is checked only when no row
     * matched.
     */
    public void setGenreSelection(Collection<String> selectedGenres) {
        for (int i = 0; i < mGenreAdapter.getCount(); i++) {
            mGenreListView.setItemChecked(i, selectedGenres.contains(mGenreAdapter.getItemKey(i)));
        }
        setGenreAll(mGenreListView.getCheckedItemCount() == 0);
    }

    /**
     * Resets the list to "all" and reports an empty genre list. The controller treats this the
     * same as no genre filter, which is also the state onViewCreated starts with.
     */
    public void clearGenreSelection() {
        mGenreListView.clearChoices();
        setGenreAll(true);
        mRecordingsController.onGenreSelectionChanged(Collections.<String>emptyList());
    }

    private void setGenreFilterVisibility(boolean isGenre) {
        int visibility = isGenre ? View.VISIBLE : View.GONE;
        mGenreListView.setVisibility(visibility);
        View root = getView();
        // Relies on getView being non-null, which updateFilters checks before calling this.
        root.findViewById(R.id.genre_title).setVisibility(visibility);
    }

    /**
     * Only marks the options stale. The list is reloaded on the next updateFilters or updateState
     * call.
     */
    public void onMainFilterChanged() {
        mMainFilterChanged = true;
    }

    private void setMainFilterItemAllChecked(boolean checked) {
        // With no options the adapter count is 0, so row 0 does not exist and is not touched.
        if (!mMainFilterAdapter.isEmpty()) {
            mMainFilterListView.setItemChecked(MAIN_FILTER_ALL_POSITION, checked);
        }
    }

    private void setMainFilterItemChecked(Integer option, boolean checked) {
        // Options the adapter does not contain give -1 and are ignored, so stale selections from
        // the controller are dropped quietly.
        int position = mMainFilterAdapter.getItemPosition(option);
        if (position >= 0) {
            mMainFilterListView.setItemChecked(position, checked);
        }
    }

    private void clearMainFilterSelection() {
        // Unlike clearMainFilterSelection, this does not report to the controller. It only copies
        // the controller's selection into the list, and an empty selection maps to the "all" row.
        mMainFilterListView.clearChoices();
        setMainFilterItemAllChecked(true);
        mRecordingsController.onMainFilterSelectionChanged(Collections.<Integer>emptyList());
    }

    /**
     * Move the programmatically caused selection of the main filter items to the UI.
     */
    private void updateMainFilterSelection() {
        Collection<Integer> selected = mRecordingsController.getMainFilterSelectedOptions();
        mMainFilterListView.clearChoices();
        if (selected.isEmpty()) {
            setMainFilterItemAllChecked(true);
        } else {
            for (Integer option : selected) {
                setMainFilterItemChecked(option, true);
            }
        }
    }

    /**
     * Sizes the list so that all of its items fit without scrolling.
     */
    private void adjustListViewHeight(ListView listView) {
        // Total height is the option height times the row count, plus a divider between each pair
        // of rows. For example, 4 rows of 48 px with 1 px dividers give 48*4 + 3*1 = 195 px, and 0
        // rows give 0.
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        int optionHeight = getResources().getDimensionPixelSize(R.dimen.sidebar_button_height);
        int dividerHeight = listView.getDividerHeight();
        int count = listView.getAdapter().getCount();
        int newHeight = optionHeight * count + Math.max(0, count - 1) * dividerHeight;
        layoutParams.height = newHeight;
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Adds the synthetic "all" row at position 0 in front of the controller's options, so list
     * position p shows option p-1. For example, options [10, 11, 13] give 4 rows, and row 2 shows
     * 11.
     */
    private static class MainFilterAdapter extends BaseAdapter {

        private final List<Integer> mFilterOptions;
        private final LayoutInflater mInflater;

        public MainFilterAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mFilterOptions = new ArrayList<Integer>();
        }

        /**
         * The options are copied into this adapter's own list, so later changes to the caller's
         * collection are not seen until this is called again.
         */
        public void setFilterOptions(Collection<Integer> filterOptions) {
            mFilterOptions.clear();
            mFilterOptions.addAll(filterOptions);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Returns 0 rather than 1 for no options, so an empty option set shows no "all" row
            // either. updateFilters and setMainFilterItemAllChecked rely on this.
            return mFilterOptions.size() > 0 ? mFilterOptions.size() + 1 : 0;
        }

        @Override
        public Integer getItem(int position) {
            // Returns MAIN_FILTER_ALL_POSITION itself, which getMainFilterLabel maps to the "all"
            // label.
            if (position == MAIN_FILTER_ALL_POSITION) {
                return MAIN_FILTER_ALL_POSITION;
            }
            return mFilterOptions.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reverse of getItem. For example, with [10, 11, 13], option 13 is at list index 2 and row
         * 3, and an absent option stays -1.
         */
        public int getItemPosition(Integer item) {
            int position = mFilterOptions.indexOf(item);
            return position >= 0 ? position + 1 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView textView = (CheckedTextView) (convertView != null ? convertView :
                    mInflater.inflate(R.layout.epg_vertical_filter_item, parent, false));
            // Every option shown must be one that getMainFilterLabel knows, otherwise drawing the
            // row throws.
            textView.setText(getMainFilterLabel(getItem(position)));
            return textView;
        }
    }

    /**
     * Maps a main filter option to its label resource. Unlisted values throw
     * IllegalArgumentException, so the controller may only offer the options listed here.
     */
    private static int getMainFilterLabel(int option) {
        switch (option) {
            case MAIN_FILTER_ALL_POSITION:
                return R.string.recordings_filter_all;
            case 10:
                return R.string.recordings_filter_last_month;
            case 11:
                return R.string.recordings_filter_last_year;
            case 12:
                return R.string.recordings_filter_older;
            case 13:
                return R.string.recordings_filter_mine;
            case 14:
                return R.string.recordings_filter_watched;
            default:
                throw new IllegalArgumentException("Unknown main filter option: " + option);
        }
    }
}
