/*
 * Checks the rules search depends on, without any screen. It covers the filter label, the mapping
 * from field filters to request fields, and the filtering and change notification of
 * SearchFilterState. It also checks how PredictionsAdapter matches typed text against a profile's
 * history, and how SearchPreferences stores that history for each profile. Without the
 * FilterOnWorkerThread shadow, Robolectric's own Filter runs each filtering in place, so the
 * adapter's rows can be read right after filter() returns.
 */
package com.misadex.vision.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.brironex.tv.data.authentication.model.Profile;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.misadex.vision.traxis.Traxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules search rests on: the filter label, the field mapping, the filter state, history matching. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void filterLabelNamesAllOrTheEnabledFilters() {
        // Source key "2" with only the synopsis field enabled; the expected label reads that
        // source as Movies.
        SearchFilterState state = new SearchFilterState(new String[]{"2"}, new String[]{SearchFilters.SEARCH_SYNOPSIS}, false);
        assertEquals("Synopsis in Movies", SearchTextUtils.getFilterStateLabel(app, state));
        // enableAll turns every source and field on, so both halves of the label switch to their
        // "All" wording.
        state.enableAll();
        assertEquals("All fields in All sources", SearchTextUtils.getFilterStateLabel(app, state));
    }

    @Test
    public void fieldFiltersBecomeTheRequestsSearchFields() {
        // One field filter can stand for several request fields: title gives title and
        // seriestitle, cast and crew gives actor and director, and the result is their union.
        assertEquals(ImmutableSet.of("title", "seriestitle", "actor", "director"), SearchFilters
                .mapFieldFiltersToRecommendationsRequest(ImmutableSet.of(SearchFilters.SEARCH_TITLE, SearchFilters.SEARCH_CAST_AND_CREW)));
        assertEquals(ImmutableSet.of("description"), SearchFilters
                .mapFieldFiltersToRecommendationsRequest(ImmutableSet.of(SearchFilters.SEARCH_SYNOPSIS)));
        try {
            // The AssertionError below is an Error, so the catch for IllegalArgumentException does
            // not swallow it when no exception is thrown.
            SearchFilters.mapFieldFiltersToRecommendationsRequest(ImmutableSet.of("genre"));
            throw new AssertionError("an unknown field filter was mapped");
        } catch (IllegalArgumentException expected) {
            // only the three field filters exist
        }
    }

    @Test
    public void filterStateKeepsKnownKeysAndNotifiesOnlyOnChange() {
        // Keys the state doesn't know ("9", "genre") are dropped when it is built; only "1" and
        // "title" stay enabled.
        SearchFilterState state = new SearchFilterState(new String[]{"1", "9"}, new String[]{"title", "genre"}, false);
        assertEquals(ImmutableSet.of("1"), state.getEnabledSourceFilters());
        assertEquals(ImmutableSet.of("title"), state.getEnabledFieldFilters());

        List<SearchFilterState> notified = new ArrayList<>();
        state.registerObserver(notified::add);
        // Enabling an already enabled key, or an unknown one, changes nothing, so it returns false
        // and sends no notification; the synopsis field is new, which gives the single
        // notification counted below.
        assertFalse(state.setSourceFilterEnabled("1", true));
        assertFalse(state.setSourceFilterEnabled("9", true));
        assertTrue(state.setFieldFiltersEnabled(SearchFilters.SEARCH_SYNOPSIS, true));
        assertEquals(1, notified.size());
        // both kinds widened at once: one notification
        state.enableAll();
        assertEquals(2, notified.size());
        assertTrue(state.allFiltersEnabled());
        // A second enableAll finds nothing to change, so the count stays at 2.
        state.enableAll();
        assertEquals(2, notified.size());
    }

    /** Runs the adapter's filter (Robolectric runs it in place) and returns the rows' texts. */
    private static List<String> predictions(PredictionsAdapter adapter, String typed) {
        adapter.getFilter().filter(typed);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).mText);
        }
        return rows;
    }

    @Test
    public void shortInputMatchesTheHistoryIgnoringCaseAndSpaces() {
        // each filtering first cancels the adapter's pending requests
        Traxis.init(app);
        SearchPreferences history = SearchPreferences.getInstance(app, new Profile("p-rules", "Rules", false, true));
        // "Robot Friends" is added twice; the expected rows show it once, at the place of its
        // first addition.
        for (String query : Arrays.asList("Robot Friends", "Harbour Lights", "Lena Stark", "Robot Friends")) {
            history.add(query);
        }
        PredictionsAdapter adapter = new PredictionsAdapter(app, history);

        // nothing typed: the whole history, newest first, a repeated search kept where it was
        assertEquals(Arrays.asList("Lena Stark", "Harbour Lights", "Robot Friends", "Delete search history"), predictions(adapter, ""));
        assertTrue(adapter.areResultsFromHistory());
        // The input is trimmed and compared without case, so " RO " matches only the "Ro" at the
        // start of "Robot Friends", giving the span 0 to 2.
        assertEquals(Arrays.asList("Robot Friends", "Delete search history"), predictions(adapter, " RO "));
        Suggestion robot = adapter.getItem(0);
        assertEquals(0, robot.matchStart);
        assertEquals(2, robot.matchEnd);
        // Matching is not limited to the start of the title: "st" hits "Stark" in the second word.
        assertEquals(Arrays.asList("Lena Stark", "Delete search history"), predictions(adapter, "st"));
        // no match: no rows, not even the delete action
        assertEquals(Lists.newArrayList(), predictions(adapter, "xy"));

        // Once the history is cleared, empty input gives no rows, not even the delete action.
        adapter.clearHistory();
        assertEquals(Lists.newArrayList(), predictions(adapter, ""));
    }

    @Test
    public void historyKeepsTheLastTenSearchesOfEachProfile() {
        Profile anna = new Profile("p-anna", "Anna", false, true);
        SearchPreferences history = SearchPreferences.getInstance(app, anna);
        // Eleven searches go in; only ten are kept, and "query 1" is dropped, so the list read
        // back starts at "query 2".
        for (int i = 1; i <= 11; i++) {
            history.add("query " + i);
        }
        List<String> kept = Lists.newArrayList(history.getRecent());
        assertEquals(10, kept.size());
        assertEquals("query 2", kept.get(0));

        // History belongs to one profile: a different profile id starts with none.
        assertFalse(SearchPreferences.getInstance(app, new Profile("p-ben", "Ben", false, true)).hasRecent());
        // read back from the stored preferences
        assertEquals(kept, Lists.newArrayList(SearchPreferences.getInstance(app, anna).getRecent()));
    }
}
