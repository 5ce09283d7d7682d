/*
 * ListView that, when scroll visibility is on, reserves a strip on its right for section labels
 * and jumps to a section's first row when that strip is touched. setAdapter captures the labels
 * from a SectionedAdapter that has an indexer, onDraw lays them out and stores the strip edge and
 * row height, and onTouchEvent reads those stored values. Both onDraw and onTouchEvent cast the
 * adapter to SectionedAdapter, and drawing needs the labels captured in setAdapter.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.BitSet;

import com.misadex.vision.R;

public class FastSearchListView extends ListView {

    private static final String TAG = "FastSearchListView";

    /**
     * Strip width in pixels; label text is drawn at half this size.
     */
    private final int scrollSizeDP;
    private final Paint textPaint;
    private final Paint inactiveTextPaint;
    private boolean scrollVisibility;
    private final Context context;

    private float fastScrollX;
    private int indexSize;
    private String[] sections;
    /**
     * Label last picked by touch, used only for logging.
     */
    private String section;

    public FastSearchListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastSearchListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        scrollVisibility = false;
        scrollSizeDP = getResources().getDimensionPixelSize(R.dimen.recording_list_scroll_size);
        textPaint = new Paint();
        this.context = context;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(scrollSizeDP / 2);
        inactiveTextPaint = new Paint();
        inactiveTextPaint.setColor(Color.DKGRAY);
        inactiveTextPaint.setTextSize(scrollSizeDP / 2);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Padding follows the flag only here, so a change made through setScrollVisibility reaches
        // the padding at the next drawable state change; the other three paddings are reset to 0
        // each time.
        setPadding(0, 0, scrollVisibility ? scrollSizeDP : 0, 0);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (scrollVisibility) {
            // Left edge of the strip; unlike the grid view, labels start from this edge instead of
            // being centred.
            fastScrollX = getWidth() - scrollSizeDP;

            indexSize = (getHeight() - getPaddingTop() - getPaddingBottom()) / sections.length;
            int[] usedSectionList = ((SectionedAdapter) getAdapter()).getUsedSectionNumbers();
            final BitSet usedSectionMask = new BitSet();
            for (int i = 0; i < usedSectionList.length; i++) {
                // One bit per section index, as in the grid's mask.
                usedSectionMask.set(usedSectionList[i]);
            }

            for (int i = 0; i < sections.length; ++i) {
                final Paint textPaint =
                        usedSectionMask.get(i) ? this.textPaint : inactiveTextPaint;

                // Paint keeps its default left alignment, so each label starts half a text size
                // past the edge: a 40 px strip gives 20 px text starting 10 px in.
                canvas.drawText(sections[i],
                        fastScrollX + textPaint.getTextSize() / 2,
                        getPaddingTop() + indexSize * (i + 1),
                        textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final float x = ev.getX();
        if (scrollVisibility && indexSize > 0 && x >= fastScrollX) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    // Row index from raw y, without subtracting the top padding. Out-of-range
                    // rows fall through to ListView.
                    final int selection = (int) ev.getY() / indexSize;
                    // Example: y 130 with 25 px rows gives row 5, handled only if at least six
                    // labels exist.
                    if (selection >= 0 && selection < sections.length) {
                        section = sections[selection];

                        Log.d(TAG, "Selection: " + section);

                        // The adapter's position for the touched label goes straight to
                        // setSelection.
                        setSelection(((SectionedAdapter) getAdapter()).getPositionForSection(selection));
                        return true;
                    }
                }
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);

        // Labels are replaced only when the new adapter has an indexer; otherwise the previous
        // array is kept.
        if (adapter != null) {
            if (((SectionedAdapter) adapter).hasIndexer()) {
                sections = (String[]) ((SectionIndexer) adapter).getSections();
            }
        }
    }

    /**
     * @return the scrollVisibility
     */
    public boolean isScrollVisibility() {
        return scrollVisibility;
    }

    /**
     * @param scrollVisibility the scrollVisibility to set
     */
    public void setScrollVisibility(final boolean scrollVisibility) {
        // Only stores the flag; padding and drawing pick it up later.
        this.scrollVisibility = scrollVisibility;
    }
}
