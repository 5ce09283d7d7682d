/*
 * On the large layout, checks that choosing a running programme in the guide starts the small
 * preview player. The device is registered first, and then the first event of the first channel is
 * clicked. The test waits for exactly one new create_channel_playlist request, gives the player a
 * surface, and then waits for it to play while the preview picture is hidden.
 */
package com.misadex.vision.ui.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Device;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.events.EventChannelAdapter;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.player.VodPlayerActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.traxis.TraxisServer.Reply;

/**
 * The TV guide on a large screen: a programme running now, chosen in the list, is previewed in the
 * detail pane's small player (PipWrapper), which plays its channel in place of the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class PipPreviewTest {

    @Test
    @Config(qualifiers = "large")
    public void aRunningProgrammeIsPreviewedInTheGuidesSmallPlayer() {
        MainActivity main = App.signInToMain();
        AuthContext<Profile> profile = AuthManager.getInstance().getProfileContext();
        Reply<Device> device = new Reply<>();
        // Registers the device on the Traxis server through a Reply before the guide is opened.
        device.send(new DeviceRequest.RegisterRequest(profile, device, device));
        main.onMenuEntryClick(R.id.menu_epg);
        // the guide's list (its frame in the large layout has the same id)
        ListView[] list = new ListView[1];
        // The array slot lets the polling lambda keep the list it found; list[0] is overwritten on
        // each poll until all conditions hold.
        App.await("the programmes by channel", () -> main.findViewById(R.id.event_list_fragment) != null
                && (list[0] = main.findViewById(R.id.event_list_fragment).findViewById(R.id.event_list)) != null
                && list[0].getAdapter() instanceof EventChannelAdapter && list[0].getChildCount() > 0);
        Media now = ((EventChannelAdapter) list[0].getAdapter()).getItem(0).events.get(0);
        // Checks the premise that the first event is on air now before it is clicked.
        assertTrue(now.isNow());
        // Baseline count of playlist requests. The await below demands exactly one more, so a jump
        // to two more also times out.
        int playlists = App.traxis().handled("create_channel_playlist");
        MediaDetailTest.firstEvent(list[0].getChildAt(0)).performClick();

        TelviNexPlayer pip = main.findViewById(R.id.epg_pip_player);
        App.await("the channel's stream", () -> App.traxis().handled("create_channel_playlist") == playlists + 1);
        // Supplies the player's surface through VodPlayerActivityTest's helper before waiting on
        // isPlaying.
        VodPlayerActivityTest.makeSurface(pip);
        App.await("the preview to play", pip::isPlaying);
        assertEquals(View.VISIBLE, pip.getVisibility());
        App.await("the picture hidden", () -> main.findViewById(R.id.preview).getVisibility() == View.GONE);
    }
}
