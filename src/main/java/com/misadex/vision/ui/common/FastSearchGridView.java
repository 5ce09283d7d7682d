/*
 * Draws a column of section labels along the grid's right edge when enabled, and turns touches in
 * that strip into jumps to the first item of a section. Labels come from a MediaArrayAdapter, or
 * from a SectionedAdapter that has an indexer; sections holding items are drawn white and the rest
 * dark gray. onDraw stores the strip centre and row height that onTouchEvent reads, so the strip
 * responds only after a draw with sections. setScrollVisibility turns both drawing and touch
 * handling on.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import java.util.BitSet;

import com.misadex.vision.R;
import com.misadex.vision.ui.movies.MediaArrayAdapter;

public class FastSearchGridView extends GridView {

    private static final String TAG = "FastSearchGridView";
    /**
     * Width of the label strip in pixels, read from a dimension resource.
     */
    private final int mScrollSizeDp;
    private final Paint mTextPaint = new Paint();
    private final Paint mInactiveTextPaint = new Paint();
    private boolean mScrollVisibility = false;
    /**
     * Horizontal centre of the strip, set in onDraw; labels are centre-aligned on it.
     */
    private float mFastScrollX;
    /**
     * Height of one label row in pixels; it stays 0 until a draw with sections, and onTouchEvent
     * ignores the strip while it is 0.
     */
    private int mIndexSize;

    public FastSearchGridView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastSearchGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mScrollSizeDp = getResources().getDimensionPixelSize(R.dimen.movies_all_list_scroll_size);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.movies_all_list_text_size));
        mInactiveTextPaint.setColor(Color.DKGRAY);
        mInactiveTextPaint.setTextAlign(Paint.Align.CENTER);
        mInactiveTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.movies_all_list_text_size));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mScrollVisibility) {
            String[] sectionList = null;

            final ListAdapter adapter = getAdapter();
            if (adapter != null) {
                if (adapter instanceof MediaArrayAdapter) {
                    sectionList = (String[]) ((MediaArrayAdapter) adapter).getSections();
                } else if (adapter instanceof SectionedAdapter) {
                    if (((SectionedAdapter) adapter).hasIndexer()) {
                        sectionList = (String[]) ((SectionIndexer) adapter).getSections();
                    }
                }
            }

            // No usable sections means no labels, and the row height from any earlier draw is
            // kept.
            if (sectionList == null) {
                return;
            }

            if (sectionList.length > 0) {
                // Example: a width of 1000 and a 40 px strip put the centre at 980.
                mFastScrollX = getWidth() - mScrollSizeDp / 2;
                // Rows share the padded height evenly, rounded down: 600 px for 27 sections gives
                // 22 px rows.
                mIndexSize = (getHeight() - getPaddingTop() - getPaddingBottom()) / sectionList.length;

                // Starts empty, so an adapter that supplies no used-section list draws no labels.
                int[] usedSectionList = {};
                if (adapter instanceof SectionedAdapter) {
                    usedSectionList = ((SectionedAdapter) getAdapter()).getUsedSectionNumbers();
                } else if (adapter instanceof MediaArrayAdapter) {
                    final SectionIndexer indexer = ((MediaArrayAdapter) adapter).getIndexer();
                    if (indexer instanceof FastSearchIndexer) {
                        usedSectionList = ((FastSearchIndexer) indexer).getUsedSectionIndexes();
                    } else {
                        Log.e(TAG, "FastSearchIndexer should be used for FastSearchGridView.");
                    }
                }
                if (usedSectionList.length > 0) {
                    // One bit per section index.
                    final BitSet usedSectionMask = new BitSet();
                    for (int i = 0; i < usedSectionList.length; i++) {
                        usedSectionMask.set(usedSectionList[i]);
                    }

                    for (int i = 0; i < sectionList.length; ++i) {
                        final Paint textPaint =
                                usedSectionMask.get(i) ? mTextPaint : mInactiveTextPaint;

                        // Each label's baseline sits at the bottom of its row: with top padding 10
                        // and 22 px rows, section 0 is drawn at y 32.
                        canvas.drawText(sectionList[i],
                                mFastScrollX,
                                getPaddingTop() + mIndexSize * (i + 1),
                                textPaint);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final float x = ev.getX();
        // The strip begins half its width left of the centre, so with the example values touches
        // at x 960 and beyond are handled here.
        if (mScrollVisibility && mIndexSize > 0 && x >= mFastScrollX - mScrollSizeDp / 2) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    // Row under the finger: y 60 with top padding 10 and 22 px rows gives section
                    // 2.
                    int sectionIndex = ((int) ev.getY() - getPaddingTop()) / mIndexSize;
                    int selectionIndex = -1;
                    final ListAdapter adapter = getAdapter();
                    if (adapter instanceof SectionIndexer) {
                        selectionIndex = ((SectionIndexer) adapter).getPositionForSection(sectionIndex);
                    }

                    // A section with no item gives -1 and the selection stays where it is, yet the
                    // event is still consumed below.
                    if (selectionIndex >= 0) {
                        setSelection(selectionIndex);
                    }

                    return true;
                }
            }
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Only stores the flag; labels appear on the next draw.
     */
    public void setScrollVisibility(final boolean visible) {
        mScrollVisibility = visible;
    }

}
