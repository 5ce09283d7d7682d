/*
 * Exercises the guide's date and genre filters in order. The test opens the guide, selects
 * tomorrow in the day picker and waits for the Traxis requests open at that point to finish. It
 * then picks the Children genre and waits for a further get_events request before checking every
 * listed event. Tomorrow is computed from TraxisClock in the default zone, the same way each
 * event's start is turned into a date for the assertion, so both sides agree on day boundaries.
 */
package com.misadex.vision.ui.epg;

import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.Request;
import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.HashMapAdapter;
import com.misadex.vision.ui.events.EventTimelineAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The TV guide from the menu: tomorrow chosen in the date picker and "Children" in the genre
 * filter (from R.raw.genres) show the stand-in's children's programmes of that day.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    private static void click(AdapterView<ListAdapter> list, int position) {
        // Builds a row view for the position and passes the adapter's id, so item-click listeners
        // get the same arguments a real tap would give them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void theGuideShowsTheProgrammesOfTheChosenDayAndGenre() {
        MainActivity main = App.signInToMain();
        main.onMenuEntryClick(R.id.menu_epg);
        App.await("the programmes by channel", () -> main.findViewById(R.id.event_list) != null
                && ((ListView) main.findViewById(R.id.event_list)).getAdapter() != null);

        // Uses TraxisClock rather than the system clock, converted to the default zone; for
        // example, 23:30 UTC falls on the next local day in a UTC+1 zone.
        LocalDate tomorrow = TraxisClock.getInstance().getDateTime().withZone(DateTimeZone.getDefault()).toLocalDate().plusDays(1);
        // the guide's requests still open: the day's programmes arrive before the genre is chosen, as a user sees them
        Set<Request<?>> open = App.openTraxisRequests();
        main.findViewById(R.id.tab_date).performClick();
        @SuppressWarnings("unchecked")
        AdapterView<ListAdapter> days = (AdapterView<ListAdapter>) main.findViewById(R.id.qlv_datepicker_days);
        int day = 0;
        // Scans the picker's DateTime items for tomorrow's local date; it must be among them, or
        // getItem runs past the end.
        while (!((org.joda.time.DateTime) days.getAdapter().getItem(day)).toLocalDate().equals(tomorrow)) {
            day++;
        }
        click(days, day);
        // Waits until the open-request set taken above is empty before the genre is touched.
        App.await("the day's programmes", open::isEmpty);

        @SuppressWarnings("unchecked")
        AdapterView<ListAdapter> genres = (AdapterView<ListAdapter>) main.findViewById(R.id.vertical_filter_list);
        int children = 0;
        // "Children" in R.raw.genres (id 5)
        while (!String.valueOf(((HashMapAdapter<?, ?>) genres.getAdapter()).getItemKey(children)).endsWith(":2014:5")) {
            children++;
        }
        // The get_events count before the genre click is the baseline; a higher count afterwards
        // shows the filter issued a new events request.
        int asked = App.traxis().handled("get_events");
        click(genres, children);
        ListView events = main.findViewById(R.id.event_list);
        App.await("the filtered request", () -> App.traxis().handled("get_events") > asked);
        // The filtered view uses an EventTimelineAdapter, and a non-empty count keeps the loop
        // below from passing on an empty list.
        App.await("the children's programmes", () -> events.getAdapter() instanceof EventTimelineAdapter && events.getAdapter().getCount() > 0);

        Set<String> shown = new HashSet<>();
        for (int i = 0; i < events.getAdapter().getCount(); i++) {
            // Every event in every time group must start tomorrow in local time and be on ch_kids;
            // the event name is the failure message.
            for (Media event : ((TimeEventGroup) events.getAdapter().getItem(i)).events) {
                shown.add(event.name);
                assertEquals(event.name, tomorrow, event.startsAt.withZone(DateTimeZone.getDefault()).toLocalDate());
                assertEquals("ch_kids", event.channel.id);
            }
        }
        // Set equality means no other programme of that day may appear.
        assertEquals(new HashSet<>(Arrays.asList("Little Fox", "Robot Friends")), shown);
    }
}
