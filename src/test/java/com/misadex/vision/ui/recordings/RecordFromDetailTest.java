/*
 * Drives recording from MediaDetailActivity against the Traxis server the app is signed into, and
 * against a second TraxisStandIn loaded with a 60-minute quota. The helpers: find a future
 * programme among a channel's events; open its detail screen after the server answers the
 * recordings lookup; pick up the SingleRecordingDialogFragment a button opens; press buttons in
 * the app's AlertDialogs; list planned recordings. One test records a private episode, then adds
 * and cancels a series. The other expects an oversized recording to be refused and one leaving
 * little space to be warned about and then made.
 */
package com.misadex.vision.ui.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import ch.brironex.tv.data.authentication.model.AuthContext;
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
import com.misadex.vision.traxis.requests.RecordingsRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.epg.MediaDetailActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.traxis.TraxisServer.Reply;
import stubs.traxis.TraxisStandIn;

/**
 * Recording from the event detail screen (job 19) and the quota check before it (job 22), on the
 * Traxis stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFromDetailTest {

    /**
     * This is set in signIn before each test, and every request below is made with it.
     */
    private AuthContext<Profile> profile;

    @Before
    public void signIn() {
        App.signInToMain();
        profile = AuthManager.getInstance().getProfileContext();
    }

    /** The first programme of that name (and series collection, if given) on the channel starting more than an hour from now. */
    private Media programme(String channelId, String name, String seriesCollectionId) {
        Reply<java.util.LinkedHashMap<String, Channel>> channels = new Reply<>();
        // Map.get returns null for an id that is not in the channel map.
        Channel channel = channels.send(ChannelsRequest.allAvailableChannels(profile, channels, channels)).get(channelId);
        Reply<List<TimeEventGroup>> events = new Reply<>();
        for (TimeEventGroup group : events.send(new ChannelWithEventsRequest(channel, events, events))) {
            for (Media event : group.events) {
                // A match needs the name, a start later than TraxisClock now plus one hour, and,
                // only when seriesCollectionId is non-null, the same series collection.
                if (name.equals(event.name) && event.startsAt.isAfter(TraxisClock.getInstance().getDateTime().plusHours(1))
                        && (seriesCollectionId == null || seriesCollectionId.equals(event.seriesCollectionId))) {
                    // Groups and events are scanned in the order the server returned them, so the
                    // earliest-listed match wins.
                    return event;
                }
            }
        }
        // Failing here names the missing programme, instead of a null failing later.
        throw new AssertionError("no " + name + " on " + channelId);
    }

    /** The detail screen as the EPG opens it, once its recordings have been looked up on the server. */
    private static MediaDetailActivity detail(Media event, TraxisStandIn server) {
        // The count is taken before the activity is built, so the wait below only passes on a
        // lookup made after this point.
        int lookups = server.handled("get_recordings_for_event");
        MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, MediaDetailActivity.createIntent(event.id)).setup().get();
        App.await("the event's recordings", () -> server.handled("get_recordings_for_event") > lookups);
        // Further queued work runs before the record button's visibility is checked.
        App.idle(500);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_record).getVisibility());
        return detail;
    }

    /** The recording dialog the button opened. */
    private static SingleRecordingDialogFragment recordingDialog(MediaDetailActivity detail) {
        // The one-element array lets the polling lambda hand its result out.
        SingleRecordingDialogFragment[] dialog = new SingleRecordingDialogFragment[1];
        App.await("the recording dialog", () -> {
            for (Fragment fragment : detail.getFragmentManager().getFragments()) {
                // Only an added fragment with a view counts. If several match, the last one in the
                // list wins.
                if (fragment instanceof SingleRecordingDialogFragment && fragment.isAdded() && fragment.getView() != null) {
                    dialog[0] = (SingleRecordingDialogFragment) fragment;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    /** The app's own dialogs (AlertDialogBuilder) carry their buttons in their content. */
    private static void press(int button) {
        // The latest dialog is assumed to be an AlertDialog; the cast fails otherwise.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click listener is only set once the dialog is shown, so clicking earlier would do
        // nothing.
        App.await("the dialog's buttons", () -> shadowOf((View) dialog.findViewById(button)).getOnClickListener() != null);
        dialog.findViewById(button).performClick();
    }

    private List<Recording> planned() {
        Reply<List<Recording>> reply = new Reply<>();
        // Each call is a fresh server query, so the helpers below always see current state.
        return reply.send(new RecordingsRequest.Builder(profile).planned().listener(reply).errorListener(reply).build());
    }

    private Recording plannedOf(String name, int type) {
        for (Recording recording : planned()) {
            // This returns the first planned recording with both the type and the name, or null if
            // none matches.
            if (recording.type == type && name.equals(recording.name)) {
                return recording;
            }
        }
        return null;
    }

    private Recording plannedForEvent(String eventId) {
        for (Recording recording : planned()) {
            if (eventId.equals(recording.eventId)) {
                return recording;
            }
        }
        return null;
    }

    /**
     * This collects the ids of planned series. Comparing two snapshots shows which series were
     * added.
     */
    private java.util.Set<String> plannedSeries() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Recording recording : planned()) {
            if (recording.type == Recording.TYPE_SERIES) {
                ids.add(recording.id);
            }
        }
        return ids;
    }

    @Test
    public void episodeAndSeriesAreRecordedAndTheSeriesCancelled() {
        // an episode of the first season (the library's tests record the second)
        Media episode = programme("ch_eins", "Harbour Lights", "se_harbour_1");
        MediaDetailActivity detail = detail(episode, App.traxis());

        detail.findViewById(R.id.btn_record).performClick();
        SingleRecordingDialogFragment dialog = recordingDialog(detail);
        ((CheckBox) dialog.getView().findViewById(R.id.mark_as_private)).setChecked(true);
        dialog.getView().findViewById(R.id.ok).performClick();
        // Each poll queries the server twice. Both the recording and its private flag must be
        // present.
        App.await("the private episode recording", () -> plannedForEvent(episode.id) != null && plannedForEvent(episode.id).isPrivate);
        // The test expects a 5 × 60 × 1000 = 300000 ms start guard time, although it set none.
        assertEquals(5 * 60 * 1000, plannedForEvent(episode.id).guardTimeStartMs);

        java.util.Set<String> before = plannedSeries();
        detail.findViewById(R.id.btn_series_recording).performClick();
        recordingDialog(detail).getView().findViewById(R.id.ok).performClick();
        // Exactly one more series than before must be planned.
        App.await("the series recording", () -> plannedSeries().size() == before.size() + 1);
        java.util.Set<String> added = plannedSeries();
        // removeAll leaves only the ids that were new. iterator().next() below takes one of them.
        added.removeAll(before);

        // a scheduled series is cancelled from the same button
        detail.findViewById(R.id.btn_series_recording).performClick();
        // For an already scheduled series the same button asks for confirmation, and the positive
        // button confirms the cancellation.
        press(R.id.positive_button);
        App.await("the series cancelled", () -> !plannedSeries().contains(added.iterator().next()));
    }

    @Test
    public void quotaCheckRefusesOrWarnsBeforeRecording() throws Exception {
        // a customer with an hour of recording space
        JSONObject data = new JSONObject(new String(TraxisStandIn.class.getResourceAsStream("/traxis-data.json").readAllBytes(), StandardCharsets.UTF_8));
        // The test's comment gives this as one hour of recording space.
        data.getJSONObject("customer").put("NpvrQuota", 60);
        // This instance is built from a copy of the default data, so the edit affects only this
        // server.
        TraxisStandIn server = new TraxisStandIn(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        server.start(0);
        // The app's requests go to this server until the finally block restores the shared host.
        PreferenceManager.getDefaultSharedPreferences(App.application()).edit().putString("pref_key_traxis_host", server.host()).commit();
        try {
            // 90 minutes and the guard times exceed it: nothing is recorded; the dialog leads to the recordings
            MediaDetailActivity film = detail(programme("ch_eins", "The Long Road", null), server);
            film.findViewById(R.id.btn_record).performClick();
            recordingDialog(film).getView().findViewById(R.id.ok).performClick();
            App.await("the not-possible dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().findViewById(R.id.neutral_button) != null && ShadowDialog.getLatestDialog().isShowing());
            // The neutral button is expected to start MainActivity on the recordings menu.
            press(R.id.neutral_button);
            Intent recordings = shadowOf(film).getNextStartedActivity();
            // The extras are compared through their string forms.
            assertEquals(MainActivity.createIntentForMenuPoint(R.id.menu_recordings).getExtras().toString(), recordings.getExtras().toString());
            // The refused recording must leave no create_event_recording request on this server.
            assertEquals(0, server.handled("create_event_recording"));

            // 45 minutes and the guard times leave less than a fifth: a warning, then recorded anyway
            MediaDetailActivity quiz = detail(programme("ch_eins", "Quiz Night", null), server);
            quiz.findViewById(R.id.btn_record).performClick();
            recordingDialog(quiz).getView().findViewById(R.id.ok).performClick();
            App.await("the low-space warning", () -> ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.positive_button) != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).getVisibility() == View.VISIBLE);
            press(R.id.positive_button);
            // The positive button of the warning makes the recording anyway, so exactly one create
            // request is expected.
            App.await("the recording made anyway", () -> server.handled("create_event_recording") == 1);
            assertNotNull(plannedOf("Quiz Night", Recording.TYPE_EVENT));
            // The server starts empty, so the only planned recording is the one just made.
            assertTrue(planned().size() == 1);
        } finally {
            // The host is restored whatever happens, so later tests reach the shared server again.
            PreferenceManager.getDefaultSharedPreferences(App.application()).edit().putString("pref_key_traxis_host", App.traxis().host()).commit();
            server.close();
        }
    }
}
