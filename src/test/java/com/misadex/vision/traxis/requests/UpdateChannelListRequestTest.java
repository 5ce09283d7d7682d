/*
 * Drives UpdateChannelListRequest against a local server. setUp starts the server, loads all
 * channels and creates an empty list named Mine, whose id every test reuses. The list helper
 * builds a ChannelList with that id from channel ids. update sends the edit from one such list to
 * another, waits for the completion callback and fails the test on any error. onServer reads back
 * the ids the server holds, so stored order is compared with the edited order; the last test
 * checks ChannelList.isNameValid directly.
 */
package com.misadex.vision.traxis.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.VolleyError;
import com.misadex.vision.testing.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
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
 * The channel-list editing rules: the names a list may take, and the delete and add requests
 * UpdateChannelListRequest sends to turn a list into the edited one, checked on the Traxis stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateChannelListRequestTest {

    private TraxisStandIn server;
    private AuthContext<Profile> profile;
    private LinkedHashMap<String, Channel> channels;
    /**
     * The id the server gave the list created in setUp.
     */
    private String listId;

    @Before
    public void setUp() {
        server = TraxisServer.start(RuntimeEnvironment.getApplication());
        TokenInfo token = new TokenInfo("profile-token", TokenInfo.TOKEN_PROFILE, System.currentTimeMillis() + 3600000, null);
        profile = new AuthContext<>("profile-1", token, new Profile("profile-1", "Anna", false, true));
        Reply<LinkedHashMap<String, Channel>> all = new Reply<>();
        channels = all.send(new ChannelsRequest(profile, all, all));
        Reply<ChannelList> created = new Reply<>();
        listId = created.send(new CreateChannelListRequest("Mine", profile, created, created)).id;
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The source and target lists always share the server's list id and differ only in their
     * members.
     */
    private ChannelList list(String... ids) {
        List<Channel> members = new ArrayList<>();
        for (String id : ids) {
            members.add(channels.get(id));
        }
        return new ChannelList(listId, "profile-1", "Mine", members);
    }

    /** Sends the update from source to target and waits for its completion. */
    private void update(ChannelList source, ChannelList target) {
        // A one-element array lets the lambda set a flag that the test reads afterwards.
        boolean[] done = new boolean[1];
        // The request is never added to a queue here, because constructing it starts the work, as
        // the await below and the unchanged-list test rely on.
        new UpdateChannelListRequest(source, target, profile, () -> done[0] = true,
                error -> { throw new AssertionError(error); });
        App.await("the list updated", () -> done[0]);
    }

    private List<String> onServer() {
        // The server keeps each list as JSON with a channels array of ids, in stored order.
        JSONArray ids = server.channelLists().get(listId).optJSONArray("channels");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            list.add(ids.optString(i));
        }
        return list;
    }

    @Test
    public void editsLandInTheEditedOrder() {
        update(list(), list("ch_eins", "ch_zwei", "ch_kids"));
        assertEquals(Arrays.asList("ch_eins", "ch_zwei", "ch_kids"), onServer());

        // a channel taken out of the middle: deleted, and the next one put in its place
        update(list("ch_eins", "ch_zwei", "ch_kids"), list("ch_eins", "ch_kids"));
        // From eins, zwei, kids, removing zwei must leave eins, kids with no gap.
        assertEquals(Arrays.asList("ch_eins", "ch_kids"), onServer());

        // sorted: the last one moved to the front
        update(list("ch_eins", "ch_kids"), list("ch_kids", "ch_eins", "ch_sport"));
        // A reorder plus an addition: kids moves from last to first, eins follows, and sport is
        // appended.
        assertEquals(Arrays.asList("ch_kids", "ch_eins", "ch_sport"), onServer());
    }

    @Test
    public void anUnchangedListCompletesWithoutARequest() {
        update(list(), list("ch_eins"));
        // Counts the adds so far, so the test can show the unchanged update sends none.
        int adds = server.handled("create_channel_in_channel_list");
        boolean[] done = new boolean[1];
        // No error listener is given; with nothing to send, completion is expected to run inside
        // the constructor, before the next line.
        new UpdateChannelListRequest(list("ch_eins"), list("ch_eins"), profile, () -> done[0] = true, null);
        assertTrue(done[0]);
        assertEquals(adds, server.handled("create_channel_in_channel_list"));
    }

    @Test
    public void failuresAreReportedOnceAndNeverComplete() throws InterruptedException {
        // This source list's id does not exist on the server, so both adds to it fail.
        ChannelList gone = new ChannelList("no-such-list", "profile-1", "Gone", new ArrayList<Channel>());
        List<VolleyError> errors = new ArrayList<>();
        boolean[] done = new boolean[1];
        new UpdateChannelListRequest(gone, list("ch_eins", "ch_zwei"), profile, () -> done[0] = true, errors::add);
        // Waits until both adds have reached the server and at least one error has arrived.
        App.await("both channels tried", () -> server.handled("create_channel_in_channel_list") == 2 && !errors.isEmpty());
        Thread.sleep(200); // the second failure's delivery
        // Runs whatever is still queued on the main looper, so a second error report would land
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Two failed adds must yield exactly one error report and no completion.
        assertEquals(1, errors.size());
        assertFalse(done[0]);
    }

    @Test
    public void listNamesAreTwoToTwentyLettersDigitsOrDashes() {
        assertTrue(ChannelList.isNameValid("Hugo-TV"));
        assertTrue(ChannelList.isNameValid("42"));
        // Valid names are 2 to 20 letters, digits or dashes: "A" is too short, the 21-letter name
        // is too long, and a space or "ü" is not allowed.
        assertFalse(ChannelList.isNameValid("A"));
        assertFalse(ChannelList.isNameValid("My list"));
        assertFalse(ChannelList.isNameValid("Süd"));
        assertFalse(ChannelList.isNameValid("abcdefghijklmnopqrstu"));
    }
}
