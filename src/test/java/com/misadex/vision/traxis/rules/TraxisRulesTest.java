/*
 * Checks LinearRules and RecordRules on channels, programmes and a customer fetched by requests to
 * a TraxisServer started for each test. Every test must call signIn first: it starts the server,
 * signs in a child or adult profile, sets no customer and keeps the profile context that each
 * request carries, and tearDown closes that server. channels and programmes return what Reply.send
 * yields for a request built with the Reply. programmeAt picks, from the flattened programme list,
 * the programme whose interval holds a given time. Changes made through requests show up only in
 * Channel objects fetched after them, so tests fetch the channels again after each change.
 */
package com.misadex.vision.traxis.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Customer;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.AddMultipleChannelsToRecordingOptInChannelListRequest;
import com.misadex.vision.traxis.requests.BlockChannelRequest;
import com.misadex.vision.traxis.requests.ChannelWithEventsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.CustomerRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.traxis.TraxisServer;
import stubs.traxis.TraxisServer.Reply;
import stubs.traxis.TraxisStandIn;

/**
 * The playback and recording rules, on the channels and programmes the stand-in serves and the
 * profile and customer AuthManager holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TraxisRulesTest {

    private TraxisStandIn server;
    private AuthContext<Profile> profile;

    private void signIn(boolean child) {
        // A fresh server per test, so a blocked channel or opt-in list entry from one test does
        // not carry into the next.
        server = TraxisServer.start(RuntimeEnvironment.getApplication());
        // The token is valid for an hour of wall-clock time, longer than any test runs.
        TokenInfo token = new TokenInfo("profile-token", TokenInfo.TOKEN_PROFILE, System.currentTimeMillis() + 3600000, null);
        AuthManager.getInstance().authenticateProfile(new Profile("profile-1", "Anna", child, !child), token);
        // The cast picks the Customer overload of updateCustomer for the null argument.
        AuthManager.getInstance().updateCustomer((Customer) null);
        // Read after authenticating, so it is the context of the profile just signed in.
        profile = AuthManager.getInstance().getProfileContext();
    }

    @After
    public void tearDown() {
        // server is set only in signIn, so a test must sign in before tearDown runs.
        server.close();
    }

    private LinkedHashMap<String, Channel> channels() {
        Reply<LinkedHashMap<String, Channel>> reply = new Reply<>();
        // The same Reply is passed as both callback arguments of the request.
        return reply.send(ChannelsRequest.allAvailableChannels(profile, reply, reply));
    }

    /** The channel's programmes over the EPG window. */
    private List<Media> programmes(Channel channel) {
        Reply<List<TimeEventGroup>> reply = new Reply<>();
        List<Media> all = new ArrayList<>();
        // Flattens every group's events into one list, in the order the groups arrive.
        for (TimeEventGroup group : reply.send(new ChannelWithEventsRequest(channel, reply, reply))) {
            all.addAll(group.events);
        }
        return all;
    }

    /** The programme running on the channel at the given time. */
    private Media programmeAt(Channel channel, DateTime time) {
        for (Media event : programmes(channel)) {
            // The interval is half-open, start <= time < end: at 10:30 a programme running 10:00
            // to 10:30 is skipped and the one starting at 10:30 is picked.
            if (!event.startsAt.isAfter(time) && event.endsAt.isAfter(time)) {
                return event;
            }
        }
        // Fails the test, naming the channel and the time, when no programme covers it.
        throw new AssertionError("nothing on " + channel.id + " at " + time);
    }

    @Test
    public void childProfilesDoNotPlayBlockedChannels() {
        signIn(true);
        Traxis.add(new BlockChannelRequest("ch_kids", true, profile));
        // Waits until the server has handled one block update before fetching the channels, so the
        // flag read next comes from the server.
        App.await("the channel blocked", () -> server.handled("update_blocked_channel") == 1);
        LinkedHashMap<String, Channel> channels = channels();
        assertTrue(channels.get("ch_kids").isBlocked);
        assertFalse(LinearRules.allowPlayback(channels.get("ch_kids")));
        assertTrue(LinearRules.allowPlayback(channels.get("ch_zwei")));
        // without a subscription there is no playback
        assertFalse(LinearRules.allowPlayback(channels.get("2541")));
    }

    @Test
    public void replayBeyondTwoHoursNeedsTheRecordingOptIn() {
        signIn(false);
        Channel zwei = channels().get("ch_zwei");
        assertTrue(LinearRules.isTstvAvailable(zwei));
        DateTime now = TraxisClock.getInstance().getDateTime();
        // Thirty minutes back lies inside the opt-out window, and four hours back outside it while
        // no customer is set.
        Media lastHour = programmeAt(zwei, now.minusMinutes(30));
        Media fourHoursAgo = programmeAt(zwei, now.minusHours(4));
        assertTrue(LinearRules.allowPastPlayback(lastHour, zwei));
        assertFalse(LinearRules.allowPastPlayback(fourHoursAgo, zwei));

        // the customer opted in a month ago; the channel goes on the recording opt-in list
        Reply<Customer> customer = new Reply<>();
        // Fetches the customer from the server and hands it to AuthManager, which the rules read
        // for the opt-in date.
        AuthManager.getInstance().updateCustomer(customer.send(new CustomerRequest(profile, customer, customer)));
        Reply<Void> optIn = new Reply<>();
        optIn.send(new AddMultipleChannelsToRecordingOptInChannelListRequest(new String[]{"ch_zwei"}, profile, optIn, optIn));
        // Fetched again because the Channel read earlier still has the old opt-in list flag.
        zwei = channels().get("ch_zwei");
        assertTrue(zwei.isOnRecordingOptInList);
        assertTrue(LinearRules.allowPastPlayback(fourHoursAgo, zwei));
        // but not beyond the channel's buffer
        assertFalse(LinearRules.allowPastPlayback(programmeAt(zwei, now.minusHours(7)), zwei));
    }

    @Test
    public void recordingNeedsEntitlementAndARecordableChannel() {
        signIn(false);
        LinkedHashMap<String, Channel> channels = channels();
        // Three hours ahead, so each picked programme is still to come.
        DateTime later = TraxisClock.getInstance().getDateTime().plusHours(3);
        Media news = programmeAt(channels.get("ch_zwei"), later);
        // The test attaches the channel to each event before asking RecordRules about it.
        news.channel = channels.get("ch_zwei");
        assertTrue(RecordRules.allowEventRecording(news));
        assertTrue(news.seriesCollectionId.isEmpty());
        // An event with an empty seriesCollectionId may be recorded on its own but not as a
        // series.
        assertFalse(RecordRules.allowSeriesRecording(news));

        Media episode = null;
        for (Media event : programmes(channels.get("ch_eins"))) {
            // The null check keeps the first matching episode after `later`, even though the loop
            // runs through the whole list.
            if (episode == null && event.startsAt.isAfter(later) && "Harbour Lights".equals(event.name)) {
                episode = event;
            }
        }
        episode.channel = channels.get("ch_eins");
        assertTrue(RecordRules.allowSeriesRecording(episode));

        // MySports may not be recorded, and is not subscribed
        Media match = programmeAt(channels.get("2541"), later);
        match.channel = channels.get("2541");
        // The programme on channel 2541 is expected to refuse recording.
        assertFalse(RecordRules.allowRecording(match));
    }

    @Test
    public void runningProgrammesMayBeRecordedButNotThoseGoneFromTheBuffer() {
        signIn(false);
        Channel eins = channels().get("ch_eins");
        DateTime now = TraxisClock.getInstance().getDateTime();
        // Picked at `now`, so it is running when recording is asked for.
        Media running = programmeAt(eins, now);
        running.channel = eins;
        assertTrue(RecordRules.allowEventRecording(running));
        // the channel keeps two hours
        Media gone = programmeAt(eins, now.minusHours(5));
        gone.channel = eins;
        assertFalse(RecordRules.allowRecording(gone));
    }
}
