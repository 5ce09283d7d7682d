/*
 * RecyclerView that lays its items out in a single left-to-right row with a fixed gap after each
 * item. Every constructor leads to the three-argument one, which installs the layout manager and
 * the spacing decoration, so callers need no layout setup.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misadex.vision.R;

public class HorizontalRecyclerView extends RecyclerView
{
    public HorizontalRecyclerView(Context context) {
        this(context, null);
    }
    public HorizontalRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,  defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addItemDecoration(new ItemSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.my_sports_playlist_vertical_spacing)));
    }

    /**
     * Gives every item, the last one included, a right offset equal to the spacing read from
     * resources.
     */
    private class ItemSpacingDecoration extends ItemDecoration {

        private final int dividerWidth;

        ItemSpacingDecoration(int dividerWidth) {
            this.dividerWidth = dividerWidth;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.right = dividerWidth;
        }
    }
}
