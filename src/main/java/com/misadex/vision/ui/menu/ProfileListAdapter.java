/*
 * Backs the profile ListView with an in-memory list of profiles followed by one extra row for
 * creating a profile. Each mutator changes the list and then calls notifyDataSetChanged so
 * registered observers can react to every change. Positions below the list size map to profiles.
 * The position equal to the size is the create row, for which getItem returns null and isCreate
 * returns true.
 */
package com.misadex.vision.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import ch.brironex.tv.data.authentication.model.Profile;

import com.misadex.vision.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileListAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Profile> mProfiles;
    private final LayoutInflater mInflater;

    public ProfileListAdapter(Context context) {
        this.mProfiles = new ArrayList<Profile>();
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void add(Profile profile) {
        mProfiles.add(profile);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends Profile> profiles) {
        mProfiles.addAll(profiles);
        notifyDataSetChanged();
    }

    public void clear() {
        mProfiles.clear();
        notifyDataSetChanged();
    }

    public void remove(Profile profile) {
        mProfiles.remove(profile);
        notifyDataSetChanged();
    }

    public int indexOf(Profile profile) {
        return mProfiles.indexOf(profile);
    }

    @Override
    public int getCount() {
        // Adds one to the profile count for the trailing create row, so an empty list still shows
        // a single row. For example, 2 profiles give 3 rows.
        return mProfiles.size() + 1;
    }

    @Override
    public Profile getItem(int position) {
        return position < mProfiles.size() ? mProfiles.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions that shift when a profile is removed, so they are not stable
        // across changes, matching hasStableIds returning false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view;

        // Recycled views are reused as they are. The menu_profile_item layout's root must be a
        // CheckedTextView for these casts to succeed.
        if (convertView == null) view = (CheckedTextView) 
                mInflater.inflate(R.layout.menu_profile_item, parent, false);
        else view = (CheckedTextView) convertView;

        if (position < mProfiles.size()) view.setText(getItem(position).nickname);
        else if (position == mProfiles.size()) view.setText(mContext.getString(R.string.action_create_profile));

        return view;
    }

    public boolean isCreate(int pos) {
        return mProfiles.size() == pos;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
