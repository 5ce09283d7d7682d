/*
 * Backs a grid of channel tiles in which each tile shows the channel's poster image when it has
 * one, otherwise its name. A set of disabled channel ids drives both isEnabled and each tile's
 * enabled state, and a single drag position hides the tile being dragged. init replaces the
 * channel list and clears the disabled ids and the drag state, and reset then marks which channels
 * are disabled. enable, disable and setDragPosition each change one piece of state, and every
 * mutator calls notifyDataSetChanged so that visible tiles are rebound.
 */
package com.misadex.vision.ui.epg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddChannelAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final List<Channel> mChannels = new ArrayList<>();
    /**
     * Holds channel ids rather than positions, so a channel keeps its disabled state wherever it
     * sits in the list.
     */
    private final Set<String> mDisabled = new HashSet<>();

    /**
     * getView compares this against each position, so any value that matches no index leaves every
     * tile visible.
     */
    private int mDragPosition = -1; // -1 = no drag

    public AddChannelAdapter(final Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * This also clears the disabled set, so callers must call reset after init if some channels
     * should start out disabled.
     */
    public void init(final Collection<Channel> channels) {
        mChannels.clear();
        mChannels.addAll(channels);
        mDragPosition = -1;
        mDisabled.clear();
        notifyDataSetChanged();
    }

    /**
     * Only the given channels stay disabled; any channel that was disabled before but is not in
     * this list becomes enabled again.
     */
    public void reset(final List<Channel> disabled) {
        mDisabled.clear();
        for (Channel channel : disabled) {
            mDisabled.add(channel.id);
        }
        mDragPosition = -1;
        notifyDataSetChanged();
    }

    public void setDragPosition(final int position) {
        mDragPosition = position;
        notifyDataSetChanged();
    }

    public void enable(final Channel channel) {
        mDisabled.remove(channel.id);
        notifyDataSetChanged();
    }

    public void disable(final Channel channel) {
        mDisabled.add(channel.id);
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // This turns false as soon as any id is disabled, even an id that matches no channel in
        // mChannels.
        return mDisabled.isEmpty();
    }

    @Override
    public boolean isEnabled(final int position) {
        final Channel channel = getItem(position);
        return !mDisabled.contains(channel.id);
    }

    @Override
    public int getCount() {
        return mChannels.size();
    }

    @Override
    public Channel getItem(final int position) {
        return mChannels.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the id, so an id belongs to a slot and not to a channel once the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A new tile stores its ViewHolder as its tag and a recycled tile reads it back, so
        // findViewById does not run on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.epg_add_channel_tile, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Channel channel = getItem(position);
        // Both branches set the visibility of both views because a recycled tile may still be
        // showing the other mode from its previous channel.
        if (channel.hasPoster()) {
            holder.title.setVisibility(View.GONE);
            holder.logo.setImageUrl(channel.posterUrl, Traxis.getDefaultImageLoader());
            holder.logo.setVisibility(View.VISIBLE);
        } else {
            holder.logo.setVisibility(View.GONE);
            holder.title.setText(channel.name);
            holder.title.setVisibility(View.VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the dragged tile's cell in the grid, so the other tiles
        // do not shift.
        convertView.setVisibility(mDragPosition == position ? View.INVISIBLE : View.VISIBLE);
        convertView.setEnabled(isEnabled(position));
        return convertView;
    }

    private static class ViewHolder {
        private final TextView title;
        private final NetworkImageView logo;

        private ViewHolder(final View view) {
            title = (TextView) view.findViewById(R.id.title);
            logo = (NetworkImageView) view.findViewById(R.id.logo);
        }
    }
}
