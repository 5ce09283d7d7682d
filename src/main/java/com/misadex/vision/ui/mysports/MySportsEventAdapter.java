/*
 * Turns a list of events into list rows, creating each row as a MySportsEventItemView with the
 * adapter's item type and width. Recycled rows are rebound to the event at their position.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ch.brironex.tv.traxis.model.MySportsEvent;

import com.misadex.vision.ui.common.BaseListAdapter;

import java.util.List;

class MySportsEventAdapter extends BaseListAdapter<MySportsEvent> {

    private final Context mContext;
    private int mItemType;
    /**
     * Stays 0 unless the four-argument constructor sets it; item views ignore a 0 width.
     */
    private int mItemWidth;

    MySportsEventAdapter(Context context, List<MySportsEvent> items) {
        super(items);
        mContext = context;
        mItemType = MySportsEventItemView.TYPE_EVENT;
    }

    MySportsEventAdapter(Context context, List<MySportsEvent> items, int itemType) {
        super(items);
        mContext = context;
        mItemType = itemType;
    }

    MySportsEventAdapter(Context context, List<MySportsEvent> items, int itemType, int itemWidth) {
        super(items);
        mContext = context;
        mItemType = itemType;
        mItemWidth = itemWidth;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MySportsEvent event = getItem(position);

        // Type and width are fixed when a row is built, so a recycled row keeps them and only its
        // event changes.
        if (convertView == null) {
            convertView = new MySportsEventItemView(mContext, mItemType, mItemWidth);
        }

        ((MySportsEventItemView)convertView).setEvent(event);

        return convertView;
    }
}
