/*
 * Lays out home cells in a ScrollView holding one horizontal row of equal-weight vertical columns,
 * with the column count fixed at construction from the orientation. addItem places each cell in
 * the column with the smallest tracked height and adds the cell's measured height to that column's
 * running total, and clear empties the columns and zeroes the totals. Click and scroll listeners
 * are optional; the click listener is set on the cells, and the scroll listener is called from
 * onScrollChanged.
 */
package com.misadex.vision.ui.home;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertically scrolling grid of home cells of different heights. Cells are added one by one; each
 * goes into the column that is shortest so far, so the columns stay about the same height. Two
 * columns in portrait, three in landscape.
 */
public class StaggeredGridView extends ScrollView {

    public interface OnScrollListener {
        void onScroll();

        void onBottom();

        void onTop();
    }

    private static final int COLUMNS_PORTRAIT = 2;
    private static final int COLUMNS_LANDSCAPE = 3;

    private final LinearLayout[] mColumns;
    /**
     * Running height per column, kept by addItem and zeroed by clear; it is the sum of the cells'
     * measured heights, not read back from the laid-out columns.
     */
    private final int[] mColumnHeights;
    private View.OnClickListener mItemOnClickListener;
    private OnScrollListener mOnScrollListener;

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The orientation is read only here, so the column count stays fixed for the life of the
        // view.
        int columnCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? COLUMNS_LANDSCAPE : COLUMNS_PORTRAIT;

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mColumns = new LinearLayout[columnCount];
        mColumnHeights = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 gives each column an equal share of the row's width.
            row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            mColumns[i] = column;
        }
    }

    /**
     * Adds the cell's view below the shortest column. The cell's height is measured at the
     * column's width.
     */
    public void addItem(HomeItemTablet item) {
        // Ties go to the lowest index: heights {300, 200, 200} pick column 1.
        int shortest = 0;
        for (int i = 1; i < mColumns.length; i++) {
            if (mColumnHeights[i] < mColumnHeights[shortest]) {
                shortest = i;
            }
        }
        LinearLayout column = mColumns[shortest];
        View view = item.getView(LayoutInflater.from(getContext()), column);
        if (mItemOnClickListener != null) {
            view.setOnClickListener(mItemOnClickListener);
        }
        column.addView(view);

        // Before the first layout getWidth() is 0, so the screen width is used instead; a 1080 px
        // width with 24 px padding on each side and two columns gives (1080 - 48) / 2 = 516 px per
        // column.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / mColumns.length;
        // An unspecified height lets the cell report its full natural height at the column's
        // width, which is the value the running total needs.
        view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mColumnHeights[shortest] += view.getMeasuredHeight();
    }

    /** Removes all cells. */
    public void clear() {
        for (int i = 0; i < mColumns.length; i++) {
            mColumns[i].removeAllViews();
            mColumnHeights[i] = 0;
        }
        // Scrolls back to the top so a refilled grid starts from its first cells.
        scrollTo(0, 0);
    }

    /** Listener for clicks on the cells, set on the cells added from now on and on those shown. */
    public void setItemOnClickListener(View.OnClickListener listener) {
        mItemOnClickListener = listener;
        for (LinearLayout column : mColumns) {
            for (int i = 0; i < column.getChildCount(); i++) {
                column.getChildAt(i).setOnClickListener(listener);
            }
        }
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener == null) {
            return;
        }
        mOnScrollListener.onScroll();
        // onTop fires at t <= 0; otherwise onBottom fires once the visible bottom t + getHeight()
        // reaches the child's height, as with t = 1200, height 800 and child height 2000. Both
        // come after onScroll and can fire again on each scroll step at an edge.
        if (t <= 0) {
            mOnScrollListener.onTop();
        } else if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
            mOnScrollListener.onBottom();
        }
    }
}
