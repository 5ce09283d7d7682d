package com.misadex.vision.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by drag and drop, and into which objects dragged from
 * other views (e.g. a channel from AddChannelView, passed as the drag's local state) can be dropped.
 * The list does not change the data itself: a {@link DragDropListWrapper} does.
 * <ul>
 * <li>{@link #startDragDrop(int)} drags the row at that position; while the drag moves over other
 * rows, the dragged row is swapped with the row under it.</li>
 * <li>An object the wrapper accepts is inserted at the row under the pointer when the drag enters
 * the list, moves with the pointer like a row, and is removed again if the drag leaves the list
 * before it is dropped.</li>
 * </ul>
 */
public class DragDropListView extends ListView {

    /**
     * Changes the list's data for the drag and drop.
     */
    public interface DragDropListWrapper {
        /** Whether an object dragged from elsewhere can be inserted into this list. */
        boolean accepts(Object object);

        void insert(int position, Object object);

        void swap(int fromPosition, int toPosition);

        void remove(int position);
    }

    /** Local state of a drag started by {@link #startDragDrop(int)}. */
    private static final Object ROW_DRAG = new Object();

    /** Share of the list's height at each end where a drag scrolls the list. */
    private static final float SCROLL_ZONE = 0.15f;

    private DragDropListWrapper mWrapper;

    /** Position of the row being dragged, or -1 while the dragged object is not in the list. */
    private int mDragPosition = -1;

    public DragDropListView(Context context) {
        super(context);
    }

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragDropListWrapper(DragDropListWrapper wrapper) {
        mWrapper = wrapper;
    }

    /**
     * Starts dragging the row at the given position, if it is on screen.
     */
    public void startDragDrop(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || mWrapper == null) {
            return;
        }
        mDragPosition = position;
        row.startDrag(null, new View.DragShadowBuilder(row), ROW_DRAG, 0);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        final Object object = event.getLocalState();
        final boolean rowDrag = object == ROW_DRAG;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                if (!rowDrag) {
                    mDragPosition = -1;
                }
                return mWrapper != null && (rowDrag || mWrapper.accepts(object));
            case DragEvent.ACTION_DRAG_ENTERED:
                if (!rowDrag && mDragPosition < 0) {
                    int position = pointToPosition((int) event.getX(), (int) event.getY());
                    if (position == INVALID_POSITION) {
                        position = getCount();
                    }
                    mWrapper.insert(position, object);
                    mDragPosition = position;
                }
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                moveTo((int) event.getX(), (int) event.getY());
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                if (!rowDrag && mDragPosition >= 0) {
                    mWrapper.remove(mDragPosition);
                    mDragPosition = -1;
                }
                return true;
            case DragEvent.ACTION_DROP:
            case DragEvent.ACTION_DRAG_ENDED:
                mDragPosition = -1;
                return true;
            default:
                return false;
        }
    }

    /** Swaps the dragged row with the row under the point and scrolls near the list's ends. */
    private void moveTo(int x, int y) {
        if (mDragPosition < 0) {
            return;
        }
        int target = pointToPosition(x, y);
        if (target != INVALID_POSITION && target != mDragPosition) {
            mWrapper.swap(mDragPosition, target);
            mDragPosition = target;
        }
        int zone = (int) (getHeight() * SCROLL_ZONE);
        if (y < zone) {
            smoothScrollBy(-zone, 100);
        } else if (y > getHeight() - zone) {
            smoothScrollBy(zone, 100);
        }
    }
}
