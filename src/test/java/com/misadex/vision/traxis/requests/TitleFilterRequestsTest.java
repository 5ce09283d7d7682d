/*
 * Checks the template context that ChildCategoriesRequest and CategoryRequest.categoryWithFilter
 * build from a TitleFilter, and the CategoryUtil helpers that put a profile's name into category
 * titles. setUp prepares what the requests need: a fixed device id, then AuthManager and Traxis
 * initialised on the Robolectric application, and a context for a profile named Anna. The tests
 * only read the built contexts and returned strings.
 */
package com.misadex.vision.traxis.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.movies.CategoryUtil;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The title filter of the movie grids as the category requests send it, and the category titles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TitleFilterRequestsTest {

    private AuthContext<Profile> anna;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is set first, so it is already in place when AuthManager and Traxis are
        // initialised on the next lines.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AuthManager.init(app);
        Traxis.init(app);
        // The token expires 3600000 ms, one hour, after setUp, so it stays unexpired for the whole
        // test.
        TokenInfo token = new TokenInfo("t", TokenInfo.TOKEN_PROFILE, System.currentTimeMillis() + 3600000, null);
        anna = new AuthContext<>("p1", token, new Profile("p1", "Anna", false, true));
    }

    @Test
    public void filterGenresAreJoinedAndLanguageAndOriginalSentOnlyWhenSet() {
        // The filter sorts by year and holds two genres, which the context is expected to carry as
        // one OR-joined string, (g1||g2).
        TitleFilter filter = new TitleFilter().sortBy(ChildCategoriesRequest.BY_YEAR).genres(Arrays.asList("g1", "g2"));
        // The false argument goes with the missing onlyViewable key below; with no language set,
        // onlyLanguage is left out too, while onlyOriginal is still sent as false.
        Map<String, Object> counts = new ChildCategoriesRequest("c", filter, false, anna, null, null).getTemplateContext();
        assertEquals("(g1||g2)", counts.get("filter"));
        assertEquals("YearsCategory", counts.get("categoryType"));
        assertEquals(false, counts.get("onlyOriginal"));
        assertFalse(counts.containsKey("onlyLanguage"));
        assertFalse(counts.containsKey("onlyViewable"));

        // This is page 2 with the viewable flag true, and the filter now also has a language and
        // the original-only flag.
        Map<String, Object> page = CategoryRequest.categoryWithFilter("c", 2, filter.language("de").onlyOriginal(), true, anna, null, null)
                .getTemplateContext();
        assertEquals("(g1||g2)", page.get("filter"));
        assertEquals("de", page.get("onlyLanguage"));
        assertEquals(true, page.get("onlyOriginal"));
        assertEquals(true, page.get("onlyViewable"));
        // An offset of 200 for page 2 means pages of 100 titles counted from 0, and the sort is
        // expected as Name even though the filter sorts by year.
        assertEquals(200, page.get("offset"));
        assertEquals("Name", page.get("sortBy"));

        // no genres (or a null list) sends no filter at all
        assertFalse(new ChildCategoriesRequest("c", new TitleFilter().genres(null), true, anna, null, null)
                .getTemplateContext().containsKey("filter"));
        // With the same 100-title pages, index 250 falls on page 250 / 100 = 2 by integer
        // division.
        assertEquals(2, CategoryRequest.getPageForIndex(250));
    }

    @Test
    public void categoryTitlesTakeTheProfileNameAndTheSubtitle() {
        assertEquals("Tips for Anna", CategoryUtil.replaceName("Tips for {{NAME}}", anna));
        // Without a profile the {{NAME}} placeholder is left as written.
        assertEquals("Tips for {{NAME}}", CategoryUtil.replaceName("Tips for {{NAME}}", null));
        assertEquals("Top 10 of Anna", CategoryUtil.joinTitle("Top 10", "of {{NAME}}", anna));
        // An empty subtitle adds nothing, not even a trailing space.
        assertEquals("Top 10", CategoryUtil.joinTitle("Top 10", "", anna));
        // The count goes in parentheses after the title, and the null third argument does not stop
        // it.
        assertEquals("Top 10 (12)", CategoryUtil.joinTitleWithCountOfMovies("Top 10", 12, null, anna));
    }
}
