package com.misadex.vision.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.Request;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.ActivityLog;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 27: search from the menu's search field, and from a film's cast. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilterOnWorkerThread.class)
public class SearchTest {

    /** The suggestion list under the search field in the menu drawer. */
    private static ListView suggestions(MainActivity main) {
        // The fragment, or its view, is missing until the search field has been opened, so the
        // helper returns null and openSearchField waits for that to change.
        SidebarSearchFragment sidebar = (SidebarSearchFragment) main.getFragmentManager().findFragmentByTag("SidebarSearch");
        // The suggestion list is taken as the second child of the fragment's root view.
        return sidebar == null || sidebar.getView() == null ? null : (ListView) ((ViewGroup) sidebar.getView()).getChildAt(1);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no recycled view. Its title text holds
            // the name together with its detail, for example "Lena Stark Actor".
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString().trim());
        }
        return rows;
    }

    /** The names of the found programmes and films, once the search has answered. */
    private static List<String> results(Activity activity) {
        // The search has settled once its loading indicator exists and is hidden, and either rows
        // are shown or the no-results view is visible. An empty search therefore returns an empty
        // list instead of waiting forever.
        App.await("the search results", () -> activity.findViewById(R.id.result_loading_indicator) != null
                && activity.findViewById(R.id.result_loading_indicator).getVisibility() != View.VISIBLE
                && (((ListView) activity.findViewById(R.id.result_list)).getCount() > 0
                || activity.findViewById(R.id.no_results).getVisibility() == View.VISIBLE));
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.result_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Media) adapter.getItem(i)).name);
        }
        return names;
    }

    private static void openSearchField(MainActivity main) {
        main.onMenuEntryClick(R.id.menu_search);
        App.await("the search field", () -> suggestions(main) != null);
    }

    @Test
    public void menuSearchSuggestsWhileTypingListsWhatMatchesAndKeepsTheHistory() {
        MainActivity main = App.signInToMain();
        openSearchField(main);
        ((EditText) main.getLeftDrawer().findViewById(R.id.search_input)).setText("lena");
        ListView suggestions = suggestions(main);
        // The wait needs filtering to be finished, and the rows to come from the server rather
        // than the history, before the person's row counts.
        App.await("suggestions", () -> !((PredictionsAdapter) suggestions.getAdapter()).isLoading()
                && !((PredictionsAdapter) suggestions.getAdapter()).areResultsFromHistory()
                && rows(suggestions).contains("Lena Stark Actor"));
        List<String> rows = rows(suggestions);
        // titles with their year and kind, the people with their role
        assertTrue(rows.toString(), rows.contains("Lena Stark Actor") && rows.contains("The Long Road 2018, Movie"));

        int lena = rows.indexOf("Lena Stark Actor");
        // Clicking the person's suggestion runs a search for her on the same screen.
        suggestions.performItemClick(suggestions.getAdapter().getView(lena, null, suggestions), lena, lena);
        // programmes still to come (one per title) and the film she plays in
        List<String> found = results(main);
        assertTrue(found.toString(), found.containsAll(Arrays.asList("The Long Road", "Harbour Lights", "Silent Valley")));
        // The action bar title carries the number of results, for example "Search (3)" for three
        // results.
        assertEquals("Search (" + found.size() + ")", main.getActionBar().getTitle().toString());

        // the emptied field lists the search history, newest first, with its delete action last
        main.getLeftDrawer().findViewById(R.id.action_clear).performClick();
        App.await("the history", () -> rows(suggestions).contains("Delete search history"));
        // (the profile's history may hold searches from before)
        List<String> history = rows(suggestions);
        // The search just made is the newest entry, so it heads the history whatever older
        // searches the profile holds.
        assertEquals("Lena Stark", history.get(0));
        assertEquals("Delete search history", history.get(history.size() - 1));
    }

    @Test
    public void castNameOfAFilmSearchesForThatPerson() {
        App.signInToMain();
        MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class,
                MovieDetailActivity.createIntent("m_action")).setup().get();
        // The grid fills asynchronously, so the wait lasts until its first title view exists.
        App.await("the film's people", () -> detail.findViewById(R.id.directors_grid).findViewById(R.id.title) != null);
        GridView directors = detail.findViewById(R.id.directors_grid);
        assertEquals("Marc Weber", ((TextView) directors.findViewById(R.id.title)).getText().toString());
        // Tapping the first director starts SearchActivity, which the next line picks up, with
        // that name as the query.
        directors.performItemClick(directors.getChildAt(0), 0, 0);

        SearchActivity search = App.next(SearchActivity.class);
        assertEquals("Marc Weber", ((TextView) search.findViewById(R.id.fake_search)).getText().toString());
        List<String> found = results(search);
        assertTrue(found.toString(), found.containsAll(Arrays.asList("The Long Road", "Night Chase")));
    }

    @Test
    public void aRecordedProgrammeLeftBeforeItsRecordingIsFoundOpensNothing() {
        App.signInToMain();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.createIntent("Marc Weber")).setup();
        SearchActivity search = controller.get();
        // Called only to wait until the results have arrived.
        results(search);
        ListView list = search.findViewById(R.id.result_list);
        int position = 0;
        // Walks to the first result with type 1; the test expects the search for this name to
        // return one.
        while (((Media) list.getAdapter().getItem(position)).type != 1) {
            position++;
        }
        // a programme flagged as recorded whose result doesn't carry the recording
        Media programme = (Media) list.getAdapter().getItem(position);
        // Sets one more flag bit on that programme while keeping its other flags.
        programme.flags |= 1048576;
        // Clears both recording references, so the click has to look the recording up.
        programme.recording = null;
        programme.timeBasedRecordingId = null;
        // Started activities are cleared first, so the final check sees only what this click
        // starts.
        shadowOf(App.application()).clearNextStartedActivities();
        // The test later waits for this set of open Traxis requests to drain.
        Set<Request<?>> open = App.openTraxisRequests();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The activity is paused before the lookup can answer, so the screen has been left by the
        // time the reply comes.
        controller.pause();
        App.await("the recording lookup's end", open::isEmpty);
        // Nothing may be started once the lookup has ended after the screen was paused.
        assertNull(shadowOf(App.application()).getNextStartedActivity());
    }

    /** The batches the Traxis stand-in received holding an action on the resource, for the profile. */
    private static List<JSONObject> actionsOn(String resourceId, String profileId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject batch : App.traxis().userActivity()) {
            JSONArray actions = batch.optJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                // An action counts only if its id matches the resource and the batch it came in
                // belongs to the profile.
                if (action.optString("id").equals(resourceId) && profileId.equals(batch.optString("profileId"))) {
                    found.add(action);
                }
            }
        }
        return found;
    }

    @Test
    public void anOpenedResultReachesTheUserActivityLog() {
        // with a send interval of 0 (read at the app's start) the log sends each action at once
        PreferenceManager.getDefaultSharedPreferences(App.application()).edit()
                .putString("pref_key_activity_log_send_interval_seconds", "0").commit();
        ActivityLog.init(App.application());
        App.signInToMain();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent("Night Chase")).setup().get();
        results(search);
        ListView list = search.findViewById(R.id.result_list);
        Media opened = (Media) list.getAdapter().getItem(0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        String profileId = AuthManager.getInstance().getProfileContext().id;
        // The log sends its batches asynchronously, so the test waits until one with this action
        // and profile has arrived.
        App.await("the action at the Traxis stand-in", () -> !actionsOn(opened.id, profileId).isEmpty());
        assertEquals("SearchResultClicked", actionsOn(opened.id, profileId).get(0).optString("type"));
    }

    @Test
    public void nothingFoundShowsRecommendationsAndOffersAllFieldsAndSources() {
        App.signInToMain();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, SearchActivity.createIntent("xyzzy")).setup().get();
        // results() returns here only once the no-results view is visible.
        assertEquals(0, results(search).size());
        TextView hint = search.findViewById(R.id.hint);
        assertEquals("Nothing found with the current filters.", hint.getText().toString());
        ViewGroup recommendations = search.findViewById(R.id.recommendations);
        App.await("recommendations", () -> recommendations.getChildCount() > 0);
        // Three recommendations are expected, each shown as a RecommendationView.
        assertEquals(3, recommendations.getChildCount());
        assertTrue(recommendations.getChildAt(0) instanceof RecommendationView);

        // the offered button searches again in every field and source
        int searches = App.traxis().handled("search_query");
        search.findViewById(R.id.action_button).performClick();
        App.await("the wider search", () -> App.traxis().handled("search_query") > searches
                && "Nothing found.".contentEquals(hint.getText()));
        // With every field and source already searched, the button has nothing wider to offer and
        // is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.action_button).getVisibility());
        assertEquals("All fields in All sources", ((TextView) search.findViewById(R.id.search_filter_label)).getText().toString());
    }
}
