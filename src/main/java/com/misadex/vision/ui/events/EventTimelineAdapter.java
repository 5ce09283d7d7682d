/*
 * Renders each TimeEventGroup as one list row holding a title, a day separator and a vertical
 * strip of event views, one per Media in the group. getView reuses the row through a ViewHolder
 * stored in its tag, reuses existing event children or takes new ones from a RecycleBin pool,
 * binds each one, and returns surplus children to that pool, so event views can move between rows
 * as groups shrink and grow. Every event view carries a PositionMetadata tag that is rewritten on
 * each bind and read by the base class's click listeners and the highlight check.
 * findClosestPosition maps a time onto a group and event index.
 */
package com.misadex.vision.ui.events;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.EventBaseView;
import com.misadex.vision.ui.common.EventView;
import com.misadex.vision.ui.common.EventWatchTvTabletView;
import com.misadex.vision.ui.style.Enabler;

import java.util.ArrayDeque;
import java.util.Queue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;

public class EventTimelineAdapter extends GroupedEventAdapter<TimeEventGroup> {
    private static final String TAG = "EventTimelineAdapter";

    /**
     * Shared by all rows of this adapter, so views removed from one row in getView can be handed
     * to another row later.
     */
    RecycleBin mRecycleBin = new RecycleBin();
    /**
     * Applied to every row's title in getView; setHeaderVisibility changes it and redraws.
     */
    private int mHeaderVisibility = View.VISIBLE;
    private boolean mChannelLogoVisible = false;

	/**
	 * Selects the view class for newly pooled views, and on large devices adds left padding to the
	 * list parent.
	 */
	private boolean isEPG = false;
    /**
     * Sets whether channel logos are displayed in the event views.
     */
    public void setChannelLogoVisible(boolean channelLogoVisible) {
        mChannelLogoVisible = channelLogoVisible;
    }

