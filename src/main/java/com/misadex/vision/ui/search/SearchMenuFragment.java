/*
 * Shows the search filters as a two-group expandable list, fields then sources, each headed by an
 * "All" row followed by one row per filter key. The fragment takes its SearchFilterState from the
 * hosting activity or parent fragment when attached, and observes it between onStart and onStop.
 * Taps are turned into state changes. The fragment itself sets check marks only in
 * synchronizeWithFilterState, which runs on start and on change notices while resumed.
 * FiltersAdapter maps group and child positions to filter keys and labels, and getFlatPosition
 * maps them to the list's flat rows.
 */
package com.misadex.vision.ui.search;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.misadex.vision.R;

import java.util.Arrays;
import java.util.Set;

public class SearchMenuFragment extends Fragment implements SearchFilterState.Observer {
    private static final String TAG = SearchMenuFragment.class.getSimpleName();
    private FiltersAdapter mAdapter;
    private ExpandableListView mListView;
    /**
     * Null before onAttach and after onDetach; the click listener, onStart and onStop check for
     * null before using it.
     */
    private SearchFilterState mFilterState;


    public static SearchMenuFragment newInstance() {
        return new SearchMenuFragment();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it already exists when onViewCreated attaches it to the list.
        mAdapter = new FiltersAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // filter groups: fields and sources
        mListView = (ExpandableListView) view.findViewById(R.id.filters);
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Taps arriving after onDetach are ignored and left unconsumed.
                if (mFilterState == null) {
                    return false;
                }
                int flatPosition = getFlatPosition(parent, groupPosition, childPosition);
                // Child 0 of each group is the "All" row, whose key is FiltersAdapter.ALL.
                boolean clickedAll = childPosition == 0;
                String filterName = mAdapter.getChild(groupPosition, childPosition);
                switch (groupPosition) {
                    case FiltersAdapter.FIELDS:
                        // Tapping "All", or tapping the one filter still enabled, re-enables the
                        // whole group, so a tap never leaves a group with no filter on.
                        if (clickedAll
                                || (mFilterState.getEnabledFieldFiltersCount() == 1
                                    && mFilterState.isFieldFilterEnabled(filterName))) {
                            mFilterState.enableAllFieldFilters();
                        }
                        else {
                            // From the all-enabled state a tap narrows the group to just the
                            // tapped filter rather than toggling it off; e.g. with every field on,
                            // tapping one field leaves only that field on.
                            if (mFilterState.allFieldFiltersEnabled()) {
                                mFilterState.setEnabledFieldFilters(Arrays.asList(filterName));
                            }
                            else {
                                // With a partial selection the tapped filter is toggled; turning
                                // off the last enabled one is caught by the branch above.
                                mFilterState.setFieldFiltersEnabled(filterName, !mFilterState.isFieldFilterEnabled(filterName));
                            }
                        }
                        break;

                    case FiltersAdapter.SOURCES:
                        // Same three-way rule as for fields, applied to the source filters.
                        if (clickedAll
                                || (mFilterState.getEnabledSourceFiltersCount() == 1
                                    && mFilterState.isSourceFilterEnabled(filterName))) {

                            mFilterState.enableAllSourceFilters();

                        }
                        else {
                            if (mFilterState.allSourceFiltersEnabled()) {
                                mFilterState.setEnabledSourceFilters(Arrays.asList(filterName));
                            }
                            else {
                                mFilterState.setSourceFilterEnabled(filterName, !mFilterState.isSourceFilterEnabled(filterName));
                            }
                        }
                        break;

                    default:
                        // Only the two groups reported by getGroupCount can reach here.
                        throw new IllegalStateException("onChildClickListener: Invalid group " + groupPosition);
                }
                return true;
            }
        });
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming group clicks keeps every group expanded, which getFlatPosition needs,
                // since children of a collapsed group have no flat position.
                return true; // groups stay expanded
            }
        });

        // expand all groups
        for (int i = 0, c = mAdapter.getGroupCount(); i < c; ++i) {
            // Expanding each group after the adapter is set gives every child row a flat position.
            mListView.expandGroup(i);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        if (mFilterState != null) {
            // Registering here and unregistering in onStop limits notices to the started period;
            // the immediate sync draws any change made while stopped.
            mFilterState.registerObserver(this);
            synchronizeWithFilterState(mFilterState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mFilterState != null) {
            mFilterState.unregisterObserver(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // The activity is checked before the parent fragment, so its state wins if both provide
        // one. A missing provider fails here at attach time rather than on the first tap.
        if (activity instanceof  SearchFilterState.Provider) {
            mFilterState = ((SearchFilterState.Provider)activity).getFilterState();
        }
        else if (getParentFragment() instanceof  SearchFilterState.Provider) {
            mFilterState = ((SearchFilterState.Provider)getParentFragment()).getFilterState();
        }
        else {
            throw new IllegalStateException("Activity / Parent fragment must implement SearchFilterState.Provider");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, taps and onStart skip the state because of this null.
        mFilterState = null;
    }

    @Override
    public void onFilterStateChanged(SearchFilterState filterState) {
        Log.d(TAG, "onFilterStateChanged");
        // Change notices are drawn only while the fragment is resumed.
        if (isResumed()) {
            synchronizeWithFilterState(filterState);
        }
    }

    /**
     * Redraws both groups: an all-enabled group shows only its "All" row checked; otherwise each
     * row is checked when its key is in the enabled set.
     */
    private void synchronizeWithFilterState(SearchFilterState filterState) {
        Log.d(TAG, "synchronizeWithFilterState");
        if (filterState.allSourceFiltersEnabled()) {
            Log.d(TAG, "set all source filters checked");
            setAllChecked(FiltersAdapter.SOURCES);
        }
        else {
            Log.d(TAG, "source filters: " + Joiner.on(", ").join(filterState.getEnabledSourceFilters() ));
            setFiltersChecked(FiltersAdapter.SOURCES, filterState.getEnabledSourceFilters());
        }

        if (filterState.allFieldFiltersEnabled()) {
            Log.d(TAG, "set all field filters checked");
            setAllChecked(FiltersAdapter.FIELDS);
        }
        else {
            Log.d(TAG, "field filters: " + Joiner.on(", ").join(filterState.getEnabledFieldFilters() ));
            setFiltersChecked(FiltersAdapter.FIELDS, filterState.getEnabledFieldFilters());
        }
    }

    /**
     * Checks row 0 ("All") and unchecks every filter row after it in the group.
     */
    private void setAllChecked(int group) {
        mListView.setItemChecked(getFlatPosition(mListView, group, 0), true);
        for (int i = 1, c = mAdapter.getChildrenCount(group); i < c; ++i) {
            mListView.setItemChecked(getFlatPosition(mListView, group, i), false);
        }
    }

    /**
     * Walks every child including row 0, whose key is ALL, so "All" is checked only if the enabled
     * set contains that key.
     */
    private void setFiltersChecked(int group, Set<String> filters) {
        for (int i = 0, c = mAdapter.getChildrenCount(group); i < c; ++i) {
            boolean checked = filters.contains(mAdapter.getChild(group, i));
            mListView.setItemChecked(getFlatPosition(mListView, group, i), checked);
        }
    }

    /**
     * Packs the group and child into the list's long form and converts it to the flat index
     * setItemChecked uses, which counts header rows too. With three field keys and both groups
     * expanded: fields header 0, its All row 1, fields 2 to 4, sources header 5, sources All row
     * 6.
     */
    private int getFlatPosition(ExpandableListView parent, int groupPosition, int childPosition) {
        long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        int flatPosition = parent.getFlatListPosition(packedPosition);
        return flatPosition;
    }

    /**
     * Serves the fixed filter catalogue: groups FIELDS and SOURCES each list an "All" row, then
     * the keys of the matching SearchFilters map.
     */
    private static class FiltersAdapter extends BaseExpandableListAdapter
    {
        /**
         * groups for menu items
         */
        public static final int FIELDS = 0;
        /**
         * Group constants double as positions; getGroupCount returns SOURCES + 1, so they must
         * stay consecutive from 0.
         */
        public static final int SOURCES = 1;

        /**
         * Key returned for row 0 of each group, standing for all filters of that group.
         */
        public static final String ALL = "filtersAdapterAll";

        private final LayoutInflater mInflater;

        public FiltersAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // One extra child for the leading "All" row; a group with 4 keys has 5 children.
            return (1 + getGroup(groupPosition).size());
        }

        @Override
        public ImmutableSet<String> getGroup(int groupPosition) {
            switch (groupPosition) {
                case FIELDS: return SearchFilters.FIELD_FILTERS.keySet();
                case SOURCES: return SearchFilters.SOURCE_FILTERS.keySet();
                default:
                    throw new IllegalArgumentException("Invalid group " + groupPosition + " provided...");
            }
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {

            if (childPosition == 0) {
                return ALL;
            }

            ImmutableSet<String> group = getGroup(groupPosition);
            // Positions are shifted by one for the "All" row and index the keys in the set's
            // iteration order; child 1 is the first key.
            return group.asList().get(childPosition - 1);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Combines group and child as group * 1000 + child, e.g. group 1, child 3 gives 1003;
            // ids stay distinct while a group has fewer than 1000 children.
            return groupPosition * 1000 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions over fixed key sets, so they don't change between
            // calls.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses convertView when given; the menu_section layout's root must be a TextView for
            // this cast.
            TextView view = (TextView) ((convertView == null) ? mInflater.inflate(R.layout.menu_section, parent, false) : convertView);
            switch (groupPosition) {
                case FIELDS:
                    view.setText(R.string.search_fields);
                    break;

                case SOURCES:
                    view.setText(R.string.search_sources);
                    break;

                default:
                    throw new IllegalStateException("getGroupView: invalid group " + groupPosition);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The menu_item layout's root must be a CheckedTextView so the list can show its
            // checked state.
            CheckedTextView view = (CheckedTextView) ((convertView == null) ? mInflater.inflate(R.layout.menu_item, parent, false) : convertView);
            boolean isAll = (childPosition == 0);
            String filterName = getChild(groupPosition, childPosition);

            int labelId;
            switch (groupPosition) {
                case FIELDS:
                    // Row 0 shows the group's "All" string; other rows get their label resource
                    // from SearchFilters by key.
                    labelId = isAll ? R.string.search_field_all : SearchFilters.getFieldFilterLabel(filterName);
                    break;

                case SOURCES:
                    labelId = isAll ? R.string.search_source_all : SearchFilters.getSourceFilterLabel(filterName);
                    break;

                default:
                    throw new IllegalStateException("getChildView: invalid group: " + groupPosition);
            }
            view.setText(labelId);
            return view;
        }

        @Override
        public int getGroupCount() {
            return SOURCES + 1;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };
}
