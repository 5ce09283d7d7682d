/*
 * Opens the live player the way home's last-channel quick link does, then checks live and
 * time-shifted playback, the audio and subtitle choice, and recording from the player.
 * openLastChannel writes ch_zwei as the last channel, switches to the guide and back to home so
 * home opens again after the value is written, finds the link whose Media has type 1, clicks it
 * and waits until the engine plays. The fields it fills are shared by every test. Assertions read
 * the player's views through text and the server through App.traxis() counters and direct request
 * replies.
 */
package com.misadex.vision.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Device;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.traxis.requests.RecordingsByEvent;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.epg.EPGMainFragment;
import com.misadex.vision.ui.home.HomeFragment;
import com.misadex.vision.ui.recordings.SingleRecordingDialogFragment;
import com.misadex.vision.ui.settings.ProfilePreferences;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.traxis.TraxisServer.Reply;

/**
 * The live player as home's last-channel link opens it (channel Zwei, whose 6 h rolling buffer and
 * languages are in the stand-in's data): live playback with its programme, timeshift, the language
 * choice, and recording the programme from the player (issue 9).
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {

    /**
     * Profile context taken during setup; recordingOf queries with it.
     */
    private AuthContext<Profile> profile;
    /** What runs now on the channel, as home's link shows it. */
    private Media now;
    /**
     * The player activity and its engine view from setup; tests press live's buttons and check
     * state on engine.
     */
    private LivePlayerActivity live;
    private TelviNexPlayer engine;

    @Before
    public void openLastChannel() {
        MainActivity main = App.signInToMain();
        profile = AuthManager.getInstance().getProfileContext();
        Reply<Device> device = new Reply<>();
        device.send(new DeviceRequest.RegisterRequest(profile, device, device));
        // the channel watched last (as the player stores it), then home again from the menu
        Reply<LinkedHashMap<String, Channel>> channels = new Reply<>();
        // The channel map is keyed by channel id, as get("ch_zwei") and now.channel.id both show;
        // that entry is stored as the profile's last channel.
        ProfilePreferences.writeLastChannel(App.application(), channels.send(new ChannelsRequest(profile, channels, channels)).get("ch_zwei"));
        main.findViewById(R.id.menu_epg).performClick();
        App.await("the guide", () -> main.getFragmentManager().findFragmentById(R.id.content) instanceof EPGMainFragment);
        main.findViewById(R.id.menu_home).performClick();
        App.await("home", () -> main.getFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment
                && main.findViewById(R.id.tab_quicklinks) != null);
        main.findViewById(R.id.tab_quicklinks).performClick();
        // A one-element array lets the lambda hand the found grid out of the await.
        GridView[] links = new GridView[1];
        App.await("the last channel's link", () -> {
            ListView list = main.findViewById(R.id.list);
            // The links grid sits in the list's first row; an empty or missing list gives null, so
            // the await tries again.
            links[0] = list != null && list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.grid_view) : null;
            return links[0] != null && position(links[0]) >= 0;
        });
        // Recomputed once the await has passed, so the same link is clicked that the await found.
        int at = position(links[0]);
        now = (Media) links[0].getAdapter().getItem(at);
        // No view is passed; position and id come from the adapter.
        links[0].performItemClick(null, at, links[0].getAdapter().getItemId(at));

        live = App.next(LivePlayerActivity.class);
        engine = live.findViewById(R.id.player);
        VodPlayerActivityTest.makeSurface(engine);
        App.await("live playback", engine::isPlaying);
    }

    /**
     * Returns the first index whose Media has type 1, or -1 when none does, which keeps the setup
     * await waiting.
     */
    private static int position(GridView links) {
        for (int i = 0; i < links.getAdapter().getCount(); i++) {
            if (((Media) links.getAdapter().getItem(i)).type == 1) {
                return i;
            }
        }
        return -1;
    }

    private String text(int id) {
        // Reads a player TextView's current text by id.
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    @Test
    public void theChannelPlaysLiveWithItsProgrammeAndIsTimeShiftedByPauseAndRewind() {
        assertEquals("ch_zwei", now.channel.id);
        // home opens it full-screen: landscape on a phone
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        // The programme's title is shown once the player has loaded it, hence the wait.
        App.await("the programme's title", () -> now.name.equals(text(R.id.title)));
        assertEquals(App.application().getString(R.string.player_content_tv), text(R.id.content_type));

        // The pause click is bracketed by two clock reads; the rewind start is checked against
        // both.
        long before = TraxisClock.getInstance().getMillis();
        live.findViewById(R.id.play_btn).performClick();
        long after = TraxisClock.getInstance().getMillis();
        assertTrue(engine.isPaused());
        // Pausing switches the content type from TV to time-shifted TV.
        assertEquals(App.application().getString(R.string.player_content_tstv), text(R.id.content_type));

        // a minute back from the pause: the channel's rolling buffer from then on
        int rolling = App.traxis().handled("create_rolling_playlist");
        live.findViewById(R.id.rewind_btn).performClick();
        // The rolling playlist count must rise by exactly one and the new stream must carry a
        // start time before it is read.
        App.await("the rolling buffer", () -> App.traxis().handled("create_rolling_playlist") == rolling + 1
                && engine.getStream() != null && engine.getStream().startTime != null);
        long start = engine.getStream().startTime.getMillis();
        // Rewind goes 60 s back from the pause, which lies between before and after, with one more
        // second allowed below: before = 100 000 and after = 100 020 give a range of 39 000 to 40
        // 020.
        assertTrue(start + " for a pause at " + before, start >= before - 61_000 && start <= after - 60_000);
        live.findViewById(R.id.play_btn).performClick();
        App.await("time-shifted playback", engine::isPlaying);
        assertEquals(App.application().getString(R.string.player_content_tstv), text(R.id.content_type));
    }

    @Test
    public void theChosenAudioAndSubtitlesAreAppliedToThePlayer() {
        App.await("the languages", () -> live.findViewById(R.id.audio_btn).getVisibility() == View.VISIBLE);
        // The button shows the audio and subtitle codes on two lines; "-" goes with the
        // no-subtitle row chosen.
        assertEquals("Ge\n-", text(R.id.audio_btn));
        live.findViewById(R.id.audio_btn).performClick();

        AlertDialog dialog = (AlertDialog) App.dialog();
        ListView audio = dialog.findViewById(R.id.dialog_audio_button_list);
        ListView subtitles = dialog.findViewById(R.id.dialog_subtitle_button_list);
        // the lists are filled when the dialog is shown (a message on the main looper)
        App.await("the language lists", () -> subtitles.getAdapter() != null);
        assertEquals(List.of("German", "English"), items(audio));
        assertEquals(List.of(App.application().getString(R.string.player_no_subtitle_option), "German", "French"), items(subtitles));
        assertEquals(0, audio.getCheckedItemPosition());
        // Both lists start at row 0: German audio and the no-subtitle option.
        assertEquals(0, subtitles.getCheckedItemPosition());
        pick(audio, "English");
        pick(subtitles, "French");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        App.await("the choice applied", () -> !dialog.isShowing());
        // English is row 1 of the audio list and track 1; French is row 2 of the subtitle list but
        // track 1 in the engine, so the no-subtitle row is not counted as a track.
        assertEquals(1, engine.getCurrentAudio());
        assertEquals(1, engine.getCurrentSubtitle());
        assertEquals("En\nFr", text(R.id.audio_btn));
    }

    /** Taps the row of the list that shows the text. */
    private static void pick(ListView list, String text) {
        // The row is found by its shown text, so the test does not depend on fixed positions.
        int row = items(list).indexOf(text);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    private static List<String> items(ListView list) {
        List<String> items = new java.util.ArrayList<>();
        // Items are cast to String, so these adapters must hold plain language names.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void theProgrammeIsRecordedFromThePlayer() {
        // The programme must have no recording before the tap.
        assertNull(recordingOf(now));
        App.await("the record button", () -> live.findViewById(R.id.record_btn).getVisibility() == View.VISIBLE);
        live.findViewById(R.id.record_btn).performClick();
        SingleRecordingDialogFragment[] dialog = new SingleRecordingDialogFragment[1];
        App.await("the recording dialog", () -> {
            // The dialog is found by its tag and used only once its view exists, since the OK
            // button is read from that view.
            Fragment fragment = live.getFragmentManager().findFragmentByTag("recording_dialog_fragment");
            dialog[0] = fragment != null && fragment.getView() != null ? (SingleRecordingDialogFragment) fragment : null;
            return dialog[0] != null;
        });
        dialog[0].getView().findViewById(R.id.ok).performClick();

        App.await("the recording on the server", () -> recordingOf(now) != null);
        // The recording keeps the programme's name.
        assertEquals(now.name, recordingOf(now).name);
    }

    private Recording recordingOf(Media event) {
        Reply<Recording.Group> reply = new Reply<>();
        // Asks for recordings by event id and returns the group's event entry, null while the
        // programme has none.
        return reply.send(new RecordingsByEvent(event.id, profile, reply, reply)).event;
    }
}