    public EventTimelineAdapter(Context context, int layout, boolean isEPG) {
        super(context, layout);
		this.isEPG = isEPG;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;

        // Reuse a view if one is available.
        if (convertView == null) {
            view = mInflater.inflate(mEventGroupResource, parent, false);
            viewHolder = makeViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final TimeEventGroup events = getItem(position);

        int headerVisibility;

        // A separator shows only where the day changes from the previous group; for groups on days
        // 100, 100 and 101 the separators are visible, gone and visible.
        if (position == 0 || getItem(position - 1).dayOfYear != events.dayOfYear) {
            headerVisibility = View.VISIBLE;
            viewHolder.separator.setText(events.getFormattedSeparator());
        } else {
            headerVisibility = View.GONE;
        }

        // Stays the group name unless an event in the group is running now, in which case the loop
        // replaces it with the localized now label and the current clock time.
        String title = events.name;
        viewHolder.separator.setVisibility(headerVisibility);

        // Add event subviews /////////////////////////////////////////////////

        final int eventCount = events.events.size();
        final int childCount = viewHolder.events.getChildCount();

        EventBaseView eventView;
        for (int j = 0; j < eventCount; ++j) {

            if(events.events.get(j).isNow()){
                String now = mContext.getString(R.string.date_label_now);
                String startTime = DateTimeFormat
                        .forPattern("HH:mm")
                        .withZone(DateTimeZone.getDefault())
                        .print(TraxisClock.getInstance().getDateTime());
                title = now + "\n" + startTime;
            }

            // Obtain a child view.
            if (j < childCount) {
                // First, try to reuse an existing view.
                eventView = (EventBaseView) viewHolder.events.getChildAt(j);
            } else {
                // If that didn't work allocate a new view.
                eventView = mRecycleBin.obtainView();
                // Appended views land at index j, because all earlier indexes are already filled,
                // so child index and event index stay equal.
                viewHolder.events.addView(eventView);
            }

            // Set header visibility on view holder.
            viewHolder.title.setVisibility(mHeaderVisibility);

            // Find the position of this event.
            PositionMetadata eventViewPosition = (PositionMetadata) eventView.getTag();
            // Rewritten on every bind because a reused or pooled view may last have shown another
            // group or index; it relies on each child carrying a PositionMetadata tag, which
            // obtainView sets.
            eventViewPosition.update(position, j);

            // Update the view.
            final Media media = events.events.get(j);
            eventView.setMedia(media, mChannelLogoVisible);
            eventView.setOnClickListener(mOnEventViewClickListener);
            // Checked only when both indexes match the highlight; a highlight of (2, 1) checks the
            // second event view of the group at position 2.
            eventView.setChecked(eventViewPosition.equals(mHighlightedPosition));

            // Toggle the view depending on whether playback is allowed.
            if (!LinearRules.allowPlayback(media.channel) ||
                    LinearRules.isUnplayablePastEvent(media, media.channel)) {
                // Switched off when the channel forbids playback or the event is a past one that
                // cannot be played, and switched back on otherwise, since a reused view may keep
                // the previous state.
                Enabler.toggleView(eventView, false);
            } else {
                Enabler.toggleView(eventView, true);
            }

            // Placeholders stay disabled unless setPlaceholderEnabled(true) was called.
            eventView.setEnabled(!media.isPlaceholder() || mPlaceholderEnabled);

            if (events.events.get(j).isPlaceholder()) {
                eventView.findViewById(R.id.action_info).setVisibility(View.GONE);
            } else if (mOnEventInfoClickListener != null) {
                eventView.setOnInfoClickListener(mOnEventInfoViewClickListener, eventViewPosition);
            }
        }

        viewHolder.title.setText(title);

        // Recycle the rest.
        for (int j = childCount - 1; j >= eventCount; --j) {
            // Walks down from the last child so each removeViewAt leaves the lower indexes
            // unchanged; with 5 children and 3 events it pools and removes index 4, then index 3.
            mRecycleBin.retainView((EventBaseView) viewHolder.events.getChildAt(j));
            viewHolder.events.removeViewAt(j);
        }

		// Runs on each bind, and only in EPG mode on large devices.
		if(AuthManager.getDevice().isLarge() && isEPG){
			parent.setPadding((int)parent.getResources().getDimension(R.dimen.epg_margin), 0, 0, 0);
		}
        return view;
    }

    public void setHeaderVisibility(int headerVisibility) {
        mHeaderVisibility = headerVisibility;
        notifyDataSetChanged();
    }

    /**
     * Picks the first group whose span, from its interval start to its last event's end, contains
     * the time, keeping group 0 when none does. In that group the first event with startsAt <=
     * time <= endsAt sets eventPosition, which otherwise stays 0. Each group needs at least one
     * event, or reading its last event throws.
     */
    public PositionMetadata findClosestPosition(DateTime time) {
        PositionMetadata closest = new PositionMetadata(0, 0);

        int count = getCount();
        for (int i = 0; i < count; i++) {
            TimeEventGroup group = getItem(i);
            DateTime endDate = group.events.get(group.events.size() - 1).endsAt;

            Interval interval = new Interval(group.interval.getStart(), endDate);
            if (interval.contains(time)) {
                closest.groupPosition = i;
                break;
            }
        }

        // With an empty adapter, index 0 is out of range, so (0, 0) is returned without reading
        // any group.
        if (closest.groupPosition < getCount()) {
            TimeEventGroup group = getItem(closest.groupPosition);
            final int eventCount = group.events.size();
            for (int i = 0; i < eventCount; i++) {
                Media ev = group.events.get(i);

                // Both ends count here, while the group Interval above leaves its end out.
                if (time.isBefore(ev.startsAt) || time.isAfter(ev.endsAt)) {
                    continue;
                }
                closest.eventPosition = i;
                return closest;
            }
        }

        return closest;
    }

    /**
     * Finds the three row subviews once, so getView can skip the lookups on reused rows.
     */
    public ViewHolder makeViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.events = (LinearLayout) view.findViewById(R.id.event_group_events);
        viewHolder.title = (TextView) view.findViewById(R.id.event_group_title);
        viewHolder.separator = (TextView) view.findViewById(R.id.event_group_separator);

        return viewHolder;
    }

    class RecycleBin {
        /**
         * Only the initial capacity of the deque; retainView does not cap how many views the pool
         * holds.
         */
        private static final int POOL_SIZE = 10;

        private final Queue<EventBaseView> mPool = new ArrayDeque<>(POOL_SIZE);

        /**
         * Returns a pooled view if there is one, otherwise builds an EventWatchTvTabletView on
         * large devices inside MainActivity outside EPG mode and an EventView in all other cases.
         * New views get an empty PositionMetadata tag that getView overwrites.
         */
        public EventBaseView obtainView() {
            synchronized (mPool) {
                EventBaseView view;

                if (mPool.isEmpty()) {
                    if (AuthManager.getDevice().isLarge() && mContext instanceof MainActivity && !isEPG) {
                        view = new EventWatchTvTabletView(mContext);
                    } else {
                        view = new EventView(mContext);
                    }
                    view.setTag(new PositionMetadata());
					Log.d(TAG, "ALLOCATE EVENT VIEW!!");
                } else {
                    view = mPool.remove();
                }

                return view;
            }
        }

        /**
         * Queues a detached view, which obtainView hands out again in first-in, first-out order.
         */
        public void retainView(EventBaseView view) {
            synchronized (mPool) {
				Log.d(TAG, "VIEW RETAINED!");
                mPool.offer(view);
            }
        }
    }

    /**
     * Cached subviews of one row, stored in the row's tag.
     */
    static class ViewHolder {
        TextView title;
        TextView separator;
        LinearLayout events;
    }
}
