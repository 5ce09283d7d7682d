/*
 * Shows a titled grid of channel tiles and lets the user long-press a tile to start a platform
 * drag that carries that Channel as its local state. On a long press the tile is hidden and its
 * position is passed to the adapter's drag position. When the grid receives ACTION_DRAG_ENDED, the
 * drag position is reset to -1 and the tile reappears. setAdapter must be called before any long
 * press or drag end, because both handlers use mAdapter. The view starts with all of its children
 * invisible until showContent is called.
 */
package com.misadex.vision.ui.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Channel;

import com.misadex.vision.R;

public class AddChannelView extends LinearLayout implements AdapterView.OnItemLongClickListener {
    private static final String TAG = "AddChannelView";

    private final GridView mChannelGridView;
    private final TextView mTitleTextView;

    private AddChannelAdapter mAdapter;

    private boolean mContentHidden;

    public AddChannelView(final Context context) {
        this(context, null);
    }

    public AddChannelView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddChannelView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.epg_add_channel_view, this, true);

        mChannelGridView = (GridView) findViewById(R.id.channel_grid);
        mChannelGridView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(final View v, final DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Returning true for ACTION_DRAG_STARTED is what makes the grid receive
                        // later events of this drag; without it ACTION_DRAG_ENDED never arrives
                        // and the dragged tile stays hidden.
                        return true;
                    case DragEvent.ACTION_DRAG_ENDED:
                        Log.d(TAG, "ACTION_DRAG_ENDED");
                        // The drag-ended event arrives whether or not the drop succeeded, so the
                        // tile is restored in both cases.
                        mAdapter.setDragPosition(-1);
                        return true;
                }
                return false;
            }
        });
        mChannelGridView.setOnItemLongClickListener(this);
        mTitleTextView = (TextView) findViewById(R.id.title);

        // isContentVisible reports false from construction until showContent runs.
        hideContent();
    }

    public void setAdapter(final AddChannelAdapter adapter) {
        mAdapter = adapter;
        mChannelGridView.setAdapter(adapter);
    }

    public void setChannelListName(final String name) {
        mTitleTextView.setText(getResources().getString(R.string.action_add_channel_to, name));
    }

    public void hideContent() {
        for (int index = 0; index < getChildCount(); index++) {
            // INVISIBLE rather than GONE keeps each child's space in the layout while the content
            // is hidden.
            getChildAt(index).setVisibility(INVISIBLE);
        }
        mContentHidden = true;
    }

    public void showContent() {
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setVisibility(VISIBLE);
        }
        mContentHidden = false;
    }

    public void hideHeader() {
        mTitleTextView.setVisibility(GONE);
    }

    public void hideSpacer() {
        ((Space) findViewById(R.id.channel_spacer)).setVisibility(GONE);
        // This overwrites all existing grid padding with 250 raw pixels on the right side only.
        mChannelGridView.setPadding(0, 0, 250, 0);
    }

    public boolean isContentVisible() {
        return !mContentHidden;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View item,
            final int position, final long id) {
        Log.d(TAG, "onItemLongClick");
        final Channel channel = mAdapter.getItem(position);
        // The Channel is passed as the drag's local state with no ClipData, so only a drop target
        // in the same activity can read it, through DragEvent.getLocalState.
        item.startDrag(null, new View.DragShadowBuilder(item), channel, 0);
        // The tile is hidden at once, and setDragPosition then keeps it invisible across rebinds
        // until the drag ends.
        item.setVisibility(View.INVISIBLE);
        mAdapter.setDragPosition(position);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
