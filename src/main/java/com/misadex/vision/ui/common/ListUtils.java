package com.misadex.vision.ui.common;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListUtils {

    /**
     * Sets the list's height to fit every row, so it does not scroll on its own. Each row is built
     * fresh through getView with no recycled view.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {

            int totalHeight = 0;
            int listWidth = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
            int widthSpec = listWidth > 0
                    ? View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.UNSPECIFIED;

            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, listView);
                if (listItem instanceof ViewGroup && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    // give item groups explicit wrap_content params before measuring on API 19 and below
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Rows are measured at the list's content width once it is known, so text wraps
                // as it will on screen.
                listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();

            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds dividers between rows only. Example: three 50 px rows with 2 px dividers give
            // 154 px. An empty adapter gives zero.
            params.height = totalHeight
                    + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();

        }

    }

}
