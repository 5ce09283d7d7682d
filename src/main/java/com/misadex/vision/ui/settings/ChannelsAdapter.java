/*
 * Binds channels from BaseChannelsAdapter to rows built from a layout chosen by the caller. A row
 * shows the channel logo when the channel has a poster URL and its name as text otherwise. Row
 * views are reused through a ViewHolder stored in the view's tag, and selection can be switched
 * off for all rows through isEnabled.
 */
package com.misadex.vision.ui.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.common.Button;

import java.util.Collection;

class ChannelsAdapter extends BaseChannelsAdapter {
	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public final NetworkImageView logo;
		public final TextView logoFallback;
		public final TextView upDownArrows;
		public final Button title;

		public ViewHolder(View view) {
			this.logo = (NetworkImageView) view.findViewById(R.id.logo);
			this.logoFallback = (TextView) view.findViewById(R.id.logo_fallback);
			this.upDownArrows = (TextView) view.findViewById(R.id.up_down_arrows);
			this.title = (Button) view.findViewById(R.id.title);
		}
	}

	boolean mSortingEnabled = false;
	private boolean mSelectionEnabled = true;

	private int mLayoutRes;

	ChannelsAdapter(Context context, Collection<Channel> collection, int layoutRes) {
		super(context, collection);
		mLayoutRes = layoutRes;
	}

	public void setSelectionEnabled(boolean enabled) {
		mSelectionEnabled = enabled;
	}

	public void setSortingEnabled(boolean enabled) {
		mSortingEnabled = enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Channel channel = getItem(position);
		ViewHolder holder;

		View view;
		if (convertView != null) {
			view = convertView;
			// A recycled view carries the holder that was set when it was first inflated.
			holder = (ViewHolder) view.getTag();
		} else {
			view = mInflater.inflate(mLayoutRes, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		}
		// Both branches set the visibility of both views, because a recycled row may still be in
		// the other state from its previous channel.
		if (channel.posterUrl == null) {
			holder.logo.setVisibility(View.GONE);
			holder.logoFallback.setText(channel.name);
			holder.logoFallback.setVisibility(View.VISIBLE);
		} else {
			// The logo is loaded through the shared default image loader.
			holder.logo.setImageUrl(channel.posterUrl, Traxis.getDefaultImageLoader());
			holder.logo.setVisibility(View.VISIBLE);
			holder.logoFallback.setVisibility(View.GONE);
		}
		holder.title.setText(channel.name);
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// While selection is disabled, every row reports itself disabled, whatever the base class
		// says.
		return mSelectionEnabled && super.isEnabled(position);
	}
}
