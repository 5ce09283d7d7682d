/*
 * Serves a list of event groups to a list view, one row per group, and leaves row building to
 * subclasses. It keeps its own DataSetObservable, and each mutator (reset, clear, remove, insert,
 * swap, setHighlightedPosition) notifies the registered observers; remove, insert and swap first
 * report the edit to an optional OnEditListener. Four View listeners built in the constructor are
 * shared by all rows. Each reads a PositionMetadata from the clicked view's tag and passes its
 * indexes to the matching adapter-level listener, so subclasses must tag clickable views with
 * PositionMetadata. The same class holds the highlight and is returned by lookups.
 */
package com.misadex.vision.ui.events;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import ch.brironex.tv.data.traxis.model.EventGroup;
import ch.brironex.tv.data.traxis.model.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base adapter to use with grouped lists. Defines methods to observe data changes and utility
 * listeners.
 */
public abstract class GroupedEventAdapter<T extends EventGroup> implements ListAdapter {
    /**
     * The only view type, which matches getViewTypeCount returning 1.
     */
    public static final int VIEW_TYPE_EVENT_GROUP = 0;

    /**
     * Observers are held here because this class implements ListAdapter directly and gets no
     * observer handling from a base class.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    Context mContext;
    LayoutInflater mInflater;

    int mEventGroupResource;
    List<T> mEventGroups;

    /**
     * One instance for the adapter's lifetime; setHighlightedPosition and clear update it in
     * place, and subclasses compare view tags against it with equals.
     */
    PositionMetadata mHighlightedPosition;
    /**
     * Read by subclasses to decide whether placeholder event views are enabled.
     */
    boolean mPlaceholderEnabled;

    // Listeners //////////////////////////////////////////////////////////////////////////////////
    OnEventClickListener mOnEventClickListener;
    /**
     * Reached through mOnEventInfoViewClickListener; subclasses check it for null before attaching
     * info clicks.
     */
    OnEventClickListener mOnEventInfoClickListener;
    OnEventGroupClickListener mOnEventGroupClickListener;
    OnEventGroupLongClickListener mOnEventGroupLongClickListener;
    OnEditListener mOnEditListener;

    /**
     * Built once and shared by all views; a view whose tag is null or not a PositionMetadata makes
     * these handlers fail when clicked.
     */
    View.OnClickListener mOnEventViewClickListener;
    View.OnClickListener mOnEventGroupViewClickListener;
    View.OnLongClickListener mOnEventGroupViewLongClickListener;
    View.OnClickListener mOnEventInfoViewClickListener;

    public GroupedEventAdapter(Context context, int eventGroupResource) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEventGroupResource = eventGroupResource;
        mEventGroups = new ArrayList<>();
        // Starts at (-1, -1), so no event view matches the highlight until one is set.
        mHighlightedPosition = new PositionMetadata(PositionMetadata.NO_POSITION, PositionMetadata.NO_POSITION);

        mOnEventViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEventClickListener != null) {
                    PositionMetadata eventPosition = (PositionMetadata) v.getTag();
                    mOnEventClickListener.onEventClick(eventPosition.groupPosition,
                            eventPosition.eventPosition);
                }
            }
        };
        mOnEventInfoViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEventInfoClickListener != null) {
                    PositionMetadata eventPosition = (PositionMetadata) v.getTag();
                    mOnEventInfoClickListener.onEventClick(eventPosition.groupPosition,
                            eventPosition.eventPosition);
                }
            }
        };

        mOnEventGroupViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEventGroupClickListener != null) {
                    PositionMetadata eventPosition = (PositionMetadata) v.getTag();
                    mOnEventGroupClickListener.onEventGroupClick(eventPosition.groupPosition);
                }
            }
        };

        mOnEventGroupViewLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnEventGroupLongClickListener != null) {
                    PositionMetadata eventPosition = (PositionMetadata) v.getTag();
                    // Passes on the listener's answer, which decides whether the long click is
                    // consumed; with no listener, false lets the platform go on handling it.
                    return mOnEventGroupLongClickListener.onEventGroupLongClick(eventPosition.groupPosition);
                }
                return false;
            }
        };
    }


    /**
     * Sets the placeholder enabled state.
     */
    public void setPlaceholderEnabled(boolean placeholderEnabled) {
        mPlaceholderEnabled = placeholderEnabled;
    }

    /**
     * Sets the highlighted event position.
     *
     * @param groupPosition Position of the event group.
     * @param eventPosition Position of the event inside a group or -1 if no event should be highlighted.
     */
    public void setHighlightedPosition(int groupPosition, int eventPosition) {
		Log.d("GroupedEventAdapter", "setHighlightedPosition: " + groupPosition + ", " + eventPosition);
        // Updates the shared instance instead of replacing it, then notifies observers so checked
        // states are recomputed.
        mHighlightedPosition.update(groupPosition, eventPosition);
        notifyDataSetChanged();
    }

    /**
     * {@link GroupedEventAdapter#setHighlightedPosition(int, int)}
     */
    public void setHighlightedPosition(PositionMetadata position) {
        setHighlightedPosition(position.groupPosition, position.eventPosition);
    }

    /**
     * Finds an event position by id. The id must not be null.
     */
    public PositionMetadata getPositionForEventId(String eventId) {
        // Scans groups and events in order and returns the first match, so a duplicated id
        // resolves to its earliest place. An id held by the third event of the second group yields
        // (1, 2), and a miss leaves (-1, -1), for which isValid returns false.
        PositionMetadata metadata = new PositionMetadata();
        int groupPosition = 0;
        for (T group : mEventGroups) {
            int eventPosition = 0;
            for (Media event : group.events) {
                if (eventId.equals(event.id)) {
                    metadata.update(groupPosition, eventPosition);
                    return metadata;
                }
                eventPosition++;
            }
            groupPosition++;
        }
        return metadata;
    }

    /**
     * Sets the edit listener. This listener observes changes in the {@link java.util.List} which
     * backs the adapter.
     */
    public void setOnEditListener(OnEditListener listener) {
        mOnEditListener = listener;
    }

    /**
     * Sets an event click listener.
     */
    public void setOnEventClickListener(OnEventClickListener listener) {
        mOnEventClickListener = listener;
    }

    /**
     * Sets an event info click listener.
     */
    public void setOnEventInfoClickListener(OnEventClickListener listener) {
        mOnEventInfoClickListener = listener;
    }

    /**
     * Sets a group click listener.
     */
    public void setOnEventGroupClickListener(OnEventGroupClickListener listener) {
        mOnEventGroupClickListener = listener;
    }

    /**
     * Sets a group long click listener.
     */
    public void setOnEventGroupLongClickListener(OnEventGroupLongClickListener listener) {
        mOnEventGroupLongClickListener = listener;
    }

    /**
     * Resets the adapter with a new list.
     */
    public void reset(List<T> eventGroups) {
        // Keeps the given list itself, so later remove, insert, swap and clear change the caller's
        // list; a null list makes getCount throw.
        mEventGroups = eventGroups;
        notifyDataSetChanged();
    }

    /**
     * Clears the internal event list and the highlighted position.
     */
    public void clear() {
        // Skips a null list, but the highlight is reset in both cases, after observers have
        // already been notified.
        if (mEventGroups != null) {
            mEventGroups.clear();
            notifyDataSetChanged();
        }
        mHighlightedPosition.update(PositionMetadata.NO_POSITION, PositionMetadata.NO_POSITION);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        // Observers run synchronously on the calling thread.
        mDataSetObservable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ListAdapter ////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public T getItem(int position) {
        return mEventGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, and hasStableIds returns false, so ids shift after remove,
        // insert or swap.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_EVENT_GROUP;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return mEventGroups.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Adapter changes ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void remove(int position) {
        // An out-of-range position throws here, before the edit listener or the observers hear of
        // it; otherwise the listener sees the updated list before observers redraw.
        mEventGroups.remove(position);
        if (mOnEditListener != null) {
            mOnEditListener.onItemRemoved(position);
        }
        notifyDataSetChanged();
    }

    public void insert(int position, T group) {
        // Follows the same order as remove; a position equal to getCount appends.
        mEventGroups.add(position, group);
        if (mOnEditListener != null) {
            mOnEditListener.onItemInserted(position);
        }
        notifyDataSetChanged();
    }

    public void swap(int firstPosition, int secondPosition) {
        // Follows the same order as remove; swapping a position with itself is still reported as
        // an edit.
        Collections.swap(mEventGroups, firstPosition, secondPosition);
        if (mOnEditListener != null) {
            mOnEditListener.onItemSwapped(firstPosition, secondPosition);
        }
        notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Supplementary //////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Defines an event as a position in an event group.
     */
    public static class PositionMetadata {
        /**
         * Marks a missing group or event; it is private but still reachable from the enclosing
         * adapter.
         */
        private static final int NO_POSITION = -1;
        public int groupPosition;
        public int eventPosition;

        /**
         * Starts invalid, for lookups that may find nothing.
         */
        public PositionMetadata() {
            groupPosition = NO_POSITION;
            eventPosition = NO_POSITION;
        }

        public PositionMetadata(int group, int event) {
            groupPosition = group;
            eventPosition = event;
        }

        public void update(int group, int event) {
            groupPosition = group;
            eventPosition = event;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof PositionMetadata)) {
                return false;
            }

            PositionMetadata em = (PositionMetadata) o;

            // Compares only the two indexes, which is how each event view's tag is matched against
            // the highlight.
            return em.groupPosition == groupPosition && em.eventPosition == eventPosition;

        }

        /**
         * Checks if this position metadata is valid.
         *
         * @return true if both the group and event positions are different than -1
         */
        public boolean isValid() {
            // Both (0, -1) and the default (-1, -1) count as invalid.
            return groupPosition != NO_POSITION && eventPosition != NO_POSITION;
        }
    }

    /**
     * Listener for clicks on event groups.
     */
    public interface OnEventGroupClickListener {
        public void onEventGroupClick(int groupPosition);
    }

    /**
     * Listener for long clicks on event groups.
     */
    public interface OnEventGroupLongClickListener {
        /**
         * The return value tells the view whether the long click was consumed.
         */
        public boolean onEventGroupLongClick(int groupPosition);
    }

    /**
     * Listener for clicks on events.
     */
    public interface OnEventClickListener {
        public void onEventClick(int groupPosition, int eventPosition);
    }

    /**
     * Listener for changes in the backing list.
     */
    public interface OnEditListener {
        /**
         * Called after swap has already exchanged the two entries in the backing list.
         */
        public void onItemSwapped(int from, int to);

        public void onItemInserted(int position);

        public void onItemRemoved(int position);
    }
}
