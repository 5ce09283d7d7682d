/*
 * Shows two lists side by side for editing one channel list: a catalogue of all channels and a
 * drag-and-drop list of the chosen ones. The host must call addAllChannels, addMyChannelList and
 * setChannelListName before the view is built, because onViewCreated reads those fields. A channel
 * dropped into the chosen list is disabled in the catalogue, and a removed one is enabled there
 * again, so the two adapters stay in step. Each change the chosen list's adapter reports refreshes
 * the title count, and getChannelList returns the edited order.
 */
package com.misadex.vision.ui.settings;

import android.app.Fragment;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ch.brironex.tv.data.traxis.model.Channel;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.ui.common.DragDropListView;
import com.misadex.vision.ui.epg.AddChannelAdapter;
import com.misadex.vision.ui.epg.AddChannelView;
import com.misadex.vision.ui.style.ActionBarUtil;

import java.util.Collection;

public class EditChannelListFragment extends Fragment {

    private String mChannelListName;

    private DragDropListView mMyChannelListView;
    private ChannelListAdapter mMyChannelListAdapter;

    private Collection<Channel> mAllChannels;

    private AddChannelAdapter mAllChannelsAdapter;

    /**
     * Points at the same collection as mMyChannels once the view exists; it holds the catalogue
     * entries to grey out at start.
     */
    private Collection<Channel> mDisabledChannels;

    private Collection<Channel> mMyChannels;

    private View mView;

    public EditChannelListFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mView = inflater.inflate(R.layout.settings_channel_list_fragment, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The catalogue is filled from mAllChannels, which must already be set, and is shown
        // without header or spacer and with the view disabled.
        AddChannelView allChannelsView = (AddChannelView) mView.findViewById(R.id.all_channels);
        allChannelsView.setVisibility(View.VISIBLE);
        mAllChannelsAdapter = new AddChannelAdapter(getActivity());
        allChannelsView.setAdapter(mAllChannelsAdapter);
        mAllChannelsAdapter.init(mAllChannels);
        allChannelsView.showContent();
        allChannelsView.hideHeader();
        allChannelsView.hideSpacer();
        allChannelsView.setEnabled(false);


        mMyChannelListView = (DragDropListView) mView.findViewById(R.id.list);

        mMyChannelListAdapter = new ChannelListAdapter(getActivity());
        mMyChannelListAdapter.setEditMode(true);
        mMyChannelListAdapter.setAdapter(mAllChannelsAdapter);
        mMyChannelListAdapter.addChannels(mMyChannels);
        mMyChannelListView.setAdapter(mMyChannelListAdapter);

        mDisabledChannels = mMyChannels;

        // Channels already in the list are disabled in the catalogue, but only when the catalogue
        // has entries.
        if (mAllChannelsAdapter.getCount() > 0) {
            disableChannels();
        }

        // Each data change the adapter reports recomputes the title count.
        mMyChannelListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateTitleBar();
            }
        });

        mMyChannelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning true consumes the long press, so no normal item click follows it.
                startDragging(position);
                return true;
            }
        });

        mMyChannelListView.setDragDropListWrapper(new DragDropListView.DragDropListWrapper() {
            @Override
            public boolean accepts(Object o) {
                // Only Channel objects may be dropped, which the cast in insert relies on.
                return o instanceof Channel;
            }

            @Override
            public void insert(int targetPosition, Object o) {
                mMyChannelListAdapter.insert(targetPosition, o);
                mAllChannelsAdapter.disable((Channel) o);
            }

            @Override
            public void swap(int from, int to) {
                // Both positions must lie between 1 and size - 1, so row 0 never takes part in a
                // swap; with 5 rows, swap(2, 4) runs and swap(0, 3) is ignored.
                int size = mMyChannelListAdapter.getCount();
                if (from > 0 && to > 0 && from < size && to < size) {
                    mMyChannelListAdapter.swap(from, to);
                }
            }

            @Override
            public void remove(int position) {
                // The channel is read before removal so it can be enabled again in the catalogue.
                Channel channel = mMyChannelListAdapter.getChannels().get(position);
                mAllChannelsAdapter.enable(channel);
                if (mMyChannelListAdapter.getCount() >= position) {
                    mMyChannelListAdapter.remove(position);
                }
            }
        });

        updateTitleBar();
    }

    /**
     * Example: name Favourites with 3 channels gives "Favourites (3)"; with 1 or 0 channels only
     * the name shows. On devices that are not large the title is left unchanged.
     */
    private void updateTitleBar() {
        if (AuthManager.getDevice().isLarge()) {
            // on large form factors we have an activity title...
            int count = mMyChannelListAdapter.getCount();
            ActionBarUtil.setTitle(getActivity(), mChannelListName.concat(count>1 ? String.format(" (%d)", count) : ""));
        }
    }

    /**
     * Marks the row as picked and redraws, then waits for the next layout pass so the redraw is
     * done before the drag starts; the listener removes itself so it fires once, and it clears the
     * pick mark.
     */
    private void startDragging(final int itemPosition) {
        mMyChannelListAdapter.setPickedPosition(itemPosition);
        mMyChannelListAdapter.notifyDataSetChanged();
        mMyChannelListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mMyChannelListView.removeOnLayoutChangeListener(this);
                mMyChannelListAdapter.setPickedPosition(-1);
                mMyChannelListView.startDragDrop(itemPosition);
            }
        });
    }

    /**
     * Must be called before the view is created, because the collection is read in onViewCreated.
     */
    public void addAllChannels(Collection<Channel> allChannels) {
        mAllChannels = allChannels;
    }

    public Collection<Channel> getChannelList() {
        return mMyChannelListAdapter.getChannels();
    }

    private void disableChannels() {
        for (Channel channel : mDisabledChannels) {
            mAllChannelsAdapter.disable(channel);
        }
    }

    /**
     * Read in onViewCreated both as the starting chosen channels and as the set to disable in the
     * catalogue.
     */
    public void addMyChannelList(Collection<Channel> channels) {
        mMyChannels = channels;
    }

    public void setChannelListName(String channelListName) {
        mChannelListName = channelListName;
    }
}
