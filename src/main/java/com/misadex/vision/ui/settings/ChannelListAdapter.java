/*
 * Adapter for an editable list of channels that it keeps in its own list. It draws each channel's
 * title and logo, and in edit mode also a remove button and reorder arrows. Removing a row passes
 * the channel back to the linked AddChannelAdapter through enable, then drops it here. One picked
 * position is highlighted in the theme's primary color. insert, swap and remove change the list
 * and notify the view.
 */
package com.misadex.vision.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.ThemeService;
import com.misadex.vision.ui.epg.AddChannelAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter
{
    private final LayoutInflater mInflater;
    /**
     * Owned by the adapter. addChannels copies incoming elements into it, so the caller's
     * collection is not held.
     */
    private final List<Channel> mChannels = new ArrayList<Channel>();
    /**
     * -1 means no row is highlighted.
     */
    private int mPickedPosition;
    private boolean mEditMode;
    /**
     * Must be set before a remove button is clicked in edit mode, because the click handler calls
     * enable on it.
     */
    private AddChannelAdapter mAdapter;

    private class ViewHolder
    {
        private final TextView title;
        private final NetworkImageView logo;
        private final View arrowsContainer;
        private final ImageView removeButton;

        private ViewHolder(View view)
        {
            title = (TextView) view.findViewById(R.id.title);
            logo = (NetworkImageView) view.findViewById(R.id.logo);
            arrowsContainer = view.findViewById(R.id.up_down_arrows_container);
            removeButton = (ImageView) view.findViewById(R.id.btn_remove_channel);
        }
    }

    public ChannelListAdapter(Context context)
    {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.mEditMode = false;
        this.mPickedPosition = -1;
    }

    public void setPickedPosition(int position)
    {
        this.mPickedPosition = position;
    }

    public void setAdapter(AddChannelAdapter adapter)
    {
        mAdapter = adapter;
    }

    public void addChannels(Collection<Channel> channels)
    {
        mChannels.addAll(channels);
        notifyDataSetChanged();
    }

    public void setEditMode(boolean value)
    {
        mEditMode = value;
    }

    /**
     * Returns the live list, not a copy. Changes made through it do not notify the view.
     */
    public List<Channel> getChannels()
    {
        return mChannels;
    }

    @Override
    public int getCount()
    {
        return mChannels.size();
    }

    @Override
    public Channel getItem(int position)
    {
        return mChannels.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so ids shift after insert, swap or remove.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        ViewHolder holder;
        if (view == null)
        {
            view = mInflater.inflate(R.layout.channel_edit_item, parent, false);

            holder = new ViewHolder(view);

            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        final Channel channel = getItem(position);

        if (!mEditMode)
        {
            holder.removeButton.setVisibility(View.GONE);
            holder.arrowsContainer.setVisibility(View.GONE);
        } else
        {
            holder.removeButton.setVisibility(View.VISIBLE);
            // A new listener is bound on each getView call and captures the position at bind time.
            // Each removal calls notifyDataSetChanged, which rebinds the rows with their new
            // positions.
            holder.removeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Channel ch = getChannels().get(position);
                    mAdapter.enable(ch);
                    remove(position);
                }
            });
            holder.arrowsContainer.setVisibility(View.VISIBLE);
        }

        // Both branches set the background because views are recycled. Otherwise a reused row
        // could keep an earlier highlight.
        if (mPickedPosition == position)
        {
            holder.logo.setBackgroundColor(ThemeService.getInstance().getTheme().primaryColor);
            holder.arrowsContainer.setBackgroundColor(ThemeService.getInstance().getTheme().primaryColor);
        } else
        {
            holder.logo.setBackgroundResource(R.color.semi_black);
            holder.arrowsContainer.setBackgroundResource(R.color.semi_black);
        }

        if (channel.hasPoster())
        {
            holder.logo.setImageUrl(channel.posterUrl, Traxis.getDefaultImageLoader());
        } else
        {
            // Passing a null URL clears any logo left on a recycled view.
            holder.logo.setImageUrl(null, Traxis.getDefaultImageLoader());
        }

        holder.title.setText(channel.name);

        return view;
    }

    public void insert(int position, Object object)
    {
        // object is cast to Channel, so passing any other type throws ClassCastException.
        mChannels.add(position, (Channel) object);
        notifyDataSetChanged();
    }

    public void swap(int position1, int position2)
    {
        // Used for reordering. Both positions must be valid indices, or Collections.swap throws
        // IndexOutOfBoundsException.
        Collections.swap(mChannels, position1, position2);
        notifyDataSetChanged();
    }

    public void remove(int position)
    {
        mChannels.remove(position);
        notifyDataSetChanged();
    }
}
