/*
 * Runs each family of Traxis requests end to end against a local server started by
 * TraxisServer.start: channels and programmes, titles, series and categories, recordings,
 * reminders and the wishlist, channel lists, the customer and its quota, profile properties,
 * playback sessions, search and recommendations. Every test builds the app's own request objects
 * and passes a Reply as both listener and error listener. Reply's send returns the delivered
 * value, and its fail returns the delivered error. setUp starts a server and a profile context
 * before each test, and tearDown closes that server afterwards.
 */
package com.misadex.vision.traxis.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.data.traxis.model.Customer;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.Quota;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.Reminder;
import ch.brironex.tv.data.traxis.model.Series;
import ch.brironex.tv.data.traxis.model.Stream;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.VolleyError;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.traxis.TraxisServer;
import stubs.traxis.TraxisServer.Reply;
import stubs.traxis.TraxisStandIn;

/**
 * Each family of Traxis requests, built and read by the app's own request and mapper classes,
 * against the Traxis stand-in and its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class TraxisRequestsTest {

    /**
     * Opened in setUp and closed in tearDown; the tests also ask it how many requests of a kind it
     * handled and what sessions it holds.
     */
    private TraxisStandIn server;
    private AuthContext<Profile> profile;

    @Before
    public void setUp() {
        server = TraxisServer.start(RuntimeEnvironment.getApplication());
        // The token stays valid for 3600000 ms, one hour, and its profile id matches the id of the
        // context.
        TokenInfo token = new TokenInfo("profile-token", TokenInfo.TOKEN_PROFILE, System.currentTimeMillis() + 3600000, null);
        profile = new AuthContext<>("profile-1", token, new Profile("profile-1", "Anna", false, true));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns all channels keyed by id, in the order the LinkedHashMap received them.
     */
    private LinkedHashMap<String, Channel> channels() {
        Reply<LinkedHashMap<String, Channel>> reply = new Reply<>();
        return reply.send(new ChannelsRequest(profile, reply, reply));
    }

    /** The programme on the first channel that starts later than the given time. */
    private Media programmeAfter(Channel channel, DateTime time) {
        // Walks the groups and their events in the order returned and takes the first event that
        // starts strictly after the given time; if none does, the test fails instead of getting
        // null.
        Reply<List<TimeEventGroup>> reply = new Reply<>();
        for (TimeEventGroup group : reply.send(new ChannelWithEventsRequest(channel, reply, reply))) {
            for (Media event : group.events) {
                if (event.startsAt.isAfter(time)) {
                    return event;
                }
            }
        }
        throw new AssertionError("no programme after " + time);
    }

    @Test
    public void channelsAndProgrammesCoverTheEpgWindow() {
        Reply<LinkedHashMap<String, Channel>> channelsReply = new Reply<>();
        LinkedHashMap<String, Channel> channels = channelsReply.send(new ChannelsRequest(profile, channelsReply, channelsReply));
        // Five channels are expected, in exactly this key order.
        assertEquals(Arrays.asList("ch_eins", "ch_zwei", "ch_kids", "ch_sport", "2541"), new ArrayList<>(channels.keySet()));
        Channel eins = channels.get("ch_eins");
        assertTrue(eins.isEntitled);
        assertEquals("rb_ch_eins", eins.rollingBufferId);
        // Two hours in milliseconds: 2 × 3600 × 1000 = 7200000.
        assertEquals(2 * 3600 * 1000, eins.rollingBufferDuration);
        assertTrue(eins.posterUrl.endsWith("/images/logo/ch_eins.png"));
        // no MySports subscription in the data
        assertFalse(channels.get("2541").isEntitled);
        // The MySports channel is still listed even though it is not entitled.
        assertTrue(channels.get("2541").isMySportsChannel);

        Reply<List<TimeEventGroup>> eventsReply = new Reply<>();
        List<TimeEventGroup> groups = eventsReply.send(new ChannelWithEventsRequest(eins, eventsReply, eventsReply));
        // Now comes from TraxisClock, and every window check below is measured from it.
        DateTime now = TraxisClock.getInstance().getDateTime();
        Media first = groups.get(0).events.get(0), last = groups.get(groups.size() - 1).events.get(groups.get(groups.size() - 1).events.size() - 1);
        // The guide must reach back at least seven days, with the first event starting no later
        // than now minus 7 days, and reach more than 13 days ahead.
        assertFalse(first.startsAt.isAfter(now.minusDays(7)));
        assertTrue(last.endsAt.isAfter(now.plusDays(13)));
        Media previous = null;
        for (TimeEventGroup group : groups) {
            for (Media event : group.events) {
                assertEquals(eins, event.channel);
                assertNotNull(event.name);
                // Consecutive events must touch, each starting exactly when the one before ended,
                // across group boundaries too, so the guide has no gaps or overlaps.
                if (previous != null) {
                    assertEquals(previous.endsAt, event.startsAt);
                }
                previous = event;
            }
        }

        // A list holding all five channels in map order, used to ask for events per channel.
        ChannelList list = new ChannelList("all", "profile-1", "All", channels.values());
        Reply<List<ChannelEventGroup>> nowReply = new Reply<>();
        // Asks for 3 events per channel, starting from now.
        List<ChannelEventGroup> perChannel = nowReply.send(new EventsByChannelRequest(list, now, 3, nowReply, nowReply));
        assertEquals(5, perChannel.size());
        for (ChannelEventGroup group : perChannel) {
            assertEquals(3, group.events.size());
            // The first event of each channel ends after now and starts no later than 15 minutes
            // from now, so it is on air or about to start.
            assertTrue(group.events.get(0).endsAt.isAfter(now));
            assertFalse(group.events.get(0).startsAt.isAfter(now.plusMinutes(15)));
        }
    }

    @Test
    public void titleSeriesAndCategory() {
        Reply<Media> titleReply = new Reply<>();
        // m_action is the entitled title Night Chase, whose content id is c_action.
        Media action = titleReply.send(new TitleRequest("m_action", profile, titleReply, titleReply));
        assertEquals("Night Chase", action.name);
        assertEquals("c_action", action.content.id);
        assertTrue(action.content.entitled);
        Reply<Media> premiumReply = new Reply<>();
        // the premium package is not among the customer's subscriptions
        assertFalse(premiumReply.send(new TitleRequest("m_drama", profile, premiumReply, premiumReply)).content.entitled);

        Reply<Series> seriesReply = new Reply<>();
        Series series = seriesReply.send(new SeriesRequest("se_harbour", profile, seriesReply, seriesReply));
        assertEquals("Harbour Lights", series.getName());
        assertEquals(3, series.getNumberOfEpisodes());
        // Three episodes spread over two seasons.
        assertEquals(2, series.getSeasonList().size());

        Reply<MediaArray<Media>> categoryReply = new Reply<>();
        // Page 0, sorted by name with no limit on results; the expected names below are in
        // alphabetical order.
        MediaArray<Media> movies = categoryReply.send(new CategoryRequest("cat_movies", 0, CategoryRequest.SORTING_BY_NAME,
                CategoryRequest.RESULTS_NO_LIMIT, profile, categoryReply, categoryReply));
        assertEquals("Movies", movies.name);
        List<String> names = new ArrayList<>();
        for (Media movie : movies) {
            names.add(movie.name);
        }
        assertEquals(Arrays.asList("Family Trip", "Night Chase", "Silent Valley", "Space Mouse"), names);
    }

    @Test
    public void recordingsAreCreatedListedAndDeleted() {
        Channel eins = channels().get("ch_eins");
        // A programme starting more than an hour ahead, so the recording is expected in the
        // scheduled state.
        Media next = programmeAfter(eins, TraxisClock.getInstance().getDateTime().plusHours(1));

        Reply<Recording> created = new Reply<>();
        // The guard times 5 and 10 are minutes, as the list below reads guardTimeStartMs back as 5
        // × 60 × 1000 = 300000.
        Recording recording = created.send(CreateSingleRecordingRequest.forEvent(next.id, 5, 10, profile, created, created));
        assertEquals(Recording.STATE_SCHEDULED, recording.state);
        assertEquals(next.id, recording.eventId);

        Reply<List<Recording>> planned = new Reply<>();
        List<Recording> list = planned.send(new RecordingsRequest.Builder(profile).planned().sortByTime()
                .listener(planned).errorListener(planned).build());
        // Exactly one planned recording is expected, the one just created.
        assertEquals(1, list.size());
        assertEquals(recording.id, list.get(0).id);
        assertEquals(5 * 60 * 1000, list.get(0).guardTimeStartMs);

        Reply<Void> deleted = new Reply<>();
        deleted.send(new DeleteRecordingRequest(recording.id, profile, deleted, deleted));
        Reply<List<Recording>> after = new Reply<>();
        // After the delete, no planned recording is left.
        assertTrue(after.send(new RecordingsRequest.Builder(profile).planned().listener(after).errorListener(after).build()).isEmpty());
    }

    @Test
    public void remindersAndWishlistAreAddedListedAndRemoved() {
        Media next = programmeAfter(channels().get("ch_zwei"), TraxisClock.getInstance().getDateTime());
        Reply<Boolean> add = new Reply<>();
        // Adds a reminder for the next programme on ch_zwei.
        add.send(EventReminderRequest.createReminder(next.id, profile, add, add));
        Reply<List<Reminder>> reminders = new Reply<>();
        List<Reminder> list = reminders.send(new GetEventRemindersRequest(profile, reminders, reminders));
        assertEquals(1, list.size());
        assertEquals(next.id, list.get(0).eventId);
        // The reminder carries the event's name and channel as well as its id.
        assertEquals(next.name, list.get(0).eventName);
        assertEquals("ch_zwei", list.get(0).channel.id);
        Reply<Boolean> remove = new Reply<>();
        remove.send(EventReminderRequest.deleteReminder(next.id, profile, remove, remove));
        Reply<List<Reminder>> none = new Reply<>();
        assertTrue(none.send(new GetEventRemindersRequest(profile, none, none)).isEmpty());

        // the wishlist requests have no listeners: wait for the stand-in to have answered them
        Traxis.add(WishlistRequest.add("m_kids", profile));
        Traxis.add(WishlistRequest.add("m_action", profile));
        // App.await polls until the server has counted two wishlist creations.
        App.await("both titles on the wishlist", () -> server.handled("create_title_on_wishlist") == 2);
        Reply<List<Media>> wishlist = new Reply<>();
        List<Media> titles = wishlist.send(GetWishListRequest.allMovies(profile, wishlist, wishlist));
        // The expected order is not the order of adding: m_action, added second, is Night Chase
        // and comes first.
        assertEquals(Arrays.asList("Night Chase", "Space Mouse"), Arrays.asList(titles.get(0).name, titles.get(1).name));
        Traxis.add(WishlistRequest.delete("m_kids", profile));
        App.await("the title off the wishlist", () -> server.handled("delete_title_on_wishlist") == 1);
        Reply<List<Media>> after = new Reply<>();
        // One title remains once m_kids is deleted.
        assertEquals(1, after.send(GetWishListRequest.allMovies(profile, after, after)).size());
    }

    @Test
    public void channelListsAreCreatedRenamedAndFilled() {
        Reply<ChannelList> created = new Reply<>();
        // The id the server gives the new list is used by every later request in this test.
        String id = created.send(new CreateChannelListRequest("Sport", profile, created, created)).id;
        Reply<Boolean> renamed = new Reply<>();
        renamed.send(new RenameChannelListRequest(id, "Sports", profile, renamed, renamed));
        for (String channelId : Arrays.asList("ch_sport", "2541", "ch_zwei")) {
            Reply<Boolean> added = new Reply<>();
            // Traced with positions counted from 0: the list is empty, then [ch_sport], then
            // [ch_sport, 2541], then ch_zwei goes between them; deleting it leaves the order
            // asserted below.
            added.send(new AddChannelToChannelListRequest(id, channelId, 1, profile, added, added));
        }
        Reply<Boolean> removed = new Reply<>();
        removed.send(new DeleteChannelFromChannelListRequest(id, "ch_zwei", profile, removed, removed));

        LinkedHashMap<String, Channel> channels = channels();
        Reply<List<ChannelList>> lists = new Reply<>();
        ChannelList list = null;
        // The new list is picked out by its id from among all the profile's lists.
        for (ChannelList each : lists.send(new ChannelListsRequest(new java.util.HashMap<>(channels), true, profile, lists, lists))) {
            if (each.id.equals(id)) {
                list = each;
            }
        }
        assertNotNull(list);
        assertEquals("Sports", list.name);
        // each channel was put at index 1 (the app's positions count from 0)
        assertEquals(Arrays.asList(channels.get("ch_sport"), channels.get("2541")), new ArrayList<>(list));
    }

    @Test
    public void customerQuotaFollowsTheRecordings() {
        Reply<Customer> customerReply = new Reply<>();
        Customer customer = customerReply.send(new CustomerRequest(profile, customerReply, customerReply));
        // The customer is not barred, has a CRM id and has a recording opt-in date.
        assertFalse(customer.isBarred);
        assertEquals("100200300", customer.crmId);
        assertNotNull(customer.recordingOptInDate);
        // The quota starts at 1200 total and 1200 remaining, so nothing is used yet.
        assertEquals(1200, customer.npvrQuota.getTotalQuota());
        assertEquals(1200, customer.npvrQuota.getRemaining());

        // a programme that ended before now is recorded at once and takes its length from the quota
        Channel eins = channels().get("ch_eins");
        Media past = programmeAfter(eins, TraxisClock.getInstance().getDateTime().minusHours(5));
        Reply<Recording> recorded = new Reply<>();
        recorded.send(CreateSingleRecordingRequest.forEvent(past.id, 0, 0, profile, recorded, recorded));
        Reply<Quota> quota = new Reply<>();
        // The remaining quota drops by the programme's duration divided by 60 in integer division;
        // for example, a duration of 5400 takes 90 and leaves 1110.
        assertEquals(1200 - past.duration / 60, quota.send(CustomerRequest.getNpvrQuota(profile, quota, quota)).getRemaining());

        // a week of a series' episodes is more than is left
        Media episode = null;
        Reply<List<TimeEventGroup>> week = new Reply<>();
        for (TimeEventGroup group : week.send(new ChannelWithEventsRequest(eins, week, week))) {
            for (Media event : group.events) {
                // Only the first Harbour Lights event in the week is kept.
                if (episode == null && "Harbour Lights".equals(event.name)) {
                    episode = event;
                }
            }
        }
        Reply<Recording> series = new Reply<>();
        // fail expects this request to end in an error, and the cast expects that error to be a
        // TraxisError.
        VolleyError error = series.fail(CreateSingleRecordingRequest.forSeries(episode.id, 0, 0, "ch_eins", profile, series, series));
        assertEquals("EQuotaExceeded", ((TraxisError) error).getTraxisError());
    }

    @Test
    public void profilePropertiesAreStored() {
        Reply<Profile> first = new Reply<>();
        Profile read = first.send(new ProfileRequest(profile, first, first));
        // These are the stored profile's values before any update.
        assertTrue(read.isFirstInstallDone);
        assertEquals("de", read.audioLanguage);
        assertEquals("1234", read.pin);

        Reply<Void> color = new Reply<>();
        // A named property given as a free key, read back below as Profile.color.
        color.send(UpdateProfileRequest.updateNamedProperty("ATP.Color", "blue", profile, color, color));
        Reply<Void> audio = new Reply<>();
        audio.send(UpdateProfileRequest.updateAudioLanguages("en", profile, audio, audio));
        Reply<Void> periods = new Reply<>();
        // The viewing periods are sent as the plain string and are expected back unchanged.
        periods.send(UpdateProfileRequest.updateViewingPeriods("Su-Th 06:00-20:00; Fr,Sa 06:00-22:00", profile, periods, periods));

        Reply<Profile> second = new Reply<>();
        read = second.send(new ProfileRequest(profile, second, second));
        assertEquals("blue", read.color);
        assertEquals("en", read.audioLanguage);
        assertEquals("Su-Th 06:00-20:00; Fr,Sa 06:00-22:00", read.viewingPeriods);
    }

    @Test
    public void playingSessionIsKeptAliveAndFinished() {
        Channel eins = channels().get("ch_eins");
        Reply<Stream> live = new Reply<>();
        Stream stream = live.send(PlaylistRequest.forChannel(eins, live, live));
        // A live stream is expected over https and with no start time.
        assertEquals(Stream.STREAM_LIVE, stream.type);
        assertEquals("https", stream.uri.getScheme());
        assertNull(stream.startTime);

        // The keep-alive is sent without a listener, so the test waits on the server's count of
        // update_session requests. The offset 12345 is stored as 12.345, in thousandths.
        UpdateSessionRequest.keepAlive(Traxis.getDefaultQueue(), stream, 12345);
        App.await("the session updated", () -> server.handled("update_session") == 1);
        assertEquals("KeepAlive@12.345", server.sessions().get(stream.id));
        // a device language that writes a decimal comma sends the offset alike
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally even if the await fails, so tests that run
        // later keep the original locale.
        try {
            Locale.setDefault(Locale.FRANCE);
            UpdateSessionRequest.keepAlive(Traxis.getDefaultQueue(), stream, 23456);
            App.await("the session updated in French", () -> server.handled("update_session") == 2);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("KeepAlive@23.456", server.sessions().get(stream.id));
        Reply<Object> finished = new Reply<>();
        // Finishing with offset 0 is the third session update, and it removes the session from the
        // server.
        UpdateSessionRequest.finishSession(Traxis.getDefaultQueue(), stream, 0, finished, finished);
        App.await("the session updated again", () -> server.handled("update_session") == 3);
        assertFalse(server.sessions().containsKey(stream.id));

        // a rolling buffer stream starts where it was asked to
        DateTime start = TraxisClock.getInstance().getDateTime().minusHours(1).withMillisOfSecond(0);
        Reply<Stream> rolling = new Reply<>();
        Stream buffer = rolling.send(PlaylistRequest.forRollingBuffer(eins, start, rolling, rolling));
        // start was cut to whole seconds, so the stream's start time must match it to the
        // millisecond.
        assertEquals(start.getMillis(), buffer.startTime.getMillis());
    }

    @Test
    public void searchAndRecommendationsComeFromTheData() {
        Reply<List<Media>> search = new Reply<>();
        // A search by a person's name, asking for at most 10 results.
        List<Media> found = search.send(RecommendationsRequest.search("lena stark", 10, profile, search));
        List<String> names = new ArrayList<>();
        for (Media media : found) {
            names.add(media.name);
        }
        // programmes (one per title) and the movie she plays in
        assertTrue(names.toString(), names.containsAll(Arrays.asList("The Long Road", "Harbour Lights", "Silent Valley")));
        // A title she does not appear in must be left out.
        assertFalse(names.contains("Night Chase"));

        Reply<List<Media>> similar = new Reply<>();
        // Two titles alike to m_comedy are expected; neither may be m_comedy itself, and each must
        // be in the Movie category.
        List<Media> alike = similar.send(RecommendationsRequest.similarToVODTitle("m_comedy", 2, profile, similar));
        assertEquals(2, alike.size());
        for (Media media : alike) {
            assertFalse("m_comedy".equals(media.titleId));
            assertEquals("Movie", media.category);
        }
    }
}
