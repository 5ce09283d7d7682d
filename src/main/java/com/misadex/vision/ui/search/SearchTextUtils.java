/*
 * Builds the one-line summary of the current filters from the search_filter_state_label format,
 * filled with a fields part and a sources part. Each part is the group's "All" string when every
 * filter is on. Otherwise it is the enabled filters' display labels joined with ", " in set order.
 */
package com.misadex.vision.ui.search;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.misadex.vision.R;

public final class SearchTextUtils {
    private SearchTextUtils() { } // prohibit creation

    public static String getFilterStateLabel(final Context ctx, SearchFilterState filterState) {

        // Lists.transform gives a lazy view, so each label is looked up only while Joiner iterates
        // it.
        final String fieldsLabel = filterState.allFieldFiltersEnabled() ?
                ctx.getString(R.string.search_field_all) :
                Joiner.on(", ").join(Lists.transform(filterState.getEnabledFieldFilters().asList(), new Function<String, String>() {

                    @Override
                    public String apply(String input) {
                        return ctx.getString(SearchFilters.getFieldFilterLabel(input));
                    }
                }));

        final String sourcesLabel = filterState.allSourceFiltersEnabled() ?
                ctx.getString(R.string.search_source_all) :
                Joiner.on(", ").join(Lists.transform(filterState.getEnabledSourceFilters().asList(), new Function<String, String>() {

                    @Override
                    public String apply(String input) {
                        return ctx.getString(SearchFilters.getSourceFilterLabel(input));
                    }
                }));

        return ctx.getString(R.string.search_filter_state_label, fieldsLabel, sourcesLabel);
    }
}
