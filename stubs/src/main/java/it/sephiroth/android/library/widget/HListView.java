/*
 * Stand-in for the HListView of the it.sephiroth HListView library (not served by any registry):
 * a horizontal list of the adapter's views between fixed header and footer views. List positions
 * count the headers first, as item clicks and checked states report them. Written from the app's
 * calls.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {

    /** A header or footer view and whether a tap on it is an item click. */
    private static class FixedViewInfo {
        final View view;
        final boolean isSelectable;

        FixedViewInfo(View view, boolean isSelectable) {
            this.view = view;
            this.isSelectable = isSelectable;
        }
    }

    private final List<FixedViewInfo> mHeaderViewInfos = new ArrayList<>();
    private final List<FixedViewInfo> mFooterViewInfos = new ArrayList<>();
    private List<View> mItemViews = new ArrayList<>();
    private ListAdapter mAdapter;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds a view before the adapter's items; data is not kept. */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        mHeaderViewInfos.add(new FixedViewInfo(v, isSelectable));
        fillChildren();
    }

    /** Adds a view after the adapter's items; data is not kept. */
    public void addFooterView(View v, Object data, boolean isSelectable) {
        mFooterViewInfos.add(new FixedViewInfo(v, isSelectable));
        fillChildren();
    }

    public int getHeaderViewsCount() {
        return mHeaderViewInfos.size();
    }

    public int getFooterViewsCount() {
        return mFooterViewInfos.size();
    }

    @Override
    public ListAdapter getAdapter() {
        // Returns the adapter exactly as it was set, whereas the library's HListView, like
        // ListView, hands back a HeaderViewListAdapter wrapping it once header or footer views
        // have been added.
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mItemViews = new ArrayList<>();
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        fillChildren();
    }

    @Override
    void fillChildren() {
        List<View> oldItemViews = mItemViews;
        List<View> itemViews = new ArrayList<>();
        removeAllViewsInLayout();

        for (FixedViewInfo info : mHeaderViewInfos) {
            addChild(info.view, -1);
        }
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Makes a child view for every adapter item on each fill, whether it is on screen or not,
        // whereas the library's HListView, like ListView, only makes and recycles the views that
        // are visible.
        for (int i = 0; i < count; i++) {
            int viewType = mAdapter.getItemViewType(i);
            View convertView = null;
            if (viewType >= 0 && i < oldItemViews.size()
                    && ((LayoutParams) oldItemViews.get(i).getLayoutParams()).viewType == viewType) {
                convertView = oldItemViews.get(i);
            }
            View view = mAdapter.getView(i, convertView, this);
            addChild(view, viewType);
            itemViews.add(view);
        }
        for (FixedViewInfo info : mFooterViewInfos) {
            addChild(info.view, -1);
        }
        mItemViews = itemViews;

        for (int i = 0; i < getChildCount(); i++) {
            showCheckedState(getChildAt(i), i);
        }
        requestLayout();
        invalidate();
    }

    private void addChild(View view, int viewType) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        LayoutParams lp;
        if (p == null) {
            lp = (LayoutParams) generateDefaultLayoutParams();
        } else if (p instanceof LayoutParams) {
            lp = (LayoutParams) p;
        } else {
            lp = (LayoutParams) generateLayoutParams(p);
        }
        lp.viewType = viewType;
        addViewInLayout(view, -1, lp, true);
    }

    @Override
    boolean isItemClickable(int position) {
        int headers = mHeaderViewInfos.size();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (position < headers) {
            return mHeaderViewInfos.get(position).isSelectable;
        }
        if (position < headers + count) {
            return mAdapter.isEnabled(position - headers);
        }
        return mFooterViewInfos.get(position - headers - count).isSelectable;
    }

    @Override
    long getItemIdAt(int position) {
        int item = position - mHeaderViewInfos.size();
        return mAdapter != null && item >= 0 && item < mAdapter.getCount() ? mAdapter.getItemId(item) : -1;
    }
}
