/*
 * Feeds a spinner from a list of strings. The closed spinner shows a single title view, and the
 * drop-down shows rows with an arrow on the selected entry. On tablets the constructor inserts a
 * sentinel string at index 0 of the caller's own list; that entry is rendered as a disabled,
 * non-clickable header and is counted by getCount and getItem. setSelected records the arrow
 * position but ignores 0 on tablets, so the header never carries the arrow.
 */
package com.misadex.vision.ui.common;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.misadex.vision.R;

import java.util.List;

public class CompanionModeSpinnerAdapter implements SpinnerAdapter {
    private List<String> mList;
    private LayoutInflater mLayoutInflater;
    /**
     * Defaults to 0. On phones the first entry shows the arrow until setSelected is called; on
     * tablets no entry does, because row 0 is the header.
     */
    private int mSelected;
    private boolean mTablet;

    private static final String HEADER_ITEM = "HEADER_ITEM";
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    public CompanionModeSpinnerAdapter(final List<String> list,
                                       final LayoutInflater inflater,
                                       final boolean tablet) {

        mList = list;
        mLayoutInflater = inflater;
        mTablet = tablet;
        if (mTablet) {
            // Example: a tablet list [A, B] becomes [HEADER_ITEM, A, B], so getCount returns 3 and
            // A sits at position 1.
            mList.add(0, HEADER_ITEM);
        }
    }

    public void setSelected(final int selected) {
        // Example: on a tablet with mSelected at 2, setSelected(0) keeps 2, and setSelected(1)
        // moves the arrow to position 1.
        mSelected = selected == 0 && mTablet ? mSelected : selected;
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver obs) {

    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver obs) {

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        // Only position 0 on a tablet is the header; every other position, and every position on a
        // phone, is an item row.
        return position == 0 && mTablet ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        switch(getItemViewType(position)) {

            case VIEW_TYPE_HEADER:
                return getHeaderView(convertView, parent);

            case VIEW_TYPE_ITEM:
                return getItemView(position, convertView, parent);

            default:
                throw new IllegalStateException("VIEW TYPE NOT SUPPORTED: " + getItemViewType(position));
        }

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this closed-spinner view reuses convertView; header and item rows are inflated
        // fresh on every call.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.companion_list_icon, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.title);
        if (text != null) {
            text.setText(getItem(position));
        }

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }


    private View getHeaderView(final View convertView, final ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.companion_list_header, parent, false);
        TextView title = (TextView) view;
        title.setText(R.string.inhome_list_header);
        title.setEnabled(false);
        title.setClickable(false);
        return view;
    }

    private View getItemView(final int position, final View convertView, final ViewGroup parent) {

        View view = mLayoutInflater.inflate(R.layout.companion_list_item, parent, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(getItem(position));

        ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
        // The arrow shows only on the row whose position equals mSelected, and it is GONE on the
        // others so it takes no space.
        arrow.setVisibility(position  != mSelected ? View.GONE : View.VISIBLE);

        return view;
    }


}
