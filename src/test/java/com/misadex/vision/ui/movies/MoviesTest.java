package com.misadex.vision.ui.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;

import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 25: the Movies menu entry (landing, kids and my content tabs) and the all-movies grid it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

    /** Rows of the landing by their shown title, each with the names of its films. */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> rows(ListView list) {
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            rows.put(title.getText().toString(), names((List<Media>) list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private static List<String> names(List<Media> media) {
        List<String> names = new ArrayList<>();
        for (Media m : media) {
            names.add(m.name);
        }
        return names;
    }

    /**
     * The films of a paged grid once every slot is loaded. The grid asks for a missing page only
     * after a pause in its item requests, as while a user scrolls; each round here is such a pause.
     */
    private static List<String> loadedGrid(GridView grid) {
        App.await("the grid", () -> grid.getAdapter() != null);
        App.await("every page of the grid", () -> {
            ListAdapter adapter = grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((Media) adapter.getItem(i)).name == null) {
                    App.idle(300);
                    ((BaseAdapter) adapter).notifyDataSetChanged();
                    return false;
                }
            }
            return true;
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Media) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }

    @Test
    public void moviesMenuShowsTheLandingRowsAndAllMoviesByLetterAndGenre() {
        MainActivity main = App.signInToMain();
        main.onMenuEntryClick(R.id.menu_movies);
        App.await("the movies landing", () -> main.findViewById(R.id.playlists) != null
                && ((ListView) main.findViewById(R.id.playlists)).getAdapter() != null);
        ListView landing = main.findViewById(R.id.playlists);

        Map<String, List<String>> rows = rows(landing);
        // the watchlist row belongs to "my content"; the top-100 category fills both its own row
        // and the all-movies row; new films show three at most; the name placeholder is the profile's
        assertEquals(Arrays.asList("All movies", "New in store", "Recommended for Anna", "Top new"),
                new ArrayList<>(new java.util.TreeSet<>(rows.keySet())));
        assertEquals(Arrays.asList("Night Chase", "Space Mouse", "Family Trip", "Silent Valley"), rows.get("Top new"));
        assertEquals(rows.get("Top new"), rows.get("All movies"));
        assertEquals(Arrays.asList("Space Mouse", "Night Chase", "Family Trip"), rows.get("New in store"));
        assertTrue(rows.get("Recommended for Anna").size() > 0);

        int all = new ArrayList<>(rows.keySet()).indexOf("All movies");
        landing.getAdapter().getView(all, null, landing).findViewById(R.id.show_all_btn).performClick();
        MoviesCategoryAllActivity allMovies = App.next(MoviesCategoryAllActivity.class);
        GridView grid = allMovies.findViewById(R.id.grid_view);
        // sorted by name
        assertEquals(Arrays.asList("Family Trip", "Night Chase", "Silent Valley", "Space Mouse"), loadedGrid(grid));

        GridView genres = allMovies.findViewById(R.id.genre_list);
        int comedy = -1;
        for (int i = 0; i < genres.getAdapter().getCount(); i++) {
            if ("Comedy".equals(((Map.Entry<?, ?>) genres.getAdapter().getItem(i)).getValue())) {
                comedy = i;
            }
        }
        genres.performItemClick(genres.getChildAt(comedy - genres.getFirstVisiblePosition()), comedy, comedy);
        App.await("the comedies", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Family Trip"), loadedGrid(grid));
    }

    @Test
    public void kidsTabListsOnlyChildrensFilmsAndMyContentTheWatchlist() {
        MainActivity main = App.signInToMain();
        main.onMenuEntryClick(R.id.menu_movies);
        App.await("the movies tabs", () -> main.findViewById(R.id.tab_kids) != null);
        ((RadioButton) main.findViewById(R.id.tab_kids)).performClick();
        App.await("the kids grid", () -> main.findViewById(R.id.grid_view) != null);
        GridView kids = main.findViewById(R.id.grid_view);
        // the kids category also holds a comedy that is no children's film
        assertEquals(Arrays.asList("Space Mouse"), loadedGrid(kids));

        ((RadioButton) main.findViewById(R.id.tab_my_content)).performClick();
        App.await("my content", () -> myContent(main) != null && myContent(main).getAdapter() != null);
        assertEquals(Arrays.asList("My watchlist"), new ArrayList<>(rows(myContent(main)).keySet()));
    }

    /** The list of the "my content" page (the landing page has one of the same id). */
    private static ListView myContent(MainActivity main) {
        for (android.app.Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof MoviesMyContentFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.playlists);
            }
        }
        return null;
    }
}
