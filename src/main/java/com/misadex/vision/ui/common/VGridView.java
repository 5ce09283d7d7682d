/*
 * Spreads a media list over side-by-side ListViews, one per column, filled row-major so item k
 * lands in column k mod columns at row k / columns. Layout attributes give the row limit, an
 * optional fixed column count and whether event or movie layouts and sizes apply. setAdapter must
 * be called before splitAdapter, which takes only the count from its argument and the items from
 * the stored adapter. Tapping an item opens a detail screen chosen by media type.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MediaArrayAdapter;
import com.misadex.vision.ui.movies.MovieDetailActivity;

/**
 * Custom view to split an adapter into multiple listviews in a grid
 */
public class VGridView extends LinearLayout {

    private MediaArrayAdapter mAdapter;
    private int mMaxRows;
    private int mMaxCols;
    private int mColumns;

    private int mType;
    private final static int TYPE_EVENTS = 0;
    private final static int TYPE_MOVIES = 1;

    public VGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VGridView, 0, 0);

        try {
            // styleable indices: 0 = max columns, 1 = max rows, 2 = media type
            mMaxRows = a.getInteger(1, 0);
            mMaxCols = a.getInteger(0, 0);
            mType = a.getInteger(2, TYPE_EVENTS);
        } finally {
            a.recycle();
        }
    }

    /**
     * The argument and the stored adapter must hold the same items, and max rows must be positive.
     */
    public void splitAdapter(final MediaArrayAdapter fakeAdapter) {
        MediaArrayAdapter adapter;
        int itemCount = fakeAdapter.getCount();

        // Rows actually used per column, which sizes each column's height: 3 items with 4 rows
        // give 3, 10 items give 4.
        int itemsInCol = (itemCount < mMaxRows) ? itemCount % mMaxRows : mMaxRows;

        if (mMaxCols != 0) {
            mColumns = mMaxCols;
        } else {
            // Without a fixed column count, columns are the item count over rows rounded up: 10
            // items in 4 rows give 3 columns.
            mColumns = (int) Math.ceil((double) itemCount / (double) mMaxRows);
        }

        for (int i = 0; i < mColumns; i++) {
            if (mType != TYPE_MOVIES)
                adapter = new MediaArrayAdapter(getContext(), R.layout.event_recommendation_item);
            else
                adapter = new MediaArrayAdapter(getContext(), R.layout.movie_recommendation_item);

            for (int j = 0; j < mMaxRows; j++) {
                // With 10 items and 3 columns, column 0 gets items 0, 3, 6, 9 and column 1 gets 1,
                // 4, 7; with a fixed column count, items beyond columns times rows are left out.
                if (j * mColumns + i < itemCount) {
                    adapter.add(mAdapter.getItem(j * mColumns + i));

                }
            }

            ListView col = new ListView(getContext());
            AbsListView.LayoutParams layoutParams;
            if (mType != TYPE_MOVIES) {
                // Height fits the used rows plus the spacing between them: 4 items take 4 item
                // heights and 3 gaps.
                layoutParams = new AbsListView.LayoutParams(
                        getResources().getDimensionPixelOffset(R.dimen.event_recommendation_item_width),
                        getResources().getDimensionPixelSize(R.dimen.event_recommendation_item_height) * itemsInCol + (itemsInCol - 1) * getResources().getDimensionPixelSize(R.dimen.epg_grid_spacing)
                );
            } else {
                layoutParams = new AbsListView.LayoutParams(
                        getResources().getDimensionPixelOffset(R.dimen.movie_item_width),
                        getResources().getDimensionPixelSize(R.dimen.movie_item_height) * itemsInCol + (itemsInCol - 1) * getResources().getDimensionPixelSize(R.dimen.epg_grid_spacing)
                );
            }

            Drawable divider = getResources().getDrawable(R.drawable.transparent_divider_vertical);
            col.setDivider(divider);
            col.setLayoutParams(layoutParams);
            col.setAdapter(adapter);
            // Each listener captures its own column's adapter, so positions map into that column,
            // not the full list.
            final MediaArrayAdapter columnAdapter = adapter;
            col.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Media media = columnAdapter.getItem(position);

                    // Type 1 opens the media detail screen with the whole item, type 2 the movie
                    // detail screen by title id; other types are ignored.
                    switch (media.type) {
                        case 1:
                            Intent intent = MediaDetailActivity.createIntent(media);
                            getContext().startActivity(intent);
                            break;
                        case 2:
                            Intent intentMovie = MovieDetailActivity.createIntent(media.titleId);
                            getContext().startActivity(intentMovie);
                            break;
                    }
                }
            });
            addView(col);
        }

        requestLayout();
    }

    public MediaArrayAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(MediaArrayAdapter adapter) {
        mAdapter = adapter;
    }
}
