/*
 * Checks the mappers at their edges: input they must refuse with an exception, defaults they fill
 * in for missing fields, a media that survives a Parcel round trip, and the genre tables read from
 * the app's resources per locale. Each test builds its JSON inline, so no state is shared between
 * tests. The genre test changes the JVM's default locale and puts it back in a finally block, so
 * later tests see the locale they started with.
 */
package com.misadex.vision.traxis.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import ch.brironex.tv.data.traxis.model.Customer;
import ch.brironex.tv.data.traxis.model.Media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The mappers' refusals of malformed replies, and the genres file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TraxisMappersTest {

    @Test
    public void mappersRefuseMalformedReplies() throws JSONException {
        // Each refusal is a try with fail inside, so the test fails if the call returns instead of
        // throwing; the date must throw IllegalArgumentException, the session JSONException.
        try {
            // A timestamp with a fractional .123 second part is the form expected to be refused.
            Extractor.dateTime(new JSONObject().put("AvailabilityStart", "2026-01-01T10:00:00.123Z"), "AvailabilityStart");
            fail("dates carry no milliseconds");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // a rolling buffer path needs three '#' fields
            StreamMapper.fromJSONSession(new JSONObject("{\"id\":\"s1\",\"Playlist\":{\"RollingBuffer\":"
                    + "{\"Value\":\"https://h/_RB_YSNi\"}}}"), "cpe", null);
            fail("a rolling buffer without start time");
        } catch (JSONException expected) {
        }
        // a customer without a barred state counts as barred, and without an ingest alias has no CRM id
        Customer customer = CustomerMapper.fromJSON(new JSONObject().put("id", "c1"));
        assertTrue(customer.isBarred);
        assertEquals("n/a", customer.crmId);
        // With no quota in the JSON, the total quota reads -1.
        assertEquals(-1, customer.npvrQuota.getTotalQuota());
    }

    @Test
    public void anEditorialMediaWithoutATitleGoesThroughAParcel() throws JSONException {
        // no embedded title, so no minimum age either
        Media promo = MediaMapper.fromEditorialCategoryJSON(new JSONObject().put("id", "promo1").put("Name", "Promo").put("ShortSynopsis", "Now on")
                .put("CustomProperties", new JSONObject().put("CustomProperty", new JSONArray()
                        .put(new JSONObject().put("href", "EditorialType").put("Value", "Promo")))));
        // The media is written to a new Parcel, rewound to the start and read back with CREATOR,
        // so the asserted fields are the ones that survive writing and reading; recycle releases
        // the Parcel afterwards.
        Parcel parcel = Parcel.obtain();
        promo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Media read = (Media) Media.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("promo1", read.id);
        // The missing minimum age is still null after the round trip, not a default number.
        assertNull(read.minimumAge);
    }

    @Test
    public void genresFileGivesFiltersAndLabels() {
        // The genre labels depend on the default locale, so the current one is saved here and
        // restored in the finally block.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            LinkedHashMap<String, String> vod = Genres.getTranslatedGenresForVod(RuntimeEnvironment.getApplication());
            List<String> keys = new ArrayList<>(vod.keySet());
            assertEquals("all", keys.get(0));
            assertEquals("All", vod.get("all"));
            // Genre keys are filter expressions on this scheme's URN; a genre covering several
            // codes joins them with ||, as 1, 1.1 and 1.2 for Action & Thriller.
            String prefix = "AllGenres.href^$urn:eventis:metadata:cs:MisadexDvbContentNibblesCS:2014:";
            assertEquals("Action & Thriller", vod.get(prefix + "1||" + prefix + "1.1||" + prefix + "1.2"));
            // adult entries are left out
            assertFalse(vod.containsValue("Adult"));
            assertFalse(Genres.getTranslatedCategories(RuntimeEnvironment.getApplication()).containsValue("Adult"));

            // Switching to German between calls shows the labels follow the locale at call time:
            // EPG code E reads Serien.
            Locale.setDefault(Locale.GERMAN);
            assertEquals("Serien", Genres.getTranslatedGenresForEpg(RuntimeEnvironment.getApplication()).get(prefix + "E"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
