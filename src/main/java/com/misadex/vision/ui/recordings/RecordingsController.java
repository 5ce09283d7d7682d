package com.misadex.vision.ui.recordings;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.json.Genres;
import com.misadex.vision.traxis.requests.ChildRecordingsRequest;
import com.misadex.vision.traxis.requests.CreateTimeBasedRecordingRequest;
import com.misadex.vision.traxis.requests.DeleteMultipleRecordingsRequest;
import com.misadex.vision.traxis.requests.DeleteRecordingRequest;
import com.misadex.vision.traxis.requests.EventRequest;
import com.misadex.vision.traxis.requests.PrivateRecordingRequest;
import com.misadex.vision.traxis.requests.RecordingsRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.FastSearchIndexer;
import com.misadex.vision.ui.common.HashMapAdapter;
import com.misadex.vision.ui.common.QLVDialogFragment;
import com.misadex.vision.ui.common.SectionedAdapter;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.player.PvrPlayerActivity;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.util.TextUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controls the user interface of the RecordingsActivity.
 */
public class RecordingsController implements QLVDialogFragment.ResultDelegate {

    private static final String TAG = "RecordingsActivity";

    private static final int DRAWER_GRAVITY = Gravity.RIGHT;
    private static final String GENRE_ALL = "all";

    private final QLVActivity mActivity;
    private final QuotaChecker mQuotaChecker;

    private final RecordingsListFragment mRecordingsListFragment;
    private final DrawerLayout mDrawerLayout;
    private final RecordingsSidebarFragment mSidebarFragment;

    private HashMapAdapter<String, String> mHorizontalFilterAdapter;
    private HListView mHorizontalFilterList;

    private MainFilterType mMainFilterType;

    private List<Integer> mMainFilterOptions;
    private Set<Integer> mMainFilterSelectedOptions;
    private Collection<String> mSelectedGenres;
    private String mRecordingId;

    private final Map<String, String> mGenreMap;

    private OnLoadRecordingsListener mOnLoadRecordingsListener;

    private int mSeriesRequestCounter;

    private boolean mDeleteAll;

    private int mRecordingType;

    private boolean mDeleteMode;

    private boolean mSeriesMode;
    /**
     * Contains information about the currently loaded recording
     */
    private Recording mRecording;

    /**
     * Flag to indicate if currently loaded recording contains child recordings
     */
    private boolean hasChildRecordings;

    /**
     * The content id of the currently loaded recording
     */
    private String mContentId;

    private int mSortingOrder;

    private int mRecordingState;

