/*
 * Shows the profiles from an adapter supplied from outside, reports a tapped profile to the
 * listener, and reports null for the logout action. The adapter may arrive before or after the
 * view exists: setListAdapter applies it at once if the list is already there, and onResume
 * applies it again. When the launching intent names a profile id, that profile is selected as soon
 * as the view is created.
 */
package com.misadex.vision.ui.login;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import ch.brironex.tv.data.authentication.model.Profile;

import com.misadex.vision.R;

public class ChooseProfileFragment extends Fragment {

    public interface OnSelectProfileListener {
        void onSelectProfile(Profile profile);
    }

    private OnSelectProfileListener mListener;
    private ArrayAdapter<Profile> mAdapter;
    private AbsListView mProfileList;

    public ChooseProfileFragment() {}

    public static ChooseProfileFragment newInstance() {
        return new ChooseProfileFragment();
    }

    public void setListAdapter(ArrayAdapter<Profile> adapter) {
        // Does nothing until the view exists; onResume applies the stored adapter at that point.
        refreshProfileList(adapter);
        mAdapter = adapter;
    }

    public void setOnSelectProfileListener(OnSelectProfileListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.choose_profile_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before the list view is looked up and reads only mAdapter, so the adapter must be
        // set before the view is created for the intent selection to work.
        tryProfileLoginOnce();
        mProfileList = (AbsListView) view.findViewById(R.id.profile_list);
        mProfileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Profile profile = mAdapter.getItem(position);
                mListener.onSelectProfile(profile);
            }
        });

        view.findViewById(R.id.action_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null means logging out rather than choosing a profile.
                if (mListener != null) mListener.onSelectProfile(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshProfileList(mAdapter);
    }

    protected void refreshProfileList(ArrayAdapter<Profile> adapter) {
        if (mProfileList != null && adapter != null) {
            mProfileList.setAdapter(adapter);
        }
    }

    /**
     * Selects the profile whose id was passed in the launching intent.
     *
     * The extra is removed from the intent, so this happens only once.
     */
    protected void tryProfileLoginOnce() {
        Intent intent = getActivity().getIntent();
        String profileId = intent.getStringExtra("ch.yuu.tv.EXTRA_ID");
        // The extra is removed even when no adapter is set yet, so a later call finds nothing to
        // select.
        intent.removeExtra("ch.yuu.tv.EXTRA_ID");

        if (mAdapter != null && profileId != null) {
            int count = mAdapter.getCount();
            for (int i=0; i<count; i++) {
                Profile profile = mAdapter.getItem(i);
                // Every matching entry is passed on, not only the first, and nothing happens while
                // no listener is set.
                if (profile.id.equals(profileId) && mListener != null) {
                    mListener.onSelectProfile(profile);
                }
            }
        }
    }
}
