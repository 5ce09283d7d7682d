/*
 * Walks the recordings screens reached from MainActivity's menu, using recordings created directly
 * by requests on the signed-in server. openCategory taps the menu and a landing-page button and
 * takes the RecordingsActivity that gets started. rowOf locates a recording in the
 * RecordingsListFragment's adapter, and openFolder taps that row and waits for the folder's
 * header. The tests delete a completed recording and play a planned series folder, play a recorded
 * programme from its detail screen, and turn a one-off time-based recording into a daily one.
 * onServer reads the server's lists to confirm the changes.
 */
package com.misadex.vision.ui.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import com.misadex.vision.traxis.requests.CreateTimeBasedRecordingRequest;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.traxis.requests.RecordingsRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.player.PvrPlayerActivity;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.player.VodPlayerActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.traxis.TraxisServer.Reply;

/**
 * The recordings library as the menu opens it (jobs 20 and 21), on the recordings the Traxis stand-in
 * keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsLibraryTest {

    /**
     * This is set in signIn before each test.
     */
    private MainActivity main;
    private AuthContext<Profile> profile;

    @Before
    public void signIn() {
        main = App.signInToMain();
        profile = AuthManager.getInstance().getProfileContext();
    }

    private Channel channel(String id) {
        Reply<java.util.LinkedHashMap<String, Channel>> reply = new Reply<>();
        // Map.get returns null for an unknown id.
        return reply.send(ChannelsRequest.allAvailableChannels(profile, reply, reply)).get(id);
    }

    /** The first programme on the channel that starts after the time and ends before the other. */
    private Media programme(String channelId, DateTime after, DateTime endsBefore) {
        Reply<List<TimeEventGroup>> reply = new Reply<>();
        for (TimeEventGroup group : reply.send(new ChannelWithEventsRequest(channel(channelId), reply, reply))) {
            for (Media event : group.events) {
                // Both bounds are strict: a programme that starts exactly at after or ends exactly
                // at endsBefore does not match.
                if (event.startsAt.isAfter(after) && event.endsAt.isBefore(endsBefore)) {
                    return event;
                }
            }
        }
        throw new AssertionError("no programme on " + channelId + " after " + after);
    }

    private Recording record(Media event) {
        Reply<Recording> reply = new Reply<>();
        // This records the event directly through a request, bypassing the UI, and returns the
        // server's Recording with its id.
        return reply.send(CreateSingleRecordingRequest.forEvent(event.id, 0, 0, profile, reply, reply));
    }

    private List<String> onServer(boolean planned) {
        Reply<List<Recording>> reply = new Reply<>();
        RecordingsRequest.Builder builder = new RecordingsRequest.Builder(profile).listener(reply).errorListener(reply);
        List<String> ids = new ArrayList<>();
        // The planned flag chooses between the planned and the recorded list. Only the ids are
        // kept.
        for (Recording recording : reply.send((planned ? builder.planned() : builder.recorded()).build())) {
            ids.add(recording.id);
        }
        return ids;
    }

    /** Opens a category of the landing page; the phone shows it in RecordingsActivity. */
    private RecordingsActivity openCategory(int button) {
        main.findViewById(R.id.menu_recordings).performClick();
        // The category buttons only exist after the landing page is built.
        App.await("the recordings landing page", () -> main.findViewById(button) != null);
        main.findViewById(button).performClick();
        // App.next takes the activity the click started.
        return App.next(RecordingsActivity.class);
    }

    private static RecordingsListFragment list(RecordingsActivity activity) {
        return (RecordingsListFragment) activity.getFragmentManager().findFragmentById(R.id.recordings_list_container);
    }

    private static int rowOf(RecordingsActivity activity, String recordingId) {
        // Waiting for the adapter keeps an empty or not-yet-built list from being read as "not
        // listed".
        App.await("the recordings list", () -> list(activity).getListAdapter() != null);
        ListAdapter adapter = list(activity).getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items that are not a Recording are skipped.
            if (adapter.getItem(i) instanceof Recording && recordingId.equals(((Recording) adapter.getItem(i)).id)) {
                return i;
            }
        }
        // −1 means not listed. Callers compare the result with >= 0 or < 0.
        return -1;
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the buttons get their listeners when the dialog is shown
        App.await("the dialog's buttons", () -> shadowOf((View) dialog.findViewById(R.id.positive_button)).getOnClickListener() != null);
        // The button is clicked only after the wait above has seen its click listener.
        dialog.findViewById(R.id.positive_button).performClick();
    }

    /** Taps the row of a folder (series or time-based) and returns the RecordingsActivity the app opens for it. */
    private static RecordingsActivity openFolder(RecordingsActivity activity, String recordingId) {
        App.await("the folder's row", () -> rowOf(activity, recordingId) >= 0);
        int row = rowOf(activity, recordingId);
        ListView listView = list(activity).getListView();
        // The row's view is built by the adapter and clicked at that position, with the position
        // doubling as the item id.
        listView.performItemClick(list(activity).getListAdapter().getView(row, null, listView), row, row);
        RecordingsActivity folder = App.next(RecordingsActivity.class);
        // A visible header shows that the folder's list has loaded.
        App.await("the folder's header", () -> list(folder).getView().findViewById(R.id.header).getVisibility() == View.VISIBLE);
        return folder;
    }

    @Test
    public void recordedListDeletesOneAndAFolderPlays() {
        DateTime now = TraxisClock.getInstance().getDateTime();
        // A programme within the last five hours that has already ended is expected to be listed
        // as complete.
        Recording done = record(programme("ch_zwei", now.minusHours(5), now));
        Reply<Recording> seriesReply = new Reply<>();
        Recording series = seriesReply.send(CreateSingleRecordingRequest.forSeries("se_harbour_2", 0, 0, null, profile, seriesReply, seriesReply));

        main.findViewById(R.id.menu_recordings).performClick();
        // The quota view becomes visible once the landing page has loaded it.
        App.await("the quota", () -> main.findViewById(R.id.quota) != null && main.findViewById(R.id.quota).getVisibility() == View.VISIBLE);

        RecordingsActivity recorded = openCategory(R.id.recorded);
        int row = rowOf(recorded, done.id);
        assertTrue("the completed recording is listed", row >= 0);
        assertEquals(Recording.STATE_COMPLETE, ((Recording) list(recorded).getListAdapter().getItem(row)).state);

        // delete one: the sidebar's button, the row checked, OK in the action bar, confirmed
        recorded.findViewById(R.id.delete_multiple_recording_button).performClick();
        // The delete mode is recognised by the list switching to multiple choice.
        App.await("the delete mode", () -> list(recorded).getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
        list(recorded).getListView().setItemChecked(row, true);
        shadowOf(recorded).clickMenuItem(R.id.action_ok);
        confirm();
        // The deletion is checked on the server first, then the list is expected to drop the row.
        App.await("the deletion", () -> !onServer(false).contains(done.id));
        App.await("the list without it", () -> rowOf(recorded, done.id) < 0);

        // the planned series opens as a folder, whose watch button plays it
        App.back(recorded);
        RecordingsActivity planned = openCategory(R.id.planned);
        RecordingsActivity folder = openFolder(planned, series.id);
        folder.findViewById(R.id.watch_btn).performClick();
        Intent play = shadowOf(folder).getNextStartedActivity();
        // The started intent must carry the PLAY_PVR action and the series id.
        assertEquals("ch.yuu.tv.PLAY_PVR", play.getAction());
        assertEquals(series.id, play.getStringExtra("ch.yuu.tv.EXTRA_ID"));
    }

    @Test
    public void recordedProgrammePlaysFromItsDetail() {
        DateTime now = TraxisClock.getInstance().getDateTime();
        // (another programme than the one the other tests record)
        Recording done = record(programme("ch_eins", now.minusHours(5), now));
        // a device registered for playback (live TV registers it after its prompt)
        Reply<Device> device = new Reply<>();
        // The playback path is expected to need a registered device, so one is registered here.
        device.send(new DeviceRequest.RegisterRequest(profile, device, device));

        RecordingsActivity recorded = openCategory(R.id.recorded);
        App.await("the recording's row", () -> rowOf(recorded, done.id) >= 0);
        int row = rowOf(recorded, done.id);
        ListView listView = list(recorded).getListView();
        listView.performItemClick(list(recorded).getListAdapter().getView(row, null, listView), row, row);
        MediaDetailActivity detail = App.next(MediaDetailActivity.class);
        // isShown also requires every parent of the button to be visible.
        App.await("the watch button", () -> detail.findViewById(R.id.watch_btn).isShown());
        detail.findViewById(R.id.watch_btn).performClick();

        // the recording's content plays
        TelviNexPlayer player = App.next(PvrPlayerActivity.class).findViewById(R.id.player);
        // Robolectric makes no surface, so the shared helper supplies one before waiting for
        // playback.
        VodPlayerActivityTest.makeSurface(player);
        App.await("playback", player::isPlaying);
    }

    @Test
    public void plannedTimeBasedRecordingIsEditedIntoARepeatingOne() {
        // The start is tomorrow at 20:00 in TraxisClock's zone.
        DateTime start = TraxisClock.getInstance().getDateTime().plusDays(1).withTime(20, 0, 0, 0);
        Recording once = new Recording(null, Recording.TYPE_TIME_BASED);
        once.channel = channel("ch_sport");
        once.startTime = start;
        once.endTime = start.plusHours(1);
        // 3600 s matches the one hour between startTime and endTime.
        once.duration = 3600;
        Reply<Recording> created = new Reply<>();
        Recording old = created.send(new CreateTimeBasedRecordingRequest(once, profile, created, created));

        RecordingsActivity folder = openFolder(openCategory(R.id.planned), old.id);
        // only edit and cancel are offered; "add" stays hidden
        assertEquals(View.GONE, folder.findViewById(R.id.add_time_based_recording_button).getVisibility());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.edit_time_based_recording_button).getVisibility());
        folder.findViewById(R.id.edit_time_based_recording_button).performClick();
        // The dialog is added asynchronously and is looked up by its tag.
        App.await("the time-based recording dialog", () -> folder.getFragmentManager().findFragmentByTag("time_based_recording_dialog") != null);
        TimeBasedRecordingDialogFragment dialog = (TimeBasedRecordingDialogFragment) folder.getFragmentManager().findFragmentByTag("time_based_recording_dialog");
        App.await("the dialog's view", () -> dialog.getView() != null);
        dialog.getView().findViewById(R.id.mode_repeat_daily).performClick();
        dialog.getView().findViewById(R.id.ok).performClick();

        // The old id must vanish and the list must not be empty, meaning it was replaced rather
        // than only removed.
        App.await("the old recording replaced", () -> !onServer(true).contains(old.id) && !onServer(true).isEmpty());
        Reply<List<Recording>> planned = new Reply<>();
        Recording repeating = null;
        for (Recording recording : planned.send(new RecordingsRequest.Builder(profile).planned().listener(planned).errorListener(planned).build())) {
            // If several recurring recordings are planned, the last one listed is used.
            if (recording.type == Recording.TYPE_RECURRING) {
                repeating = recording;
            }
        }
        assertNotNull("a repeating recording on the server", repeating);
        assertEquals("ch_sport", repeating.channel.id);
        // The interval has the five cron fields: minute 0, the start hour in UTC, and every
        // weekday 0 to 6. For example, 20:00 at UTC+1 gives "0 19 * * 0,1,2,3,4,5,6".
        assertEquals("0 " + start.withZone(org.joda.time.DateTimeZone.UTC).getHourOfDay() + " * * 0,1,2,3,4,5,6", repeating.interval);
    }
}
