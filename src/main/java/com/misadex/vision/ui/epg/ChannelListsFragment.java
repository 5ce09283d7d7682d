/*
 * Shows a single-choice ListView whose adapter, click listener and checked row can be set before
 * or after the view exists. Each setter stores its value in a field and also applies it to the
 * list when the list is already there. onViewCreated then replays the stored values onto the new
 * list, so callers need not wait for the view to be built.
 */
package com.misadex.vision.ui.epg;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.misadex.vision.R;

public class ChannelListsFragment extends Fragment {

    private static final String TAG = "ChannelListsFragment";

    private ListView mList;
    /**
     * -1 means no row is checked until setItemChecked is called; onViewCreated still passes it to
     * the list.
     */
    private int mCheckedPosition = -1;
    private AdapterView.OnItemClickListener mListener;
    private ListAdapter mAdapter;

    public static ChannelListsFragment createInstance() {
        return new ChannelListsFragment();
    }

    public ChannelListsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epg_channel_lists_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (ListView) view.findViewById(R.id.list);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The adapter and listener are applied here only when a setter ran before the view
        // existed; later calls reach the list directly.
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }

        if (mListener != null) {
            mList.setOnItemClickListener(mListener);
        }

        // Replays the last requested index, so a row chosen while the view did not exist takes
        // effect here.
        mList.setItemChecked(mCheckedPosition, true);
        // The activity indicator takes the list's place while the adapter has no items.
        mList.setEmptyView(view.findViewById(R.id.activity_indicator));

    }

    public void setItemChecked(int index) {
        mCheckedPosition = index;
        if (mList != null) {
            mList.setItemChecked(index, true);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
        if (mList != null) {
            mList.setOnItemClickListener(listener);
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ListView getListView() {
        return mList;
    }

}
