/*
 * Scrollable row that builds one view per adapter position and lays them side by side inside a
 * single horizontal LinearLayout.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvavo.android.R;

public class HorizontalList extends HorizontalScrollView {
    public HorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor, a sample add-attachment image is shown in place of adapter
        // content.
        if (isInEditMode()) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.applause_add_attachment);
            addView(imageView);
        }
    }

    public HorizontalList(Context context) {
        super(context);
    }


    public void setAdapter(ScreenshotsAdapter adapter) {
        // A HorizontalScrollView accepts only one direct child, so the old row is removed before
        // init adds a new one.
        removeAllViews();
        init(adapter);
    }

    public void init(ScreenshotsAdapter adapter) {
        LinearLayout layout = new LinearLayout(getContext());

        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        for ( int i=0; i < adapter.getCount(); i++) {
            // Views are requested with no view to recycle and no parent, so each call builds fresh
            // views.
            View v = adapter.getView(i, null, null);
            v.setClickable(true);
            layout.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        addView(layout, getLayoutParams());
    }

}
