/*
 * Defines the search filter keys, maps each source and field key to the string resource id of its
 * label, and translates enabled field keys into the field names sent with a recommendations
 * request. The key sets of these maps are what SearchFilterState checks every incoming key
 * against.
 */
package com.misadex.vision.ui.search;

import com.google.common.collect.ImmutableMap;
import com.misadex.vision.R;

import java.util.HashSet;
import java.util.Set;

public final class SearchFilters {
	public static final String SEARCH_TITLE = "title";
	public static final String SEARCH_CAST_AND_CREW = "castandcrew";
	public static final String SEARCH_SYNOPSIS = "synopsis";
	public static final String[] SEARCH_FIELDS_INITIAL = { SEARCH_TITLE,
			SEARCH_CAST_AND_CREW };

	/**
	 * Built with ImmutableMap.Builder, so the keys keep the order "1", "2", "3" when iterated.
	 */
	public static final ImmutableMap<String, Integer> SOURCE_FILTERS = new ImmutableMap.Builder<String, Integer>()
			.put("1", R.string.search_source_tv)
			.put("2", R.string.search_source_vod)
			.put("3", R.string.search_source_pvr).build();

	public static final ImmutableMap<String, Integer> FIELD_FILTERS = new ImmutableMap.Builder<String, Integer>()
			.put(SEARCH_TITLE, R.string.search_field_title)
			.put(SEARCH_CAST_AND_CREW, R.string.search_field_cast_crew)
			.put(SEARCH_SYNOPSIS, R.string.search_field_synopsis).build();

	private SearchFilters() {
	}

	public static int getSourceFilterLabel(String filterKey) {
	    // An unknown key throws here instead of failing later when unboxing a null map result.
	    if (!SOURCE_FILTERS.containsKey(filterKey))
	        throw new IllegalStateException(String.format("Can not get source filter label for (filterKey=%s)", filterKey));
	    return SOURCE_FILTERS.get(filterKey).intValue();
	}

	public static int getFieldFilterLabel(String filterKey) {
	    if (!FIELD_FILTERS.containsKey(filterKey))
	        throw new IllegalStateException(String.format("Can not get field filter label for (filterKey=%s)", filterKey));
	    return FIELD_FILTERS.get(filterKey).intValue();
	}

	public static Set<String> mapFieldFiltersToRecommendationsRequest(
			Set<String> fieldFilters) {
	    Set<String> searchFields = new HashSet<String>();
	    // Each field key expands to one or more request fields: {"title","synopsis"} gives
	    // {"title","seriestitle","description"}. An empty input returns an empty set, and any key
	    // outside the three constants throws.
	    for (String filter : fieldFilters) {
	        if (filter.equals(SEARCH_TITLE)) {
	            searchFields.add("title");
	            searchFields.add("seriestitle");
	        }
	        else if (filter.equals(SEARCH_SYNOPSIS)) {
	            searchFields.add("description");
	        }
	        else if (filter.equals(SEARCH_CAST_AND_CREW)) {
	            searchFields.add("actor");
	            searchFields.add("director");
	        } else {
	            throw new IllegalArgumentException("Unknown field filter: " + filter);
	        }
	    }
	    return searchFields;

	}
	

}
