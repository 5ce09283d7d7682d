/*
 * Right-hand drawer content that offers a choice of sort order. A radio change calls back into the
 * hosting BlockedChannelsActivity's sortChannels and then toggles the drawer. Sorting happens only
 * once the activity has passed in the adapter after loading channels.
 */
package com.misadex.vision.ui.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.misadex.vision.R;

public class BlockedChannelsSidebarFragment extends Fragment
{
    private RadioGroup mSortingRadioGroup;
    private ChannelsAdapter mAdapter;

    public static BlockedChannelsSidebarFragment createInstance()
    {
        return new BlockedChannelsSidebarFragment();
    }

    /**
     * The cast means this fragment only works inside a BlockedChannelsActivity; any other host
     * throws ClassCastException.
     */
    private BlockedChannelsActivity getBlockedChannelsActivity()
    {
        return (BlockedChannelsActivity) getActivity();
    }

    public void setAdapter(ChannelsAdapter adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.blocked_channels_sidebar_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mSortingRadioGroup = (RadioGroup) view.findViewById(R.id.sorting_radio_group);

        mSortingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Before channels load, the adapter is null, so the choice only toggles the drawer
                // and no sorting happens.
                if (mAdapter != null)
                {
                    switch (checkedId)
                    {
                        case R.id.sort_master:
                            getBlockedChannelsActivity().sortChannels(BlockedChannelsActivity.SORTING_ORDER_MASTER_LIST);
                            break;
                        case R.id.sort_alphabetically:
                            getBlockedChannelsActivity().sortChannels(BlockedChannelsActivity.SORTING_ORDER_ALPHABETICAL);
                            break;
                    }
                }

                // Runs for every selection, closing the drawer when it was opened to make the
                // choice.
                getBlockedChannelsActivity().toggleDrawer();
            }
        });
    }
}
