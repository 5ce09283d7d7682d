/*
 * Helps lay out and select grid items. One helper returns a one-shot layout listener that pads the
 * grid equally on both sides so its columns sit centred in the parent. The other clears every
 * checked item.
 */
package com.misadex.vision.ui.style;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

public class GridViewUtil {
    public static ViewTreeObserver.OnGlobalLayoutListener createGridViewCenteringListener(final GridView gridView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes the centring run only once, on the first layout
                // pass, when the column width and parent width are known.
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View parent = ((View)gridView.getParent());
                int col = gridView.getNumColumns();

                // For example, 3 columns of 100 with getHorizontalSpacing() 10 give 3 * 110 - 10 =
                // 320. A parent of 400 then gives p = 40.
                int width = col * (gridView.getColumnWidth()+gridView.getHorizontalSpacing()) - gridView.getHorizontalSpacing();

                // Half of the spare width goes on each side; integer division drops an odd
                // leftover pixel.
                int p = (parent.getWidth() - width ) / 2;

                gridView.setPadding(p, gridView.getPaddingTop(), p, gridView.getPaddingBottom());
            }
        };
    }

    public static void clearChecked(GridView gridView) {
        gridView.clearChoices();
        for (int i=0; i<gridView.getCount();i++) {
            gridView.setItemChecked(i, false);
        }
    }
}
