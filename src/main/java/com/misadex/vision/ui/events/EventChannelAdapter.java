/*
 * Adapts a list of ChannelEventGroup rows, each drawn as a channel header (logo if the channel has
 * a poster, else the group name) followed by at most a fixed number of event views. Rows are
 * recycled through a ViewHolder kept as the row's tag. Their event children are reused by index,
 * and children left over from a longer earlier group are hidden rather than removed. Each
 * clickable view carries a PositionMetadata tag with group and event index, which the listeners
 * from GroupedEventAdapter use to resolve what was clicked. Edit controls, header colours and the
 * large-device back arrow follow state set through setters. Only setControlsVisible refreshes the
 * list itself; the other setters take effect on the next getView.
 */
package com.misadex.vision.ui.events;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.common.EventBaseView;
import com.misadex.vision.ui.common.EventView;
import com.misadex.vision.ui.common.EventWatchTvTabletView;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.util.DrawableUtil;

public class EventChannelAdapter extends GroupedEventAdapter<ChannelEventGroup> {

    // view model

    static class ViewHolder {

        /**
         * One instance is shared as the tag of title, logo, header, back arrow and remove button.
         * It is updated on every bind so that a recycled row reports its new position.
         */
        PositionMetadata pm;
        ViewGroup header;
        LinearLayout events;
        NetworkImageView logo;
        TextView title;
        View removeButton;
        View dragControl;
        View backButton;
    }

    // init

    private boolean mControlsVisible;
    /**
     * Upper limit on event views bound per row, whatever the size of the group.
     */
    private int mNumberOfEventsPerGroup;
    /**
     * Applied to every bound event view through setListItemsVisibility.
     */
    private int mListViewVisibility = View.VISIBLE;
    /**
     * Group position whose header is shown as selected on large devices; -1 means none.
     */
    private int mHeaderSelected = -1;

    /**
     * In the EPG, large devices use plain EventView children and the list gets the EPG margin as
     * left padding.
     */
    private boolean isEPG;

    public EventChannelAdapter(Context context, int itemResource, int maxNumberOfEvents, boolean isEPG) {
        super(context, itemResource);
        mNumberOfEventsPerGroup = maxNumberOfEvents;
        this.isEPG = isEPG;
    }

    // public interface

    public void setControlsVisible(boolean controlsVisible) {
        mControlsVisible = controlsVisible;
        notifyDataSetChanged();
    }

    // list view

    private int mPickedPosition = -1;

