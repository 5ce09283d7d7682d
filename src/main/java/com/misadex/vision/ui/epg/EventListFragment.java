/*
 * Shows a drag-and-drop list of event groups, backed by a GroupedEventAdapter, next to a
 * right-hand drawer of genre filters. Checking categories in the drawer's grid adds them to a
 * horizontal filter bar. A data-set observer on the bar's adapter then syncs the "all" item and
 * the bar's visibility, and reports the selected keys to OnFilterSelectedListener. While resumed,
 * a handler redraws the event adapter every ten seconds. Several methods use the views directly,
 * so onViewCreated must have run before they are called.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.data.traxis.model.EventGroup;
import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Genres;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.DragDropListView;
import com.misadex.vision.ui.common.HashMapAdapter;
import com.misadex.vision.ui.events.GroupedEventAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class EventListFragment extends Fragment {

    private static final String TAG = "EventListFragment";

    /**
     * Key of the vertical filter item that means no genre filter.
     */
    private static final String FILTER_ALL_KEY = "all";
    /**
     * Refresh period of the redraw loop; postDelayed receives it times 1000, that is 10,000 ms.
     */
    private static final int METADATA_REFRESH_INTERVAL_SEC = 10;
    // the drawer is docked on the right
    private static final int DRAWER_GRAVITY = Gravity.RIGHT;

    private DragDropListView mEventList;
    private HListView mHorizontalFilterList;
    private GridView mVerticalFilterList;
    private HashMapAdapter<String, String> mHorizontalFilterAdapter;
    private HashMapAdapter<String, String> mVerticalFilterAdapter;
    private OnFilterSelectedListener mOnFilterSelectedListener;
    private View mFilterBar;
    private GroupedEventAdapter<? extends EventGroup> mEventAdapter;
    /**
     * new Handler() binds to the looper of the thread that creates the fragment, so the loop runs
     * there.
     */
    private Handler mRefresherHandler = new Handler();
    /**
     * Each run redraws the current adapter, if any, and re-posts itself. The loop therefore
     * continues until onPause removes the pending callback.
     */
    private Runnable mRefresherRunner = new Runnable() {
        @Override
        public void run() {
            GroupedEventAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            mRefresherHandler.postDelayed(this, METADATA_REFRESH_INTERVAL_SEC * 1000);
        }
    };
    private DrawerLayout mDrawerLayout;
    private View mContentFrame;
    private View mDrawerFrame;

    public static EventListFragment createInstance() {

        return new EventListFragment();
    }

    public EventListFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the content undimmed while the drawer is open.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        mContentFrame = mDrawerLayout.findViewById(R.id.content_frame);
        mDrawerFrame = mDrawerLayout.findViewById(R.id.drawer_frame);

        // Extends the activity's drawer listener and calls super so its behaviour is kept; the
        // cast fails if the host activity is not a QLVActivity.
        mDrawerLayout.setDrawerListener(new QLVActivity.OptionMenuDrawerListener((QLVActivity) getActivity()) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                super.onDrawerSlide(drawerView, slideOffset);

                // push the content aside by the visible part of the drawer
                float dest = -(mDrawerFrame.getWidth() * slideOffset);

                // For example, a 300 px drawer at slideOffset 0.5 moves the content 150 px to the
                // left, so content and drawer slide together.
                mContentFrame.setTranslationX(dest);

            }
        });


        mEventList = (DragDropListView) mContentFrame.findViewById(R.id.event_list);
        mEventList.setEmptyView(view.findViewById(R.id.activity_indicator));
        // Lets the list accept only dropped Channel objects and turns its insert, swap and remove
        // edits into adapter calls. These need an adapter to have been set.
        mEventList.setDragDropListWrapper(new DragDropListView.DragDropListWrapper() {
            @Override
            public boolean accepts(Object object) {
                return object instanceof Channel;
            }

            @Override
            public void insert(int position, Object wrappedInstance) {
                // Every slot of the new group refers to this one Media instance; the number of
                // slots comes from epg_events_per_channel.
                Media media = new Media(0, "crid:~~2F~~2Fseachange.com~~2FNoEPG", "crid:~~2F~~2Fseachange.com~~2FNoEPG");
                ArrayList<Media> emptyList = new ArrayList<Media>();
                for (int i = 0; i < getResources().getInteger(R.integer.epg_events_per_channel); i++) {
                    emptyList.add(media);
                }
                ChannelEventGroup placeholderGroup = new ChannelEventGroup((Channel) wrappedInstance, emptyList);
                getAdapter().insert(position, placeholderGroup);
            }

            @Override
            public void swap(int fromPosition, int toPosition) {
                getAdapter().swap(fromPosition, toPosition);
            }

            @Override
            public void remove(int position) {
                getAdapter().remove(position);
            }
        });

        // An adapter set before the view existed is attached here; later ones go through
        // setAdapter.
        if (mEventAdapter != null) {
            mEventList.setAdapter(mEventAdapter);
        }

        // bindFilterLists reads mDrawerFrame, so it must run after the lookups above.
        bindFilterLists();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.epg_event_list_fragment, container, false);
    }


    private void bindFilterLists() {

        mFilterBar = getView().findViewById(R.id.filter_bar);
        mVerticalFilterList = (GridView) mDrawerFrame.findViewById(R.id.vertical_filter_list);
        mHorizontalFilterList = (HListView) mFilterBar.findViewById(R.id.horizontal_filter_list);

        // The grid is filled from the translated categories. The bar starts empty and gains items
        // only as categories are checked.
        mVerticalFilterAdapter = new HashMapAdapter<String, String>(getActivity(), R.layout.epg_vertical_filter_item, Genres.getTranslatedCategories(getActivity()));
        mHorizontalFilterAdapter = new HashMapAdapter<String, String>(getActivity(), R.layout.epg_horizontal_filter_item);

        mVerticalFilterList.setAdapter(mVerticalFilterAdapter);
        mHorizontalFilterList.setAdapter(mHorizontalFilterAdapter);

        // select "all" by default
        mVerticalFilterList.setItemChecked(0, true);

        mVerticalFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String key = mVerticalFilterAdapter.getItemKey(position);
                // The click has already toggled the item, so this branch handles an item that was
                // just checked.
                if (mVerticalFilterList.isItemChecked(position)) {

                    // Counts only true entries, because the sparse array can also hold positions
                    // that were unchecked.
                    SparseBooleanArray checked = mVerticalFilterList.getCheckedItemPositions();
                    int checkedCount = 0;
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            checkedCount++;
                        }
                    }

                    // "all" clears the other and the horizontal list
                    if (FILTER_ALL_KEY.equals(key) || checkedCount == mVerticalFilterAdapter.getCount() - 1) {
                        // Also clears when the checked count equals the category count minus one, for
                        // example 7 of 8.
                        mHorizontalFilterAdapter.clear();
                    } else {
                        // Adds the category's value to the bar; the observer below then syncs and
                        // reports.
                        mHorizontalFilterAdapter.add(mVerticalFilterAdapter.getItem(position));
                    }
                } else {
                    // Unchecking a category removes the same value from the bar.
                    mHorizontalFilterAdapter.remove(mVerticalFilterAdapter.getItem(position));
                }
            }
        });

        mHorizontalFilterList.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped bar item back to its grid position through the shared value,
                // unchecks it there and drops it from the bar.
                int verticalPosition = mVerticalFilterAdapter.getItemPosition(mHorizontalFilterAdapter.getItem(position));
                mVerticalFilterList.setItemChecked(verticalPosition, false);
                mHorizontalFilterAdapter.remove(position);
            }
        });

        // Runs after every clear, add and remove on the bar adapter, so all filter changes end
        // here.
        mHorizontalFilterAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {

                boolean isEmpty = mHorizontalFilterAdapter.isEmpty();
                if (isEmpty) {
                    // An empty bar clears every grid choice; the next steps then re-check "all"
                    // and hide the bar.
                    mVerticalFilterList.clearChoices();
                }

                // hide the filter bar if no keywords are present
                mFilterBar.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                // set the "all" item
                mVerticalFilterList.setItemChecked(mVerticalFilterAdapter.getItemPosition(FILTER_ALL_KEY), isEmpty);

                // notify the callback
                if (mOnFilterSelectedListener != null) {

                    // Collects the keys, not the displayed values, of the bar items in display
                    // order.
                    int count = mHorizontalFilterAdapter.getCount();
                    List<String> keywords = new ArrayList<String>(count);
                    for (int i = 0; i < count; i++) {
                        String key = mHorizontalFilterAdapter.getItemKey(i);
                        keywords.add(key);
                    }
                    mOnFilterSelectedListener.onFilterSelected(keywords);
                }
                super.onChanged();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the loop 10 s after resume. The matching removeCallbacks in onPause stops redraws
        // while paused.
        mRefresherHandler.postDelayed(mRefresherRunner, METADATA_REFRESH_INTERVAL_SEC * 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRefresherHandler.removeCallbacks(mRefresherRunner);
    }


    /**
     * Passing false hides the indicator and detaches it as the empty view, so an empty list shows
     * nothing. Nothing happens when there is no view.
     */
    public void setEventListVisibility(boolean visible) {
        if (getView() != null) {
            if (getView().findViewById(R.id.activity_indicator) != null) {
                getView().findViewById(R.id.activity_indicator).setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            mEventList.setEmptyView(visible ? getView().findViewById(R.id.activity_indicator) : null);
        }
    }

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        mOnFilterSelectedListener = listener;
    }

    public void setHighlighted(int channelPosition, int eventPosition) {
        // Needs an adapter to have been set.
        mEventAdapter.setHighlightedPosition(channelPosition, eventPosition);
    }

    public GroupedEventAdapter getAdapter() {
        return mEventAdapter;
    }

    public void setAdapter(GroupedEventAdapter adapter) {
        this.mEventAdapter = adapter;
        if (mEventList != null) {
            mEventList.setAdapter(mEventAdapter);
        }
    }

    public void clear() {
        if (mEventAdapter != null) {
            mEventAdapter.clear();
        }
    }

    public void scrollToPosition(final int position) {
        // Accepts positions from 1 to count minus 1. Posting defers the selection until the list
        // has handled its queued work, such as a pending layout.
        if (getAdapter() != null && position > 0 && position < getAdapter().getCount()) {
            mEventList.post(new Runnable() {

                @Override
                public void run() {
                    mEventList.requestFocusFromTouch();
                    mEventList.setSelection(position);
                    mEventList.requestFocus();
                }
            });
        }
    }

    public void scrollToPositionWithOffset(final int position, final int yOffset) {

        // Unlike scrollToPosition, this accepts 0 and applies at once; yOffset is the pixel
        // distance of the row from the list top.
        if (getAdapter() != null && mEventList != null && position >= 0 && position < getAdapter().getCount()) {
            mEventList.setSelectionFromTop(position, yOffset);
        }
    }

    public void enterEditMode() {
        // In edit mode an empty list shows no indicator and the filter drawer cannot be opened;
        // leaveEditMode undoes both.
        mEventList.setEmptyView(null);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void leaveEditMode() {

        mEventList.setEmptyView(getView().findViewById(R.id.activity_indicator));
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void startDragDrop(int position) {
        mEventList.startDragDrop(position);
    }

    public void addOnLayoutChangeListener(View.OnLayoutChangeListener listener) {
        mEventList.addOnLayoutChangeListener(listener);
    }

    public void removeOnLayoutChangeListener(View.OnLayoutChangeListener listener) {
        mEventList.removeOnLayoutChangeListener(listener);
    }

    public int getScrollTopOffset() {
        // Pixel top of the first visible row, 0 or negative when it is partly scrolled off, and 0
        // when there are no rows. Together with getFirstVisiblePosition it gives the pair that
        // scrollToPositionWithOffset takes.
        return (mEventList != null && mEventList.getChildAt(0) != null) ? mEventList.getChildAt(0).getTop() : 0;
    }

    public int getFirstVisiblePosition() {
        // Returns -1 before the view is built.
        return mEventList != null ? mEventList.getFirstVisiblePosition() : -1;
    }

    public void toggleDrawer() {
        // Opens or closes the right-hand drawer, depending on its current state.
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(DRAWER_GRAVITY);
        } else {
            mDrawerLayout.openDrawer(DRAWER_GRAVITY);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(DRAWER_GRAVITY);
    }

    public interface OnFilterSelectedListener {
        void onFilterSelected(List<String> keywords);
    }


}
