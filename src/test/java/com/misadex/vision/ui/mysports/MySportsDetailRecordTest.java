package com.misadex.vision.ui.mysports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.RecordingsRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.recordings.SingleRecordingDialogFragment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.traxis.TraxisServer.Reply;
import stubs.traxis.TraxisStandIn;

/**
 * A coming match recorded from its MySports detail screen and the recording cancelled again, on a
 * Traxis stand-in whose customer has the monthly pass and whose MySports channel may be recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class MySportsDetailRecordTest {

    /**
     * Null until the test body starts it, hence the check in tearDown.
     */
    private TraxisStandIn server;

    @After
    public void tearDown() {
        // Pending requests are cancelled first, so none is still running when the server closes or
        // the next test starts.
        Traxis.getDefaultQueue().cancelAll(request -> true);
        SSO.getDefaultQueue().cancelAll(request -> true);
        PreferenceManager.getDefaultSharedPreferences(App.application()).edit().putString("pref_key_traxis_host", App.traxis().host()).commit();
        if (server != null) {
            server.close();
        }
    }

    private List<Recording> planned() {
        Reply<List<Recording>> reply = new Reply<>();
        return reply.send(new RecordingsRequest.Builder(AuthManager.getInstance().getProfileContext()).planned()
                .listener(reply).errorListener(reply).build());
    }

    private boolean plannedFor(String eventId) {
        for (Recording recording : planned()) {
            if (eventId.equals(recording.eventId)) {
                return true;
            }
        }
        return false;
    }

    private static SingleRecordingDialogFragment recordingDialog(MySportsDetailActivity detail) {
        for (Fragment fragment : detail.getFragmentManager().getFragments()) {
            // Only a fragment whose view exists is returned, so the dialog's OK button can be
            // looked up on it.
            if (fragment instanceof SingleRecordingDialogFragment && fragment.getView() != null) {
                return (SingleRecordingDialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void comingMatchIsRecordedAndTheRecordingCancelled() throws Exception {
        MainActivity main = App.signInToMain();
        JSONObject data = new JSONObject(new String(TraxisStandIn.class.getResourceAsStream("/traxis-data.json").readAllBytes(), StandardCharsets.UTF_8));
        data.getJSONObject("customer").getJSONArray("subscriptions").put("p_mysports_month");
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if ("2541".equals(channels.getJSONObject(i).getString("id"))) {
                channels.getJSONObject(i).put("IsNetworkRecordingAllowed", true);
            }
        }
        server = new TraxisStandIn(new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        server.start(0);
        // The host is switched only after sign-in, and it is read from server.host() once the
        // server has started.
        PreferenceManager.getDefaultSharedPreferences(App.application()).edit().putString("pref_key_traxis_host", server.host()).commit();

        main.findViewById(R.id.menu_my_sports).performClick();
        App.await("the coming matches", () -> {
            View upcoming = main.findViewById(R.id.playlist_upcoming);
            ListView list = upcoming == null ? null : (ListView) upcoming.findViewById(R.id.playlist);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView upcoming = main.findViewById(R.id.playlist_upcoming).findViewById(R.id.playlist);
        // the first match that has not begun
        int first = 0;
        // Skips matches that have begun; the list must hold at least one match starting later, or
        // the index runs past the adapter's end.
        while (!((MySportsEvent) upcoming.getAdapter().getItem(first)).getStartAt().isAfterNow()) {
            first++;
        }
        MySportsEvent match = (MySportsEvent) upcoming.getAdapter().getItem(first);
        assertTrue(match.isMatchEvent());
        // A row built with a null convertView is clicked directly, which opens the match's detail.
        upcoming.getAdapter().getView(first, null, upcoming).performClick();
        MySportsDetailActivity detail = App.next(MySportsDetailActivity.class);

        TextView record = detail.findViewById(R.id.btn_record);
        App.await("the record button", () -> server.handled("get_recordings_for_event") > 0 && record.getVisibility() == View.VISIBLE
                && detail.getString(R.string.action_record).contentEquals(record.getText()));
        record.performClick();
        App.await("the recording dialog", () -> recordingDialog(detail) != null);
        recordingDialog(detail).getView().findViewById(R.id.ok).performClick();
        App.await("the match's recording", () -> detail.getString(R.string.action_cancel_recording).contentEquals(record.getText()));
        assertTrue(plannedFor(match.getId()));

        record.performClick();
        AlertDialog confirm = (AlertDialog) App.dialog();
        // The button may exist before its click listener is attached, and a click before then
        // would have no effect.
        App.await("the dialog's buttons", () -> shadowOf((View) confirm.findViewById(R.id.positive_button)).getOnClickListener() != null);
        confirm.findViewById(R.id.positive_button).performClick();
        App.await("the recording cancelled", () -> detail.getString(R.string.action_record).contentEquals(record.getText()));
        assertFalse(plannedFor(match.getId()));
        assertEquals(1, server.handled("delete_recording"));
    }
}
