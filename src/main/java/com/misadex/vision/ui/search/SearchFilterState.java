/*
 * Holds which search source filters and field filters are enabled, as two sets of keys that only
 * ever contain keys from the SearchFilters maps, and tells registered observers when either set
 * changes. Every mutator compares the old and new contents, returns whether anything changed, and
 * calls notifyChanged only on a change and while mBlockNotify is false. The constructor and
 * enableAll raise mBlockNotify around their inner setter calls, so these produce no notification
 * or at most one. Readers get immutable copies, so outside code can change the sets only through
 * the setters.
 */
package com.misadex.vision.ui.search;

import android.database.Observable;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SearchFilterState extends Observable<SearchFilterState.Observer> {
	private static final String TAG = "SearchFilterState";
	private Set<String> mEnabledSourceFilters = new HashSet<String>();
	private Set<String> mEnabledFieldFilters = new HashSet<String>();
	/**
	 * Starts true so the setter calls in the constructor notify nobody; the constructor clears it
	 * once both sets are filled.
	 */
	private boolean mBlockNotify = true;

	public interface Observer {
	    void onFilterStateChanged(SearchFilterState filterState);
	}
	
	public interface Provider {
	    SearchFilterState getFilterState();
	}

	public SearchFilterState(String[] enabledSourceFilters, String[] enabledFieldFilters, boolean blockNotify) {
	    setEnabledSourceFilters(Lists.newArrayList(enabledSourceFilters));
	    setEnabledFieldFilters(Lists.newArrayList(enabledFieldFilters));
	    mBlockNotify = false;
	}

	public void enableAll() {
	    // Saving and restoring the previous flag, rather than setting it to false, keeps an outer
	    // block in force; with notifications held back, the two enable calls together give
	    // observers at most one callback.
	    boolean oldBlockNotify = mBlockNotify;
	    mBlockNotify = true;
	    boolean sourceChanged = enableAllSourceFilters();
	    boolean fieldChanged = enableAllFieldFilters();
	    mBlockNotify = oldBlockNotify;
	    if (sourceChanged || fieldChanged) {
	        if (!mBlockNotify)
	            notifyChanged();
	    }
	}



	public boolean allFiltersEnabled() {
	    return allSourceFiltersEnabled() && allFieldFiltersEnabled();
	}

	public boolean allSourceFiltersEnabled() {
	    // Comparing sizes is enough because the set can only hold keys of SOURCE_FILTERS: with
	    // three keys, {"1","3"} has size 2 and gives false.
	    return mEnabledSourceFilters.size() == SearchFilters.SOURCE_FILTERS.size();
	}

	public boolean setSourceFilterEnabled(String filterKey, boolean enabled) {
	    boolean changed = false;
	    // Keys not in SOURCE_FILTERS are ignored: changed stays false, so nothing is notified and
	    // false is returned.
	    if (SearchFilters.SOURCE_FILTERS.keySet().contains(filterKey)) {
	        if (enabled) {
	            changed = !mEnabledSourceFilters.contains(filterKey);
	            mEnabledSourceFilters.add(filterKey);
	        } else {
	            changed = mEnabledSourceFilters.contains(filterKey);
	            mEnabledSourceFilters.remove(filterKey);
	        }
	    }
	    if (changed && !mBlockNotify)
	        notifyChanged();

	    return changed;
	}
	
	public boolean enableAllSourceFilters() {
	    boolean changed = !allSourceFiltersEnabled();
	    mEnabledSourceFilters.addAll(SearchFilters.SOURCE_FILTERS.keySet());
	    if (changed && !mBlockNotify)
	        notifyChanged();
	    return changed;
	}

	public boolean setEnabledSourceFilters(Collection<String> enabledSourceFilters) {
		Log.d(TAG, "setEnableSourceFilters (1): "
				+ Joiner.on(",").join(enabledSourceFilters));
	    // retainAll removes unknown keys from the caller's collection itself, so that collection
	    // must be modifiable; the constructor passes a fresh list built from its array.
	    enabledSourceFilters.retainAll(SearchFilters.SOURCE_FILTERS.keySet());
	    Log.d(TAG, "setEnableSourceFilters (1): "
				+ Joiner.on(",").join(enabledSourceFilters));
	    // Comparing as sets ignores order and duplicates, so ["2","1","1"] against a current
	    // {"1","2"} counts as no change.
	    boolean changed = !new HashSet<String>(enabledSourceFilters).equals(mEnabledSourceFilters);
	    mEnabledSourceFilters = new HashSet<String>(enabledSourceFilters);
	    if (changed && !mBlockNotify)
	        notifyChanged();
	    return changed;
	}

	public int getEnabledSourceFiltersCount() {
	    return mEnabledSourceFilters.size();
	}

	public boolean isSourceFilterEnabled(String sourceFilter) {
	    return mEnabledSourceFilters.contains(sourceFilter);
	}

	public ImmutableSet<String> getEnabledSourceFilters() {
	    return ImmutableSet.copyOf(mEnabledSourceFilters);
	}

	public boolean allFieldFiltersEnabled() {
	    return mEnabledFieldFilters.size() == SearchFilters.FIELD_FILTERS.size();
	}

	public boolean setFieldFiltersEnabled(String filterKey, boolean enabled) {
	    boolean changed = false;
	    if (SearchFilters.FIELD_FILTERS.keySet().contains(filterKey)) {
	        if (enabled) {
	            changed = !mEnabledFieldFilters.contains(filterKey);
	            mEnabledFieldFilters.add(filterKey);
	        } else {
	            changed = mEnabledFieldFilters.contains(filterKey);
	            mEnabledFieldFilters.remove(filterKey);
	        }
	    }
	    if (changed && !mBlockNotify)
	        notifyChanged();
	    return changed;
	}
	
	public boolean enableAllFieldFilters() {
	    boolean changed = !allFieldFiltersEnabled();
	    mEnabledFieldFilters.addAll(SearchFilters.FIELD_FILTERS.keySet());
	    if (changed && !mBlockNotify)
	        notifyChanged();
	    return changed;
	}

	public boolean setEnabledFieldFilters(Collection<String> enabledFieldFilters) {
	    enabledFieldFilters.retainAll(SearchFilters.FIELD_FILTERS.keySet());
	    boolean changed = !new HashSet<String>(enabledFieldFilters).equals(mEnabledFieldFilters);
	    mEnabledFieldFilters = new HashSet<String>(enabledFieldFilters);
	    if (changed && !mBlockNotify)
	        notifyChanged();
	    return changed;
	}

	public boolean isFieldFilterEnabled(String fieldFilter) {
	    return mEnabledFieldFilters.contains(fieldFilter);
	}

	public ImmutableSet<String> getEnabledFieldFilters() {
	    return ImmutableSet.copyOf(mEnabledFieldFilters);
	}

	public int getEnabledFieldFiltersCount() {
	    return mEnabledFieldFilters.size();
	}

	public void notifyChanged() {
	    synchronized (mObservers) {
	        // Walking from the last index down means an observer that removes itself during its
	        // callback leaves the indices still to be visited unchanged.
	        for (int i = mObservers.size() - 1; i >= 0; i--) {
	            mObservers.get(i).onFilterStateChanged(this);
	        }
	    }
	}

	public boolean hasRegisteredObserver(Observer observer) {
	    return mObservers.contains(observer);
	}

	@Override
	public String toString() {
	    return MoreObjects.toStringHelper(this)
	        .add("enabled source filters", mEnabledSourceFilters)
	        .add("enabled field filters", mEnabledFieldFilters)
	        .toString();
	}	
}
