/*
 * Covers resuming a film: a device is registered, a 25-minute bookmark is stored for "m_action",
 * and the title's metadata is read back. VodPlayerActivity is launched with that metadata, the
 * test accepts its prompt and expects playback to begin within the 25th minute. Each request goes
 * through a Reply whose send returns the result. makeSurface is public and static, and
 * RecordingsLibraryTest calls it too.
 */
package com.misadex.vision.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Device;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.BookmarkRequest;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.traxis.requests.TitleRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.traxis.TraxisServer.Reply;

/**
 * A film watched before: the player finds the profile's bookmark in the title's metadata, asks
 * whether to continue, and "Continue" starts the stream at the bookmark.
 */
@RunWith(RobolectricTestRunner.class)
public class VodPlayerActivityTest {

    /** The device makes the player's surface once its view is laid out (Robolectric makes none). */
    public static void makeSurface(TelviNexPlayer player) {
        // The holder reports a 1280x720 frame.
        player.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1280, 720);
            }
        });
    }

    @Test
    public void aFilmResumesFromItsBookmark() {
        App.signInToMain();
        AuthContext<Profile> profile = AuthManager.getInstance().getProfileContext();
        Reply<Device> device = new Reply<>();
        // The device is registered before playback; the returned Device is not used.
        device.send(new DeviceRequest.RegisterRequest(profile, device, device));
        // 25 minutes into the film, as the player stored it when it was left
        int stored = App.traxis().handled("create_bookmark");
        // 25 × 60 × 1000 gives 1500000 ms.
        BookmarkRequest.update(Traxis.getDefaultQueue(), "m_action", 25 * 60 * 1000);
        App.await("the bookmark", () -> App.traxis().handled("create_bookmark") == stored + 1);
        Reply<Media> title = new Reply<>();
        // The metadata is fetched after the bookmark is stored, so it is read with the bookmark in
        // place.
        Media film = title.send(TitleRequest.getMetadata("m_action", profile, title, title));

        VodPlayerActivity player = Robolectric.buildActivity(VodPlayerActivity.class,
                VodPlayerActivity.createIntent(film, film.content.id)).setup().get();
        // The prompt appears asynchronously, so this polls until a dialog exists and is showing.
        App.await("the resume prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(App.application().getString(R.string.prompt_start_from_beginning), ((TextView) prompt.findViewById(R.id.title)).getText().toString());
        // Per the class comment, the positive button is "Continue".
        prompt.findViewById(R.id.positive_button).performClick();

        TelviNexPlayer engine = player.findViewById(R.id.player);
        // The surface must be given after the activity is set up and before waiting for playback.
        makeSurface(engine);
        App.await("playback", engine::isPlaying);
        // The accepted range is [1500000, 1560000) ms, which is the 25th minute. The message shows
        // the actual position.
        assertTrue(String.valueOf(engine.getCurrentPosition()), engine.getCurrentPosition() >= 25 * 60 * 1000);
        assertTrue(engine.getCurrentPosition() < 26 * 60 * 1000);
    }
}
