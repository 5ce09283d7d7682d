package com.misadex.vision.ui.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misadex.vision.R;
import com.misadex.vision.testing.App;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.player.VodPlayerActivityTest;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.traxis.TraxisStandIn;

/**
 * Live TV from the menu: the device is unknown to Traxis, so the registration prompt comes first
 * (get_cpe); after "Register" (create_cpe) the first channel plays and its programme shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTvTest {

    private TraxisStandIn traxis;

    @After
    public void tearDown() {
        if (traxis != null) {
            traxis.close();
        }
    }

    /** A Traxis that has never seen this device (the shared one may have registered it already). */
    private TraxisStandIn freshTraxis() throws IOException {
        traxis = new TraxisStandIn();
        traxis.start(0);
        PreferenceManager.getDefaultSharedPreferences(App.application()).edit()
                .putString("pref_key_traxis_host", traxis.host()).commit();
        return traxis;
    }

    /** Whether a text view in the tree starts with the text (the channel rows show "title, genre"). */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aChannelPlaysWithItsProgrammeAfterTheDeviceIsRegistered() throws IOException {
        MainActivity main = App.signInToMain();
        freshTraxis();
        main.onMenuEntryClick(R.id.menu_tv);

        App.await("the registration prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(1, traxis.handled("get_cpe"));
        assertEquals(0, traxis.handled("create_cpe"));
        prompt.findViewById(R.id.positive_button).performClick();

        View player = main.findViewById(R.id.player_container);
        App.await("the channel's stream", () -> traxis.handled("create_channel_playlist") == 1);
        TelviNexPlayer engine = player.findViewById(R.id.player);
        VodPlayerActivityTest.makeSurface(engine);
        App.await("playback", engine::isPlaying);
        TextView title = player.findViewById(R.id.title);
        View programmes = main.findViewById(R.id.events_by_channel_list);
        // the title of what runs now, as the channel rows show it
        App.await("the programme in the player", () -> title.getText().length() > 0 && shows(programmes, title.getText().toString()));
        assertEquals(1, traxis.handled("create_cpe"));
        assertTrue(traxis.sessions().values().iterator().next().startsWith("Create"));
        assertEquals(App.application().getString(R.string.player_content_tv), ((TextView) player.findViewById(R.id.content_type)).getText().toString());
    }
}
