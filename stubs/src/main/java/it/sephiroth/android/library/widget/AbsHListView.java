/*
 * Stand-in for the AbsHListView of the it.sephiroth HListView library (not served by any
 * registry): the base of the horizontal list. It lays its children out left to right, scrolls
 * them sideways by dragging, turns a tap into an item click and keeps the checked items of a
 * choice mode. Written from the app's calls.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;

    private int mChoiceMode = CHOICE_MODE_NONE;
    private final SparseBooleanArray mCheckStates = new SparseBooleanArray();

    private final int mTouchSlop;
    private float mDownX;
    private int mDownScrollX;
    private boolean mDragging;
    private int mContentWidth;
    private int mPendingSelection = -1;

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Builds the children again from the header views, the adapter and the footer views; the child
     * at index i shows list position i.
     */
    abstract void fillChildren();

    /** Whether a tap on the given list position is an item click. */
    abstract boolean isItemClickable(int position);

    /** The id passed to the item-click listener for the given list position. */
    abstract long getItemIdAt(int position);

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
        mCheckStates.clear();
    }

    /**
     * Checks or unchecks a list position. In single choice mode checking one position unchecks the
     * others. Nothing is kept without a choice mode. The children are bound again, so adapters
     * that read isItemChecked in getView show the new state.
     */
    public void setItemChecked(int position, boolean value) {
        if (mChoiceMode == CHOICE_MODE_NONE) {
            return;
        }
        if (value && mChoiceMode == CHOICE_MODE_SINGLE) {
            mCheckStates.clear();
        }
        if (value) {
            mCheckStates.put(position, true);
        } else {
            mCheckStates.delete(position);
        }
        fillChildren();
    }

    public boolean isItemChecked(int position) {
        return mChoiceMode != CHOICE_MODE_NONE && mCheckStates.get(position);
    }

    /** Shows the checked state on a child: Checkable views are checked, others activated. */
    void showCheckedState(View child, int position) {
        boolean checked = isItemChecked(position);
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(checked);
        } else {
            child.setActivated(checked);
        }
    }

    /**
     * In a choice mode the clicked position is checked (single) or toggled (multiple) before the
     * listener is called.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mChoiceMode == CHOICE_MODE_SINGLE) {
            setItemChecked(position, true);
        } else if (mChoiceMode == CHOICE_MODE_MULTIPLE) {
            setItemChecked(position, !isItemChecked(position));
        }
        return super.performItemClick(getChildAt(position) != null ? getChildAt(position) : view, position, id);
    }

    /** Scrolls the list so that the given position starts at the left edge, once it is laid out. */
    public void setSelection(int position) {
        mPendingSelection = position;
        requestLayout();
    }

    private void scrollToPosition(int position) {
        View child = getChildAt(position);
        if (child != null) {
            scrollTo(clampScrollX(child.getLeft() - getPaddingLeft()), 0);
        }
    }

    private int clampScrollX(int x) {
        return Math.max(0, Math.min(x, mContentWidth - getWidth()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int contentWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height));
            contentWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int height = resolveSize(maxHeight + verticalPadding, heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // children that match the list's height get it once it is known
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE && child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(Math.max(0, height - verticalPadding), MeasureSpec.EXACTLY));
                }
            }
        }
        setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        mContentWidth = left + getPaddingRight();
        if (mPendingSelection >= 0) {
            int position = mPendingSelection;
            mPendingSelection = -1;
            scrollToPosition(position);
        } else {
            scrollTo(clampScrollX(getScrollX()), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                if (mDragging) {
                    scrollTo(clampScrollX((int) (mDownScrollX - (ev.getX() - mDownX))), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (position >= 0 && isItemClickable(position)) {
                        performItemClick(getChildAt(position), position, getItemIdAt(position));
                    }
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownScrollX = getScrollX();
        mDragging = false;
    }

    private void checkDrag(MotionEvent ev) {
        if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /** The list position under a point in this view's coordinates, or -1. */
    private int pointToPosition(int x, int y) {
        int contentX = x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && contentX >= child.getLeft() && contentX < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Layout parameters of the list's children; viewType remembers which adapter view type a child
     * was made for, so it is only handed back to the adapter for the same type.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        int viewType = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
