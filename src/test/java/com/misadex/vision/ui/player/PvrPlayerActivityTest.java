/*
 * Records a programme that has already ended, then follows the library path: recordings menu,
 * recorded list, the recording's detail, its watch button, the PVR player, and the
 * similar-programmes screen that replaces the player once playback ends. The helpers talk to the
 * Traxis server directly through Reply: ended finds the programme among the channel's event
 * groups, record creates the recording, and row finds it in the list adapter. Each screen fills
 * from asynchronous answers, so every step waits with App.await before acting.
 */
package com.misadex.vision.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Device;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.ChannelWithEventsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.CreateSingleRecordingRequest;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.ContinueWatchingActivity;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.recordings.RecordingsActivity;
import com.misadex.vision.ui.recordings.RecordingsListFragment;

import java.util.LinkedHashMap;
import java.util.List;

import it.sephiroth.android.library.widget.HListView;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.traxis.TraxisServer.Reply;

/**
 * A programme recorded earlier, chosen in the recordings library: its detail's watch button plays
 * the recording in the PVR player, and when it has played to its end the app offers similar
 * programmes (ContinueWatchingActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PvrPlayerActivityTest {

    @Test
    public void aRecordingFromTheLibraryPlaysToItsEndAndSimilarProgrammesAreOffered() {
        MainActivity main = App.signInToMain();
        AuthContext<Profile> profile = AuthManager.getInstance().getProfileContext();
        Reply<Device> device = new Reply<>();
        // Registers the device before any recording or playback request.
        device.send(new DeviceRequest.RegisterRequest(profile, device, device));
        // The recording is created on the server before the UI is opened, so the library list can
        // include it.
        Recording done = record(profile, ended(profile, "ch_zwei", "Weather"));

        main.findViewById(R.id.menu_recordings).performClick();
        App.await("the recordings landing page", () -> main.findViewById(R.id.recorded) != null);
        main.findViewById(R.id.recorded).performClick();
        RecordingsActivity recorded = App.next(RecordingsActivity.class);
        RecordingsListFragment list = (RecordingsListFragment) recorded.getFragmentManager().findFragmentById(R.id.recordings_list_container);
        // row gives -1 until the new recording is in the adapter, so the await waits for it.
        App.await("the recording's row", () -> list.getListAdapter() != null && row(list.getListAdapter(), done.id) >= 0);
        int row = row(list.getListAdapter(), done.id);
        ListView rows = list.getListView();
        // The row index is passed as the item id too.
        rows.performItemClick(list.getListAdapter().getView(row, null, rows), row, row);

        MediaDetailActivity detail = App.next(MediaDetailActivity.class);
        View watch = detail.findViewById(R.id.watch_btn);
        // isShown needs the button and all its parents to be visible.
        App.await("the watch button", watch::isShown);
        watch.performClick();

        PvrPlayerActivity player = App.next(PvrPlayerActivity.class);
        TelviNexPlayer engine = player.findViewById(R.id.player);
        VodPlayerActivityTest.makeSurface(engine);
        App.await("the recording to play", engine::isPlaying);
        // The player's title is the recording's name and its content type the recording label.
        assertEquals(done.name, ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(App.application().getString(R.string.player_content_recording),
                ((TextView) player.findViewById(R.id.content_type)).getText().toString());

        // the stand-in's recording lasts one 10 s segment
        ContinueWatchingActivity similar = App.next(ContinueWatchingActivity.class);
        // By the time the similar-programmes screen has started, the player is finishing.
        assertTrue(player.isFinishing());
        HListView series = similar.findViewById(R.id.series_list);
        App.await("similar programmes", () -> series.getAdapter() != null);
        // the other news programme; no film shares the genre
        assertEquals(View.VISIBLE, series.getVisibility());
        // Row 0 of the series list is "Evening News".
        assertEquals("Evening News", ((Media) series.getAdapter().getItem(0)).name);
        // With no film offered, the movies list is hidden.
        assertEquals(View.GONE, similar.findViewById(R.id.movies_list).getVisibility());
    }

    /** A programme of that name on the channel that ended within the last ten hours. */
    private static Media ended(AuthContext<Profile> profile, String channelId, String name) {
        Reply<LinkedHashMap<String, Channel>> channels = new Reply<>();
        // The channel is picked by id from all available channels.
        Channel channel = channels.send(ChannelsRequest.allAvailableChannels(profile, channels, channels)).get(channelId);
        Reply<List<TimeEventGroup>> reply = new Reply<>();
        DateTime now = TraxisClock.getInstance().getDateTime();
        for (TimeEventGroup group : reply.send(new ChannelWithEventsRequest(channel, reply, reply))) {
            for (Media event : group.events) {
                // Started less than ten hours ago and already over: with now at 20:00, a programme
                // from 12:00 to 12:30 matches, one ending at 20:30 does not.
                if (name.equals(event.name) && event.startsAt.isAfter(now.minusHours(10)) && event.endsAt.isBefore(now)) {
                    return event;
                }
            }
        }
        // No match fails the test with a message naming the programme and channel.
        throw new AssertionError("no " + name + " ended on " + channelId);
    }

    private static Recording record(AuthContext<Profile> profile, Media event) {
        Reply<Recording> reply = new Reply<>();
        // Creates a single recording of the event and returns the server's Recording, whose id and
        // name the test uses later.
        return reply.send(CreateSingleRecordingRequest.forEvent(event.id, 0, 0, profile, reply, reply));
    }

    private static int row(ListAdapter adapter, String recordingId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not Recordings are skipped before their id is compared.
            if (adapter.getItem(i) instanceof Recording && recordingId.equals(((Recording) adapter.getItem(i)).id)) {
                return i;
            }
        }
        return -1;
    }
}