    public void setPickedPosition(int position) {
        mPickedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        ViewHolder holder;
        if (convertView != null) {
            // re-use existing view
            view = convertView;
            // A recycled view is expected to come from this adapter and carry its ViewHolder as
            // tag.
            holder = (ViewHolder) view.getTag();
        } else {
            // create a new view
            view = mInflater.inflate(mEventGroupResource, parent, false);
            holder = makeViewHolder(view);
            view.setTag(holder); // store holder with view
        }
        // retrieve content
        final ChannelEventGroup group = getItem(position);
        // update view state
        holder.pm.update(position, -1);
        // update group header content
        if (group.channel.hasPoster()) {
            holder.title.setVisibility(View.GONE);
            holder.logo.setImageUrl(group.channel.posterUrl, Traxis.getDefaultImageLoader());
            holder.logo.setVisibility(View.VISIBLE);
        } else {
            holder.logo.setVisibility(View.GONE);
            holder.title.setText(group.name);
            holder.title.setVisibility(View.VISIBLE);
        }
        // populate cached views
        final int childCount = holder.events.getChildCount();
        // For example, a group of 8 events with a limit of 5, in a row that had 6 children,
        // rebinds children 0 to 4 and hides child 5.
        final int eventsCount = Math.min(group.events.size(), mNumberOfEventsPerGroup);
        final boolean highlightGroup = position == mHighlightedPosition.groupPosition;
        for (int i = 0; i < eventsCount; i++) {
            final EventBaseView eventView;
            if (i < childCount) {
                // use re-useable view
                eventView = (EventBaseView) holder.events.getChildAt(i);
            } else {
                // create missing view
                // Check if the "large" device e.g tablet
                if (AuthManager.getDevice().isLarge() && !isEPG) {

                    // The tablet-style event view is only used outside the EPG.
                    eventView = new EventWatchTvTabletView(mContext);
                } else {

                    eventView = new EventView(mContext);
                }
                // Each event view gets its own metadata, updated on every bind with the group
                // position and event index.
                eventView.setTag(new PositionMetadata());
                holder.events.addView(eventView); // add missing view to layout immediately
            }
            // update view state
            final PositionMetadata pm = (PositionMetadata) eventView.getTag();
            pm.update(position, i);
            // update view model / content
            final Media event = group.events.get(i);
            eventView.setVisibility(mListViewVisibility);
            eventView.setMedia(event);
            eventView.setOnClickListener(mOnEventViewClickListener);
            eventView.setChecked(pm.equals(mHighlightedPosition)); // set checked if highlighted
            eventView.setSelected(!eventView.isChecked() && highlightGroup); // highlight group by unchecked event selection, this highlight can be overridden by the checked state
            // Event views are toggled off when the channel does not allow playback or when the
            // event is a past one that cannot be played on that channel.
            Enabler.toggleView(eventView,
                    LinearRules.allowPlayback(event.channel) && !LinearRules.isUnplayablePastEvent(event,
                            group.channel));
            // Placeholder events stay disabled unless placeholders are enabled on the adapter.
            eventView.setEnabled(!event.isPlaceholder() || mPlaceholderEnabled);
            // Placeholders get no info action; the other events get the info listener only when
            // one is registered.
            if (group.events.get(i).isPlaceholder()) {
                eventView.findViewById(R.id.action_info).setVisibility(View.GONE);
            } else if (mOnEventInfoClickListener != null) {
                eventView.setOnInfoClickListener(mOnEventInfoViewClickListener, pm);
            }
        }
        // hide unused views - update view visibility
        for (int i = eventsCount; i < childCount; i++) {
            // Extra children are hidden rather than removed, so a later, longer group can reuse
            // them.
            holder.events.getChildAt(i).setVisibility(View.GONE);
        }
        // hide or show the controls
        holder.removeButton.setVisibility(mControlsVisible ? View.VISIBLE : View.GONE);
        holder.dragControl.setVisibility(mControlsVisible ? View.VISIBLE : View.GONE);
        if (mControlsVisible) {
            // In edit mode the picked row's header uses the theme's primary colour and all other
            // rows use the secondary colour.
            int headerColor = mPickedPosition == position ? ThemeService.getInstance()
                    .getTheme().primaryColor : ThemeService.getInstance().getTheme().secondaryColor;
            holder.header.setBackgroundColor(headerColor);
        } else {
            holder.header.setBackground(
                    DrawableUtil.getDrawableForTheme(mContext, R.attr.qlv_overlayColor));
        }
        // This runs after the edit-mode colouring, so on large devices the selected header always
        // ends up with the secondary colour and a right margin of 100 leaving room for the back
        // arrow.
        if (AuthManager.getDevice().isLarge()) {
            if (mHeaderSelected == position) {
                holder.header.setBackgroundColor(ThemeService.getInstance().getTheme().secondaryColor);
                holder.backButton.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams) holder.header.getLayoutParams()).setMargins(0,
                        0, 100, 0);
            } else {
                holder.backButton.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) holder.header.getLayoutParams()).setMargins(0,
                        0, 0, 0);
            }

            // apply the epg margin as left padding of the list
            if (isEPG) {
                // The padding is set on the parent list on each bind, not on the row.
                final ViewGroup rootView = parent;
                rootView.setPadding(
                        (int) rootView.getResources().getDimension(R.dimen.epg_margin), 0,
                        0, 0);
            }
        }
        // finally return the view
        return view;
    }

    public void setGroupHeaderSelected(int groupHeaderSelected) {
        this.mHeaderSelected = groupHeaderSelected;
    }

    public void setListItemsVisibility(int visibility) {
        mListViewVisibility = visibility;
    }

    // view capabilities

    public ViewHolder makeViewHolder(View view) {
        final ViewHolder holder = new ViewHolder();
        // Starts at -1 for both indices until the first bind updates it.
        holder.pm = new PositionMetadata(-1, -1);
        holder.header = (ViewGroup) view.findViewById(R.id.event_group_header);
        holder.events = (LinearLayout) view.findViewById(R.id.event_group_events);
        holder.logo = (NetworkImageView) holder.header.findViewById(R.id.event_group_logo);
        holder.title = (TextView) holder.header.findViewById(R.id.event_group_title);
        holder.removeButton = view.findViewById(R.id.remove_button);
        holder.dragControl = view.findViewById(R.id.up_down_button);
        holder.backButton = view.findViewById(R.id.event_group_arrow);
        // enable click and long click on title -> metadata allows to resolve the selected list position
        holder.title.setOnClickListener(mOnEventGroupViewClickListener);
        holder.title.setOnLongClickListener(mOnEventGroupViewLongClickListener);
        holder.title.setTag(holder.pm);
        // enable click and long click on logo -> metadata allows to resolve the selected list position
        holder.logo.setOnClickListener(mOnEventGroupViewClickListener);
        holder.logo.setOnLongClickListener(mOnEventGroupViewLongClickListener);
        holder.logo.setTag(holder.pm);

        // The header and back arrow are only clickable on large devices; the back arrow gets click
        // but no long click.
        if (AuthManager.getDevice().isLarge()) {
            // enable click and long click on the header
            holder.header.setOnClickListener(mOnEventGroupViewClickListener);
            holder.header.setOnLongClickListener(mOnEventGroupViewLongClickListener);
            holder.header.setTag(holder.pm);

            holder.backButton.setOnClickListener(mOnEventGroupViewClickListener);
            holder.backButton.setTag(holder.pm);
        }

        // listen to remove button clicks
        holder.removeButton.setOnClickListener(mOnRemoveClickListener);
        holder.removeButton.setTag(holder.pm);
        // done!
        return holder;
    }

    final View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final PositionMetadata pm = (PositionMetadata) v.getTag();
            if (pm != null) {
                // Removes the whole group at the position stored in the tag by the most recent
                // bind.
                remove(pm.groupPosition);
            }
        }
    };
}