    public RecordingsController(QLVActivity activity, DrawerLayout drawerLayout,
                                RecordingsListFragment recordingsListFragment,
                                RecordingsSidebarFragment sidebarFragment) {
        this.mRecordingType = 0;
        this.mSeriesRequestCounter = 0;
        this.mMainFilterType = MainFilterType.EMPTY;
        this.mRecording = null;
        hasChildRecordings = false;
        mActivity = activity;
        mQuotaChecker = new QuotaChecker(mActivity);
        mSelectedGenres = new ArrayList<>();
        mGenreMap = Genres.getTranslatedGenresForEpg(mActivity);

        mMainFilterOptions = new ArrayList<>();
        mMainFilterSelectedOptions = new HashSet<>();
        mRecordingsListFragment = recordingsListFragment;
        mRecordingsListFragment.setRecordingsController(this);
        mRecordingsListFragment.setWatchBtnVisibility(View.GONE);
        mRecordingsListFragment.setHeaderVisibility(View.GONE);
        mSeriesMode = false;
        mSidebarFragment = sidebarFragment;
        mSidebarFragment.setRecordingsController(this);
        mDrawerLayout = drawerLayout;
        setupHorizontalFilterList();

        // Normal-size devices get a transparent scrim, so the pushed content is not dimmed.
        if (AuthManager.getDevice().isNormal()) {
            // Disable the background overlay
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        }

        mDrawerLayout.setDrawerListener(new QLVActivity.OptionMenuDrawerListener(mActivity) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Moves the main content left by the visible drawer width, so the right-hand
                // drawer pushes the content instead of covering it. For example, a 0.5 offset on a
                // 400 px drawer shifts it by -200 px.
                final float drawerWidth = mSidebarFragment.getView().getWidth();
                final float moveX = slideOffset * drawerWidth;
                mDrawerLayout.getChildAt(0).setTranslationX(-moveX);
            }
        });
    }

    /**
     * @return the recordings state of recordings list fragment
     */
    public int getState() {
        return mRecordingState;
    }

    /**
     * Set recordings state of recordings list fragment
     *
     * @param recordingsState the recording state (planned or recorded)
     */
    public void setState(int recordingsState) {
        mRecordingState = recordingsState;
    }

    /**
     * @return the order of sorting of the recordings list
     */
    public int getOrder() {
        return mSortingOrder;
    }

    /**
     * Set order of sorting of the recordings list
     *
     * @param orderKeyId the sorting order key
     */
    public void setOrder(int orderKeyId) {
        mSortingOrder = orderKeyId;
    }
    
    /**
     * @return Current displayed {@link ch.brironex.tv.data.traxis.model.Recording} type
     */
    public int getRecordingType() {
        return mRecordingType;
    }

    /**
     * @return the id of the recording
     */
    public String getRecordingId() {
        return mRecordingId;
    }

    /**
     * Set the id of the recording
     */
    public void setRecordingId(String recordingId) {
        mRecordingId = recordingId;
    }

    /**
     * Checks if current loaded recording is a child recording
     * @return true if recording is a child recording, false otherwise
     */
    public boolean isChildRecording() {
        // Reports false when no folder has been loaded.
        return mRecording != null ? mRecording.isChildRecording : false;
    }

    public List<Integer> getMainFilterOptions() {
        return mMainFilterOptions;
    }

    public Set<Integer> getMainFilterSelectedOptions() {
        return mMainFilterSelectedOptions;
    }

    public void setMainFilterSelectedOptions(Collection<Integer> mainFilterSelectedOptions) {
        // Fills the existing set instead of replacing it, so references returned by
        // getMainFilterSelectedOptions stay current.
        mMainFilterSelectedOptions.clear();
        mMainFilterSelectedOptions.addAll(mainFilterSelectedOptions);
    }

    /**
     * Request recordings and update view
     */
    public void loadContent() {
        // Cancels every pending request under the activity's Volley tag, so a response to an older
        // filter or order cannot replace the list being loaded now.
        Traxis.cancelAll(mActivity.getVolleyTag());

        // Clears the old list while the new request is pending.
        mRecordingsListFragment.setListAdapter(null);

        if (AuthManager.getDevice().isLarge()) {
            mRecordingsListFragment.hideMediaDetailMenuFragment();
        }


        if (mDrawerLayout != null) {
            // Enable drawer menu option
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // Recreate options menu to update drawer lock selection
            mActivity.invalidateOptionsMenu();
        }

        if (!Strings.isNullOrEmpty(mRecordingId)) {
            loadRecording();
        } else {
            loadCategory();
        }

        // Hide delete all confirmation dialog
        mRecordingsListFragment.setDeleteVerificationPopupVisibility(false);

    }

    private void updateMainFilterOptions() {
        final MainFilterType type;
        // Only state 1 counts as planned; any other value is treated as recorded here. A non-empty
        // mRecordingId means a folder is open. For example, state 2 with a folder open gives
        // RECORDED_FOLDER, which offers 10, 11, 12 and 14.
        if (mRecordingState != 1) {
            if (mRecordingId == null) {
                type = MainFilterType.RECORDED;
            } else {
                type = MainFilterType.RECORDED_FOLDER;
            }
        } else {
            if (mRecordingId == null) {
                type = MainFilterType.PLANNED;
            } else {
                type = MainFilterType.EMPTY;
            }
        }

        // Options are rebuilt only when the type changes, so selections survive reloads within the
        // same view.
        if (mMainFilterType != type) {
            mMainFilterOptions.clear();

            switch (type) {
                case EMPTY:
                    // nothing to add
                    break;
                case RECORDED:
                    Collections.addAll(mMainFilterOptions, 13, 10, 11, 12, 14);
                    break;
                case RECORDED_FOLDER:
                    Collections.addAll(mMainFilterOptions, 10, 11, 12, 14);
                    break;
                case PLANNED:
                    Collections.addAll(mMainFilterOptions, 13);
                    break;
                default:
                    throw new IllegalStateException("Incorrect main filter type: " + type);
            }

            mMainFilterType = type;
            Log.d(TAG, "Main filter type: " + mMainFilterType);

            // Keep only appropriate main filter selections
            mMainFilterSelectedOptions.retainAll(mMainFilterOptions);

            // notify main filter changed
            mSidebarFragment.onMainFilterChanged();
        }
    }

    /**
     * Sets up and initialize as {@link EventsAdapter} the list fragment.
     * @param events the list of {@link ch.brironex.tv.data.traxis.model.Media} provided by {@link ch.brironex.tv.data.traxis.model.Recording}
     */
    private void setEventsAdapter(List<Media> events) {
        EventsAdapter adapter;
        // Order 7 is the name order. The list is sorted locally with the user's collator, and the
        // sort keys become the fast-search titles.
        if(mSortingOrder == 7) {
            // setup fast search
            final List<String> titles = new ArrayList<>(events.size());

            // sort events using the collator for the user
            final List<Pair<String, Media>> sortedEvents = new ArrayList<>(events.size());

            final Collator collator = TextUtils.getDefaultCollator();

            // prepare sorting
            for (Media event : events) {
                sortedEvents.add(new Pair<>(RecordingsTextUtils.formatEventForSorting(event), event));
            }

            Collections.sort(sortedEvents, new Comparator<Pair<String, Media>>() {
                @Override
                public int compare(Pair<String, Media> lhs, Pair<String, Media> rhs) {
                    return collator.compare(lhs.first, rhs.first);
                }
            });

            // Reorders the caller's list in place; titles.get(i) stays the key of events.get(i),
            // which the indexer relies on. Collections.sort is stable, so equal keys keep their
            // server order.
            events.clear();

            // store titles and sorted events
            for (Pair<String, Media> element : sortedEvents) {
                titles.add(element.first);
                events.add(element.second);
            }

            adapter = new EventsAdapter(mActivity, events);
            final FastSearchIndexer indexer = new FastSearchIndexer(titles);
            adapter.setIndexer(indexer);
        } else {
            adapter = new EventsAdapter(mActivity, events);
        }

        mRecordingsListFragment.setListAdapter(adapter);

        if(AuthManager.getDevice().isLarge()) {
            // With name order (7), position 1 is selected instead of 0; that is the only case in
            // which an indexer is attached.
            mRecordingsListFragment.setSelection(mSortingOrder == 7 ? 1 : 0);
        }
    }

    /**
     * Sets up and initializes as {@link RecordingsAdapter} the list fragment
     * @param recordings the list of {@link ch.brironex.tv.data.traxis.model.Recording} provided by the request response
     */
    private void setRecordingsAdapter(List<Recording> recordings) {
        final RecordingsAdapter recordingsAdapter;

        // only show fast search option if the recordings are sorted by name
        if (mSortingOrder == 7) {
            // setup fast search
            final List<String> titles = new ArrayList<>(recordings.size());

            // sort events using the collator for the user
            final List<Pair<String, Recording>> sortedRecordings = new ArrayList<>(recordings.size());

            final Collator collator = TextUtils.getDefaultCollator();

            // prepare sorting
            for (Recording recording : recordings) {
                sortedRecordings.add(new Pair<>(RecordingsTextUtils.formatRecordingForSorting(recording, mActivity), recording));
            }

            Collections.sort(sortedRecordings, new Comparator<Pair<String, Recording>>() {
                @Override
                public int compare(Pair<String, Recording> lhs, Pair<String, Recording> rhs) {
                    return collator.compare(lhs.first, rhs.first);
                }
            });

            // Same in-place reordering as in setEventsAdapter; titles and recordings stay
            // index-aligned for the FastSearchIndexer.
            recordings.clear();

            // store titles and sorted recordings
            for (Pair<String, Recording> element : sortedRecordings) {
                titles.add(element.first);
                recordings.add(element.second);
            }

            recordingsAdapter = new RecordingsAdapter(mActivity, recordings, mRecordingState == 1);
            final FastSearchIndexer indexer = new FastSearchIndexer(titles);
            recordingsAdapter.setIndexer(indexer);
        } else {
            recordingsAdapter = new RecordingsAdapter(mActivity, recordings, mRecordingState == 1);
        }

        mRecordingsListFragment.setListAdapter(recordingsAdapter);

        // Initial selection on large devices is made only inside series (2) or time-based (3)
        // folders, not in the top-level category list.
        if (mRecording != null && AuthManager.getDevice().isLarge()) {
            if(mRecording.type == 2 || mRecording.type == 3) {
                mRecordingsListFragment.setSelection(mSortingOrder == 7 ? 1 : 0);
            }
        }
    }

    /**
     * Request the recordings from the current selected order key.
     */
    private void loadCategory() {
        final AuthContext<Profile> context = AuthManager.getInstance().getProfileContext();
        final RecordingsRequest.Builder builder = new RecordingsRequest.Builder(context);

        updateMainFilterOptions();

        // Set recording state (planned or recorded)
        switch (mRecordingState) {
            case 1:
                ActionBarUtil.setTitle(mActivity, mActivity.getString(R.string.recordings_state_planned));
                builder.planned();
                break;
            case 2:
                ActionBarUtil.setTitle(mActivity, mActivity.getString(R.string.recordings_state_recorded));
                builder.recorded();
                break;
            default:
                throw new IllegalStateException("No valid recording state given: " + String.valueOf(mRecordingState));
        }

        // adjust sort order if on planned view and oldest on top selected
        if (mRecordingState == 1 && mSortingOrder == 9) {
            setOrder(8);
        }

        // get the recordings in the correct sorting order
        switch (mSortingOrder) {
            case 8:
                builder.sortByTime();
                mRecordingsListFragment.setScrollVisibility(false);
                break;
            case 9:
                builder.sortByAvailability();
                mRecordingsListFragment.setScrollVisibility(false);
                break;
            default:
                builder.sortByName();
                mRecordingsListFragment.setScrollVisibility(true);
        }

        // Option keys: 10 is last month, 11 last year, 12 older than one year, 13 mine only, 14
        // watched only. Any other value throws, so callers must only store keys taken from
        // mMainFilterOptions.
        for (int option : mMainFilterSelectedOptions) {
            switch (option) {
                case 10:
                    builder.lastMonth();
                    break;
                case 11:
                    builder.lastYear();
                    break;
                case 12:
                    builder.olderThanOneYear();
                    break;
                case 13:
                    builder.mineOnly();
                    break;
                case 14:
                    builder.watchedOnly();
                    break;
                default:
                    throw new IllegalArgumentException("Invalid recordings filter option given: " + option);
            }
        }

        // Update sidebar fragment state
        mSidebarFragment.updateState();

        // Set given genres into request
        builder.genres(mSelectedGenres);

        builder.listener(new Response.Listener<List<Recording>>() {
            @Override
            public void onResponse(List<Recording> recordings) {
                setRecordingsAdapter(recordings);
            }
        });

        // add the error listener
        builder.errorListener(new ErrorListener(mActivity));

        Traxis.add(builder.build(), mActivity.getVolleyTag());

        // Fires right after the request is queued, not when the response arrives, and only for
        // category loads, never for folder loads.
        if(mOnLoadRecordingsListener != null) {
            mOnLoadRecordingsListener.onLoadRecordings();
        }
    }

    /**
     * Opens the dialog for creating a new time-based recording.
     */
    public void onCreateTimeBasedRecording() {
        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        final TimeBasedRecordingDialogFragment fragment = new TimeBasedRecordingDialogFragment();
        fragment.setResultDelegate(this);
        fragment.show(mActivity.getFragmentManager(), "time_based_recording_dialog");
    }

    /**
     * Start the player to play the time-based created recording or nPVR recording.
     *
     * @see ch.brironex.tv.data.traxis.model.Recording Recording
     */
    public void onPlayRecording() {
        if(!Strings.isNullOrEmpty(mRecordingId) && !Strings.isNullOrEmpty(mContentId)) {
            if(mRecording.type == 3) {
                mActivity.startActivity(PvrPlayerActivity.createIntent(mRecording, 0L, 1));
            } else {
                mActivity.startActivity(PvrPlayerActivity.createIntent(mRecordingId, mContentId));
            }
        }
    }

    /**
     * Action performed when a user selects an item in the {@link ListView} of {@link ch.brironex.tv.data.traxis.model.Recording}.
     * Depending on the type of element selected, the UI performs different actions.
     *
     * @param parent The ListView where the click happened.
     * @param view The view within the ListView that was clicked (this will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    public void onRecordingsListItemClick(ListView parent, View view, int position, long id) {
        // handle click events only when we are not in selection mode
        if(mRecordingsListFragment.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            final Object item = parent.getAdapter().getItem(position);
            if(item instanceof Recording) {
                final Recording recording = (Recording)item;
                switch (recording.type) {
                    case 1:
                        // Single recordings without EPG data ignore the tap.
                        if (recording.hasEPG()) {
                            if (AuthManager.getDevice().isLarge()) {
                                updateMediaDetailMenu(recording.eventId, recording, mRecording);
                            } else {
                                mActivity.startActivity(MediaDetailActivity.createIntent(recording.eventId, 1));
                            }
                        }
                        break;
                    // Folder types open a nested RecordingsActivity for this recording. The state,
                    // order and filter selection are passed on, so the folder is shown under the
                    // same settings.
                    case 2:
                    case 3:
                    case 4:
                        mSeriesMode = true;
                        mActivity.startActivity(RecordingsActivity.createIntent(recording.id, mRecordingState, mSortingOrder, new ArrayList<Integer>(mMainFilterSelectedOptions), mSeriesMode));
                        break;
                    default:
                        throw new IllegalStateException("Unknown Recording Type: " + String.valueOf(recording.type));
                }
            } else if(item instanceof Media) {
                final Media event = (Media)item;
                if (event.hasEPG()) {
                    if (AuthManager.getDevice().isLarge()) {
                        updateMediaDetailMenu(event.id, mRecording, null);
                    } else {
                        // Media rows come only from a folder response, which sets mRecording
                        // before building the adapter, so mRecording is non-null here.
                        mActivity.startActivity(MediaDetailActivity.createIntent(event, 1, mRecording.id));
                    }
                }
            }
       }
    }

    private void updateMediaDetailMenu(String eventId, final Recording recording, final Recording parentRecording) {
        // Uses its own tag, separate from the Volley tag, so quick successive selections cancel
        // only older detail requests and leave list requests alone.
        Traxis.cancelAll("RecordingsActivity@event");
        Traxis.add(new EventRequest(eventId, AuthManager.getInstance().getProfileContext(), new Response.Listener<Media>() {
            @Override
            public void onResponse(Media response) {
                mRecordingsListFragment.updateMediaDetailMenuFragment(response, recording, parentRecording);
            }
        }, null), "RecordingsActivity@event");
    }

    /**
     * Callback method invoked by the {@link com.misadex.vision.ui.recordings.RecordingsSidebarFragment}
     * or the horizontal filter bar when the genre selection changes; reloads the recordings.
     *
     * @param selection the new array of genres for the filter holder
     */
    public void onGenreSelectionChanged(Collection<String> selection) {
        // Keeps the given collection itself and sends it with every later request.
        mSelectedGenres = selection;

        // calculates items to add and to remove
        final Collection<String> toRemove = new ArrayList<>(mHorizontalFilterAdapter.getItemKeys());
        final Collection<String> toAdd = new ArrayList<>(selection);

        toRemove.removeAll(selection);
        toAdd.removeAll(mHorizontalFilterAdapter.getItemKeys());

        // don't add genre item "all"
        toAdd.remove(GENRE_ALL);
        for (String genre : toAdd) {
            mHorizontalFilterAdapter.add(genre, mGenreMap.get(genre));
        }

        for (String genre : toRemove) {
            mHorizontalFilterAdapter.remove(genre);
        }

        loadContent();
    }

    /**
     * Reload fragment when sorting order changes.
     *
     * @param sortingOrder the new sorting order key
     */
    public void onSortingOrderChanged(final int sortingOrder) {
        // Choosing the current order again does not reload.
        if (mSortingOrder != sortingOrder) {
            mSortingOrder = sortingOrder;
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
            loadContent();
        }
    }

    public boolean isDeleteMode() {
        return mDeleteMode;
    }

    /**
     * Starts delete mode.
     */
    public void onDeleteRecordings() {
        mDeleteMode = true;
        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        // lock drawer menu
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // set choice mode
        mRecordingsListFragment.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Delete mode starts with a title showing 0 selected items.
        ActionBarUtil.setTitle(mActivity, mActivity.getString(
                R.string.action_delete_multiple_recordings_title, 0));
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Exits the selection mode for multiple delete
     */
    public void onExitDeleteRecordings() {
        // The drawer lock set by onDeleteRecordings is left in place; the next loadContent unlocks
        // it.
        mDeleteMode = false;
        // close drawer menu
        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        // disable selection mode
        mRecordingsListFragment.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        switch (mRecordingState) {
            case 1:
                ActionBarUtil.setTitle(mActivity, mActivity.getString(R.string.recordings_state_planned));
                break;
            case 2:
                ActionBarUtil.setTitle(mActivity, mActivity.getString(R.string.recordings_state_recorded));
                break;
            default:
                break;
        }

        mActivity.invalidateOptionsMenu();
    }

    /**
     * Loads a time-based recording, recurring time-based recording or a TV series by requesting a {@link ChildRecordingsRequest}.
     */
    private void loadRecording() {
        final AuthContext<Profile> context = AuthManager.getInstance().getProfileContext();
        final ChildRecordingsRequest.Builder builder = new ChildRecordingsRequest.Builder(mRecordingId, context);
        updateMainFilterOptions();
        mSidebarFragment.updateFilters();

        // Set recording state (planned or recorded)
        switch (mRecordingState) {
            case 1:
                builder.planned();
                break;
            case 2:
                builder.recorded();
                break;
            default:
                throw new IllegalStateException("No valid recording state given: " + String.valueOf(mRecordingState));
        }

        // set other main filter options
        for (int option : mMainFilterSelectedOptions) {
            switch (option) {
                // Option 13 is accepted but has no effect on child recording requests.
                case 13:
                    // ignore
                    break;
                case 10:
                    builder.lastMonth();
                    break;
                case 11:
                    builder.lastYear();
                    break;
                case 12:
                    builder.olderThanOneYear();
                    break;
                case 14:
                    builder.watchedOnly();
                    break;
                default:
                    throw new IllegalArgumentException("Invalid recordings filter option given: " + option);
            }
        }

        builder.listener(new Response.Listener<Recording>() {
            @Override
            public void onResponse(Recording recording) {
                Log.d(TAG, "Load recordings detail");
                mRecording = recording;

                if(recording.type == 3) {
                    mRecordingsListFragment.setListAdapter(new EventsAdapter(mActivity, recording.events));
                    if(AuthManager.getDevice().isLarge()) {
                        mRecordingsListFragment.setSelection(0);
                    }

                    // With order 7, this sorts recording.events in place, so events.get(0) used
                    // below for the detail menu is the first row as displayed.
                    setEventsAdapter(recording.events);
                } else {
                    setRecordingsAdapter(recording.childRecordings);
                }

                // Each updateMediaDetailMenu call cancels the pending one under the "@event" tag.
                // When both blocks run, only the event request can still deliver a response.
                if (AuthManager.getDevice().isLarge()) {
                    if (recording.childRecordings.size() > 0 && recording.childRecordings.get(0).hasEPG()) {
                        final Recording firstRecording = recording.childRecordings.get(0);
                        updateMediaDetailMenu(firstRecording.eventId, firstRecording, mRecording);
                    }

                    if (recording.events.size() > 0) {
                        updateMediaDetailMenu(recording.events.get(0).id, recording, mRecording);
                    } else {
                        mRecordingsListFragment.hideMediaDetailMenuFragment();
                    }
                }

                // Playback needs both mRecordingId and mContentId, so onPlayRecording does nothing
                // until this response has arrived.
                mContentId = recording.contentId;
                mRecordingType = recording.type;
                updateRecordingsListHeader();
                mSidebarFragment.updateState();
            }
        });

        builder.errorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A folder that cannot be loaded closes the screen instead of leaving an empty
                // list.
                if(mActivity != null) {
                    mActivity.onBackPressed();
                }
            }
        });

        Traxis.add(builder.build(), mActivity.getVolleyTag());
    }

    /**
     * Updates the recordings list header fragment by the current recording/series displayed
     */
    public void updateRecordingsListHeader() {
        if(mRecording != null) {
            String title = null;
            String meta = null;
            int visibility = View.GONE;

            // Only types 2, 3 and 4 show the header. Other types pass null texts and GONE.
            switch (mRecording.type) {
                case 2:
                    title = RecordingsTextUtils.formatSeriesRecording(mRecording, mActivity);
                    meta = RecordingsTextUtils.formatNumberOfEpisodes(mRecording,
                            mRecordingState == 1, mActivity);
                    visibility = View.VISIBLE;
                    break;
                case 3:
                    title = RecordingsTextUtils.formatTimeBasedRecording(mRecording, mActivity);
                    meta = RecordingsTextUtils.formatStartAndEndTime(mRecording.startTime, mRecording.endTime);
                    visibility = View.VISIBLE;
                    break;
                case 4:
                    title = RecordingsTextUtils.formatRecurringTimeBasedRecording(mRecording, mActivity);
                    meta = RecordingsTextUtils.formatNumberOfRecordings(mRecording,
                            mRecordingState == 1, mActivity);
                    visibility = View.VISIBLE;
                    break;
            }

            mRecordingsListFragment.setTitleText(title);
            meta = RecordingsTextUtils.wrapProfileName(meta, mRecording, mActivity);
            mRecordingsListFragment.setMetaText(meta);
            mRecordingsListFragment.setHeaderVisibility(visibility);

            // Set watch button visibility depending on current profile and boolean isBlocked of the recording
            final int watchBtnVisibility = !(Strings.isNullOrEmpty(mRecording.contentId) || (mRecording.channel.isBlocked
                    && AuthManager.getInstance().getProfileContext().userInfo.isChildProfile)) ? View.VISIBLE : View.GONE;

            mRecordingsListFragment.setWatchBtnVisibility(watchBtnVisibility);
            mRecordingsListFragment.updateHeader();
        }
    }

    /**
     * Delete the old time-based recording,  after the deletion make a new request to show the changes.
     */
    public void deleteOldTimeBasedRecording() {
        Traxis.add(new DeleteRecordingRequest(mRecordingId, AuthManager.getInstance().getProfileContext(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                loadContent();
            }
        }, new Response.ErrorListener() {
            // The list is reloaded even when the old recording could not be deleted.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Request error, failed to delete recordings");
                loadContent();
            }
        }));
    }

    public void handleNewTimeBasedRecording(Recording recording, boolean isEditDialog) {
        if (isEditDialog) {
            // deleteOldTimeBasedRecording builds its request from mRecordingId at call time, so it
            // must run before mRecordingId is switched to the new id below. Its reload callbacks
            // run later and load the new recording. Swapping these two lines would delete the
            // recording that was just created.
            if (!mRecordingId.equals(recording.id)) {
                deleteOldTimeBasedRecording();
                // The created/sent recording should be the next mRecordingId
                mRecordingId = recording.id;
            } else {
                loadContent();
            }
        } else {
            loadContent();
        }
    }

    @Override
    public void onDialogPositive(QLVDialogFragment fragment) {
        onDialogPositive(fragment, false);
    }

    /**
     * Invoked when the positive choice has been pressed.
     *
     * @param fragment has a {@link QLVDialogFragment}
     * @param isEditDialog if we are editing(deleting old and create new one) or simple creating an time based recording
     */
    public void onDialogPositive(QLVDialogFragment fragment, final boolean isEditDialog) {
        if("time_based_recording_dialog".equals(fragment.getTag())) {
            final Recording recording = ((TimeBasedRecordingDialogFragment) fragment).toRecording();

            // Without a channel the dialog stays open and nothing is sent.
            if(recording.channel != null) {
                fragment.dismiss();

                // Creation happens only after the quota check calls back. The list is cleared at
                // that point, and every outcome ends in a reload.
                mQuotaChecker.checkRemainingSpace(recording.duration, recording.type, new QuotaChecker.QuotaCheckListener() {
                    @Override
                    public void onCreateRecording() {
                        mRecordingsListFragment.setListAdapter(null);
                        Traxis.add(new CreateTimeBasedRecordingRequest(recording, AuthManager.getInstance().getProfileContext(),
                                new Response.Listener<Recording>() {
                            @Override
                            public void onResponse(Recording createdRecording) {

                                // Private recordings need a second request before handling. If
                                // that step fails, the list is still reloaded but the edit
                                // replacement is skipped.
                                if (!recording.isPrivate) {
                                    handleNewTimeBasedRecording(createdRecording, isEditDialog);
                                } else {
                                    Traxis.add(PrivateRecordingRequest.create(createdRecording.id, AuthManager.getInstance().getProfileContext(),
                                            new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            handleNewTimeBasedRecording(createdRecording, isEditDialog);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // initiate reload
                                            loadContent();
                                        }
                                    }));
                                }
                            }
                        }, new ErrorListener(mActivity){
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                // initiate reload
                                loadContent();
                            }
                        }), TAG);
                    }
                });
            }
        }
    }

    /**
     * Invoked when the negative choice has been pressed.
     * @param fragment the fragment which called this method
     */
    @Override
    public void onDialogNegative(QLVDialogFragment fragment) {
        fragment.dismiss();
    }

    /**
     * Check if DrawerMenu is open.
     *
     * @return true if the given drawer view is currently in an open state, false otherwise.
     */
    public boolean isDrawerOpened() {
        return mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY);
    }

    /**
     * Shows or hides the navigation drawer menu
     */
    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY)) {
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        } else {
            mDrawerLayout.openDrawer(DRAWER_GRAVITY);
        }
    }

    /**
     * Requests a set of delete operations to delete the selection of recordings.
     */
    public void onDeleteSelectedRecordings() {
        // Ignored outside delete mode.
        if (!mDeleteMode) {
            return;
        }
        final AuthContext<Profile> context = AuthManager.getInstance().getProfileContext();
        final SparseBooleanArray checked = mRecordingsListFragment.getCheckedItemPositions();
        final int count = mRecordingsListFragment.getCheckedItemsCount();
        final RecordingsAdapter adapter = (RecordingsAdapter) mRecordingsListFragment.getListAdapter();
        final List<String> recordingIds = new ArrayList<>();

        // reset deleted all
        mDeleteAll = false;

        // Confirming with nothing checked leaves delete mode without a dialog.
        if (count > 0) {
            showAlertDialog(adapter, checked, recordingIds, context);
        } else {
            // exit selection mode
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            onExitDeleteRecordings();
        }
    }

    /**
     * Increments the current static request counter and adds a new static content request for later identification
     * to the network queue
     *
     * @param request the request which contains the static content
     */
    private void addStaticContentRequest(Request request) {
        // Counts child requests still waiting for a response; onStaticContentResponseReceived
        // decrements it.
        mSeriesRequestCounter++;
        Traxis.add(request, TAG);
    }

    /**
     * Decrements the current static request counter and deletes the selected recordings if the counter has reached
     * zero and the recordings to delete are not empty
     *
     * @param recordingIds the final list of recording ids to delete
     */
    private void onStaticContentResponseReceived(List<String> recordingIds) {
        // decrement request counter
        mSeriesRequestCounter--;

        // when the request counter is zero all responses have been received and we can request the deletion
        if (mSeriesRequestCounter == 0 && !recordingIds.isEmpty()) {
            onExitDeleteRecordings();
            deleteSelectedRecordings(recordingIds);
        }
    }

    /**
     * Displays an alert dialog. If the positive button is pressed, it deletes the selected recordings and their
     * child recordings.
     * @param recordings is the adapter which contains all recording items.
     * @param checkedItems is a key/value pair SparseBooleanArray to check which item positions are selected.
     * @param recordingIds  where recording (and eventually child recordings) ids will be stored.
     * @param profileContext authentication information of the current profile
     */
    private void showAlertDialog(final RecordingsAdapter recordings, final SparseBooleanArray checkedItems,
                                 final List<String> recordingIds, final AuthContext profileContext) {
        new AlertDialogBuilder<>(mActivity)
                .setTitle((mRecordingState == 2 ?
                        R.string.recording_delete_selected_dialog_title :
                        R.string.recording_cancel_selected_dialog_title))
                .setMessage((mRecordingState == 2 ?
                        R.string.recording_delete_selected_dialog :
                        R.string.recording_cancel_selected_dialog))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // reset the flag of a previous deletion
                        hasChildRecordings = false;
                        for (int i = 0; i < checkedItems.size(); i++) {
                            // A SparseBooleanArray can keep unchecked positions with the value
                            // false, so each entry is tested. keyAt is the adapter position of the
                            // row.
                            if (checkedItems.valueAt(i) == true) {
                                // look up the recording at the checked position
                                final Recording recording = recordings.getItem(checkedItems.keyAt(i));

                                // Rows without an id are skipped.
                                if (recording.id != null) {
                                    final String recordingId = recording.id;
                                    // save this recording ID to allow for their deletion.
                                    recordingIds.add(recordingId);

                                    // Check for childRecordings (if there are) add their Id's
                                    collectChildRecordingIds(recording, recordingIds, profileContext);
                                }
                            }
                        }
                        // check if any ChildRecordingsRequests have been sent, or other operation was finished
                        if (!hasChildRecordings && !recordingIds.isEmpty()) {
                            onExitDeleteRecordings();
                            deleteSelectedRecordings(recordingIds);
                        }

                        // Close dialog
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel mode to return to choice-mode single.
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        onExitDeleteRecordings();
                        // Close dialog
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Check if a {@link ChildRecordingsRequest} needs to be sent in order to collect all recordings IDs
     * @param recording the Recording to expand
     * @param recordingIds the list of recordings Ids to update
     * @param context the user authentication information
     */
    private void collectChildRecordingIds(final Recording recording, final List<String> recordingIds,
                                          AuthContext context) {
        // Only recordings whose embedded childRecordings list is non-empty trigger a request, and
        // the ids added come from the fetched response, not from the embedded list. Parent ids are
        // added by the caller, so a parent and all its children end up in the same list.
        // Duplicates are not filtered.
        if(!recording.childRecordings.isEmpty()) {
            // This Recording has child recordings, we need to fetch them
            hasChildRecordings = true;

            ChildRecordingsRequest.Builder builder = new ChildRecordingsRequest.Builder(recording.id, context);
            builder.listener(new Response.Listener<Recording>() {
                @Override
                public void onResponse(Recording response) {
                    // add all children
                    for (Recording childRecording : response.childRecordings) {
                        recordingIds.add(childRecording.id);
                    }

                    onStaticContentResponseReceived(recordingIds);
                }
            });

            // a failed request counts as received as well
            builder.errorListener(new ErrorListener(mActivity) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);

                    onStaticContentResponseReceived(recordingIds);
                }
            });

            addStaticContentRequest(builder.build());
        }
    }

    /**
     * Sends a request to delete the selected recordings.
     * After deleting, the content is reloaded or, if filters were active, the delete verification popup is shown.
     * If the recordings are not an empty range, it sends a request to delete all them.
     * Otherwise it does not do anything.
     *
     * @param recordingIds is a List of String to delete all recordings (with their Ids)
     */
    private void deleteSelectedRecordings(List<String> recordingIds) {
        // temporary hide the list
        mRecordingsListFragment.hideList(true);

        // The list stays hidden when there is nothing to delete.
        if (recordingIds == null || recordingIds.isEmpty()) {
            return;
        }

        // Sends all ids in a single request, and both success and failure end in a reload or the
        // verification popup.
        Traxis.add(new DeleteMultipleRecordingsRequest(recordingIds.toArray(new String[recordingIds.size()]),
                AuthManager.getInstance().getProfileContext(), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Log.d(TAG, "Recordings successfully deleted");
                // mDeleteAll is set by onDeleteAllRecordings, even when that dialog is cancelled,
                // and is cleared only in onDeleteSelectedRecordings. When filters were active,
                // they are cleared and a verification popup is shown instead of reloading. The
                // next loadContent hides the popup again.
                if (mDeleteAll) {
                    if (mSelectedGenres.isEmpty() && mMainFilterSelectedOptions.isEmpty()) {
                        loadContent();
                    } else {
                        // clear filter sidebar selection
                        if (!mMainFilterSelectedOptions.isEmpty()) {
                            mMainFilterSelectedOptions.clear();
                            mSidebarFragment.onMainFilterChanged();
                            mSidebarFragment.updateFilters();
                        }
                        mSidebarFragment.clearGenreSelection();
                        mRecordingsListFragment.setDeleteVerificationPopupText(mActivity.getResources()
                                .getString((mRecordingState == 2 ?
                                        R.string.recordings_delete_verification
                                        : R.string.recordings_cancel_verification)));
                        mRecordingsListFragment.setDeleteVerificationPopupVisibility(true);
                    }
                } else {
                    loadContent();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Request error, failed to delete recordings");
                loadContent();
            }
        }));

    }

    /**
     * Open AlertDialog to confirm the deletion of all recordings of this folder.
     * In case the user agrees, it initiates the process.
     */
    public void onDeleteAllRecordings() {
        // Set before the dialog is shown, so it also remains set if the user cancels.
        mDeleteAll = true;
        final int titleResId;
        final String message;

        // Types 3 and 4 share the recurring texts. Folder types include the header title in the
        // message; other types use the generic delete-all text.
        switch (mRecordingType) {
            case 2:
                if (mRecordingState == 2) {
                    titleResId = R.string.recording_delete_all_series_dialog_title;
                } else {
                    titleResId = R.string.recording_cancel_all_series_dialog_title;
                }
                message = mActivity.getString((mRecordingState == 2 ?
                                R.string.recording_delete_all_series_dialog :
                                R.string.recording_cancel_all_series_dialog),
                        mRecordingsListFragment.getTitleText());
                break;
            case 4:
            case 3:
                if (mRecordingState == 2) {
                    titleResId = R.string.recording_delete_all_recurring_dialog_title;
                } else {
                    titleResId = R.string.recording_cancel_all_recurring_dialog_title;
                }
                message = mActivity.getString((mRecordingState == 2 ?
                                R.string.recording_delete_all_recurring_dialog :
                                R.string.recording_cancel_all_recurring_dialog),
                        mRecordingsListFragment.getTitleText());
                break;
            default:
                if (mRecordingState == 2) {
                    titleResId = R.string.recording_delete_all_dialog_title;
                } else {
                    titleResId = R.string.recording_cancel_all_dialog_title;
                }
                message = mActivity.getString(mRecordingState == 2 ?
                        R.string.recording_delete_all_dialog :
                        R.string.recording_cancel_all_dialog);
                break;
        }

        new AlertDialogBuilder<>(mActivity)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                deleteAllRecordings();
            }
        })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        })
                .show();
    }

    /**
     * Creates a {@link DeleteMultipleRecordingsRequest} with the recordings IDs to be deleted.
     * For time-based recordings only the id of the current recording is deleted.
     */
    private void deleteAllRecordings() {
        /**
         * Disable drawer menu before completing multiple delete
         * to remove possibility to perform other actions
         */
        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        // The drawer stays locked until the reload that follows the delete response.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Recreate options menu to update drawer lock selection
        mActivity.invalidateOptionsMenu();


        final List<String> recordingIds = new ArrayList<>();
        final AuthContext<Profile> context = AuthManager.getInstance().getProfileContext();
        final RecordingsAdapter adapter;

        // time-based recordings are deleted by their own id
        if (mRecordingType == 4 || mRecordingType == 3) {
            recordingIds.add(mRecordingId);
            onExitDeleteRecordings();
            deleteSelectedRecordings(recordingIds);
        } else {
            // reset the flag of a previous deletion
            hasChildRecordings = false;
            adapter = (RecordingsAdapter) mRecordingsListFragment.getListAdapter();

            // Assumes the list currently holds a RecordingsAdapter. That is the case for types
            // other than 3, whose folder response installs an EventsAdapter.
            for (Recording recording : adapter.getItems()) {
                recordingIds.add(recording.id);
                collectChildRecordingIds(recording, recordingIds, context);
            }

            // check if any ChildRecordingsRequests have been sent, or other operation was finished
            if (!hasChildRecordings && !recordingIds.isEmpty()) {
                onExitDeleteRecordings();
                deleteSelectedRecordings(recordingIds);
            }
        }
    }

    /**
     * Makes preparations to display horizontal filter bar that lays above the gridview or listview.
     */
    private void setupHorizontalFilterList() {
        mHorizontalFilterAdapter = new HashMapAdapter<>(mActivity, R.layout.epg_horizontal_filter_item);
        final View filterBar = mActivity.findViewById(R.id.filter_bar);

        mHorizontalFilterList = (HListView) mActivity.findViewById(R.id.horizontal_filter_list);
        mHorizontalFilterList.setAdapter(mHorizontalFilterAdapter);

        mHorizontalFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // remove the item from the adapter
                mHorizontalFilterAdapter.remove(position);

                // update the sidebar
                mSidebarFragment.setGenreSelection(mHorizontalFilterAdapter.getItemKeys());

                onGenreSelectionChanged(mHorizontalFilterAdapter.getItemKeys());
            }
        });

        mHorizontalFilterAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The bar is shown or hidden only when the adapter reports a change; before the
                // first change it keeps its layout visibility.
                final boolean empty = mHorizontalFilterAdapter.isEmpty();
                filterBar.setVisibility(empty ? View.GONE : View.VISIBLE);

                super.onChanged();
            }
        });
    }

    /**
     * Opens the dialog for editing the current time-based recording.
     */
    public void onEditTimeBasedRecording() {
        Log.d(TAG, "Editing timebased recording");
        // Returns only when all three conditions hold. The dialog therefore opens if the recording
        // is of type 3, the state is planned, or the recording is a child.
        if(mRecordingType != 3
                && mRecordingState != 1
                && !mRecording.isChildRecording) {
            Log.e(TAG, "Editing only possible if recording is single planned time-based recording");
            return;
        }

        mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        final QLVDialogFragment fragment = TimeBasedRecordingDialogFragment.createInstance(mRecording);
        // Routes the positive result through the two-argument onDialogPositive with isEditDialog
        // true. This makes a changed recording id replace the old one.
        fragment.setResultDelegate(new QLVDialogFragment.ResultDelegate() {
            @Override
            public void onDialogPositive(QLVDialogFragment fragment) {
                RecordingsController.this.onDialogPositive(fragment, true);
            }

            @Override
            public void onDialogNegative(QLVDialogFragment fragment) {
                fragment.dismiss();
            }
        });
        fragment.show(mActivity.getFragmentManager(), "time_based_recording_dialog");
    }

    // replaces the selected main filter options and reloads the content
    public void onMainFilterSelectionChanged(Collection<Integer> selection) {
        setMainFilterSelectedOptions(selection);
        loadContent();
    }

    public void setOnLoadRecordingsListener(OnLoadRecordingsListener listener) {
        mOnLoadRecordingsListener = listener;
    }

    public interface OnLoadRecordingsListener {
        /**
         * Will be called as soon as {@link com.misadex.vision.ui.recordings.RecordingsController#loadCategory()} has been called
         */
        void onLoadRecordings();
    }

    /**
     * Custom adapter implementation that holds {@link ch.brironex.tv.data.traxis.model.Media}
     * @see ch.brironex.tv.data.traxis.model.Media Media
     */
    private static final class EventsAdapter extends SectionedAdapter<Media> {

        /**
         * Constructor
         *
         * @param context of the adapter which is used to inflate the list views
         * @param items   collection of objects to represent
         */
        public EventsAdapter(Context context, List<Media> items) {
            super(context, R.layout.list_section_separator, items);
        }

        @Override
        public View getItemView(int position, View view, ViewGroup parent) {
            final RecordingView recordingView;

            // Recycled views are assumed to be RecordingView instances inflated from
            // recording_item.
            if (view != null) {
                recordingView = (RecordingView) view;
            } else {
                recordingView = (RecordingView) LayoutInflater.from(getContext()).inflate(R.layout.recording_item, parent, false);
            }

            recordingView.updateMedia(getItem(position));
            return recordingView;
        }
    }

    /**
     * Custom adapter implementation that holds {@link ch.brironex.tv.data.traxis.model.Recording}
     * @see ch.brironex.tv.data.traxis.model.Recording Recording
     */
    public static final class RecordingsAdapter extends SectionedAdapter<Recording> {

        private boolean mIsPlanned;

        /**
         * Constructor
         *
         * @param context of the adapter which is used to inflate the list views
         * @param items   collection of objects to represent
         */
        public RecordingsAdapter(Context context, List<Recording> items, boolean isPlanned) {
            super(context, R.layout.list_section_separator, items);
            // True only when the controller's state was 1 (planned) at the time the adapter was
            // built.
            mIsPlanned = isPlanned;
        }

        @Override
        public View getItemView(int position, View view, ViewGroup parent) {
            final RecordingView recordingView;

            if (view != null) {
                recordingView = (RecordingView) view;
            } else {
                recordingView = (RecordingView) LayoutInflater.from(getContext()).inflate(R.layout.recording_item, parent, false);
            }

            recordingView.updateRecording(getItem(position), mIsPlanned);
            return recordingView;
        }
    }

    /**
     * Chooses which main filter keys are offered: EMPTY offers none, RECORDED offers 13, 10, 11,
     * 12 and 14, RECORDED_FOLDER offers the same set without 13, and PLANNED offers only 13.
     */
    private enum MainFilterType {
        EMPTY,
        RECORDED,
        RECORDED_FOLDER,
        PLANNED
    }
}
