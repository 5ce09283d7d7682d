/*
 * Feeds a row of sports events to a RecyclerView, building each event view with the item type and
 * width given at construction. getItemViewType picks item or footer for each position, and
 * onCreateViewHolder and onBindViewHolder branch on that choice. When the list holds more entries
 * than the fully visible column count, the last position is drawn as a footer inflated from a
 * layout instead of its event, and the footer's click goes to the listener passed in.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ch.brironex.tv.traxis.model.MySportsEvent;

import com.misadex.vision.R;

import java.util.List;

class MySportsEventRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;

    private final Context mContext;
    private final List<MySportsEvent> mItemList;
    /**
     * Passed unchanged to every MySportsEventItemView this adapter creates. A value of zero is
     * passed through as it is.
     */
    private int mItemWidth;
    private int mItemType;
    private final int mFullyVisibleColumnsCount;
    private View.OnClickListener mFooterClickListener;

    MySportsEventRecyclerViewAdapter(Context context, List<MySportsEvent> itemList, int itemType, int itemWidth,
                                     int fullyVisibleColumnsCount, View.OnClickListener footerClickListener) {
        mContext = context;
        mItemList = itemList;
        mItemType = itemType;
        mItemWidth = itemWidth;
        mFullyVisibleColumnsCount = fullyVisibleColumnsCount;
        mFooterClickListener = footerClickListener;
    }

    private MySportsEvent getItem(int position){
        return mItemList.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            MySportsEventItemView view = new MySportsEventItemView(mContext, mItemType, mItemWidth);
            return new ItemViewHolder(view);
        }
        else {
            // Inflated with a null parent, so the view gets no layout params from the
            // RecyclerView.
            View view = View.inflate(mContext, R.layout.my_sports_playlist_footer, null);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders are left unbound because they show no event data.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            itemViewHolder.mySportsEventItemView.setEvent(getItem(position));
        }
    }

    /**
     * The footer needs more entries than fully visible columns. With 3 columns, 4 events make
     * position 3 the footer, while 3 events or an empty list give no footer.
     */
    private boolean isFooterPosition(int position){
        return getItemCount() > mFullyVisibleColumnsCount
                && position == getItemCount() - 1;
    }

    @Override
    public int getItemViewType(int position){
        if (isFooterPosition(position)) {
            return VIEW_TYPE_FOOTER;
        }
        else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder {
        private MySportsEventItemView mySportsEventItemView;

        ItemViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder builds a MySportsEventItemView for every
            // item-type holder.
            mySportsEventItemView = (MySportsEventItemView)itemView;
        }

    }

    final class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
            // The listener is read from the adapter when the holder is created, so each footer
            // holder shares the same listener.
            itemView.setOnClickListener(mFooterClickListener);
        }
    }
}
