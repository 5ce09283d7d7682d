package com.misadex.vision.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import ch.brironex.tv.data.traxis.model.Channel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Adapter over an editable list of channels; subclasses build the rows. The list is a copy of the
 * given collection, and every change notifies the attached views.
 */
public abstract class BaseChannelsAdapter extends BaseAdapter {

    /**
     * The channels in the order shown.
     */
    public final List<Channel> channels;

    protected final LayoutInflater mInflater;

    BaseChannelsAdapter(Context context, Collection<Channel> collection) {
        mInflater = LayoutInflater.from(context);
        channels = new ArrayList<>(collection);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Channel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Number of channels that are not blocked.
     */
    public int getAvailableCount() {
        int count = 0;
        for (Channel channel : channels) {
            if (!channel.isBlocked) {
                count++;
            }
        }
        return count;
    }

    /**
     * Replaces the channels with the given ones.
     */
    public void reset(Collection<? extends Channel> collection) {
        channels.clear();
        channels.addAll(collection);
        notifyDataSetChanged();
    }

    public void insert(int position, Channel channel) {
        channels.add(position, channel);
        notifyDataSetChanged();
    }

    public void swap(int fromPosition, int toPosition) {
        Collections.swap(channels, fromPosition, toPosition);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        channels.remove(position);
        notifyDataSetChanged();
    }
}
