/*
 * Exercises TelviNexPlayer through its public API while an HttpsStandIn answers two HLS playlists
 * and gives 404 for any other path. setUp registers four listeners that each append an event name
 * to a shared list, lays the player out in a 1280x720 frame and hands it a surface. Each test then
 * sets a Stream and polls that list with await until the expected event arrives. The tests check
 * VOD duration, seeking and completion, language selection, a timeshift seek before the window can
 * be sought, and the error path.
 */
package com.misadex.vision.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;

import ch.brironex.tv.data.traxis.model.Stream;
import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.auth.AuthManager;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.HttpsStandIn;

/** TelviNexPlayer through its own API against the player stand-in, playing playlists served over HTTPS. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TelviNexPlayerTest {

    /** A VOD of three 10 s segments, and a live playlist. */
    private static final String VOD = "#EXTM3U\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Deutsch\",LANGUAGE=\"de\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Deutsch\",LANGUAGE=\"de\"\n"
            + "#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n#EXTINF:10.0,\nc.ts\n#EXT-X-ENDLIST\n";
    /**
     * There is no #EXT-X-ENDLIST, so under HLS rules this playlist is open-ended (live). It holds
     * two 6 s segments, numbered from media sequence 7.
     */
    private static final String LIVE = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:6.0,\n7.ts\n#EXTINF:6.0,\n8.ts\n";

    private HttpsStandIn server;
    private TelviNexPlayer player;
    /**
     * Filled in arrival order by the listener lambdas and read by await. JUnit builds a new
     * instance for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The secure ANDROID_ID is written into Robolectric's settings before AuthManager.init, so
        // it is already present when init runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AuthManager.init(app);
        server = new HttpsStandIn() {
            @Override
            protected Reply respond(Request request) {
                // The path suffix picks the body. For example, ".../sessions/1/vod.m3u8" gets VOD,
                // while "gone.m3u8" matches neither, so the body is null.
                String body = request.path.endsWith("vod.m3u8") ? VOD : request.path.endsWith("live.m3u8") ? LIVE : null;
                // A null body becomes a 404 with an empty payload, which drives
                // unreadablePlaylistReportsAnError.
                return body == null ? new Reply(404, "text/plain", new byte[0])
                        : new Reply(200, "application/vnd.apple.mpegurl", body.getBytes(StandardCharsets.UTF_8));
            }
        }.start(0);

        player = new TelviNexPlayer(app, Robolectric.buildAttributeSet().build());
        player.setOnPreparedListener(p -> events.add("prepared"));
        player.setOnErrorListener((p, id, p1) -> events.add("error"));
        player.setOnCompletionListener(p -> events.add("completed"));
        player.setOnLanguageListener(p -> events.add("languages"));
        // the device makes the surface once the view is laid out in its parent
        new FrameLayout(app).addView(player, new FrameLayout.LayoutParams(1280, 720));
        // Robolectric makes no surface, so surfaceCreated is called directly with a holder whose
        // frame matches the 1280x720 layout params.
        player.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 1280, 720);
            }
        });
    }

    @After
    public void tearDown() {
        // The surface is destroyed before the server is closed.
        player.surfaceDestroyed(player.getHolder());
        server.close();
    }

    private Uri uri(String name) {
        return Uri.parse("https://" + server.host() + "/sessions/1/" + name);
    }

    /** Runs the main looper until the event arrives (the playlist is read on a worker thread). */
    private void await(String event) throws InterruptedException {
        // The bound is 500 rounds of 10 ms, roughly 5 s. Each round drains the main looper so that
        // callbacks posted from the worker thread reach the listeners.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The message includes the full event list, so a failure shows which events did arrive.
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void vodIsPreparedSeeksAndCompletes() throws Exception {
        player.setStream(new Stream(Stream.STREAM_VOD, "vod-1", "Film", uri("vod.m3u8"), null, null));
        await("prepared");
        // Three segments of 10.0 s give 30000 ms.
        assertEquals(30000, player.getDuration());

        player.start();
        // Idling runs any main-thread work queued by start before the language list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The two AUDIO entries in the VOD playlist appear in the order de, en.
        assertEquals(List.of("de", "en"), player.getAvailablesAudioLanguages());
        player.seekTo(25000);
        assertEquals(25000, player.getCurrentPosition());
        assertTrue(player.isPlaying());

        // Five simulated seconds cover the remaining 30000 − 25000 ms, so the player reaches the
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(events.contains("completed"));
        assertEquals(30000, player.getCurrentPosition());
        assertFalse(player.isPlaying());
    }

    @Test
    public void audioAndSubtitleSelectionIsCommitted() throws Exception {
        player.setStream(new Stream(Stream.STREAM_VOD, "vod-1", "Film", uri("vod.m3u8"), null, null));
        await("prepared");
        // The arguments are indices into the language lists: audio 1 is English, and subtitle 0 is
        // the only subtitle track.
        player.setAudioAndSubtitleLanguage(1, 0);
        assertEquals(1, player.getCurrentAudio());
        assertEquals(0, player.getCurrentSubtitle());
        player.setAudioAndSubtitleLanguage(0, -1);
        // A subtitle index of −1 means no subtitle, as the assertion expects.
        assertEquals(-1, player.getCurrentSubtitle());
    }

    @Test
    public void timeshiftSeekWaitsUntilTheWindowIsSeekable() throws Exception {
        // The stream starts ten minutes before now on TraxisClock.
        DateTime start = TraxisClock.getInstance().getDateTime().minusMinutes(10);
        player.setStream(new Stream(Stream.STREAM_LIVE, "ch-1", "Channel", uri("live.m3u8"), start, null));
        await("prepared");
        player.seekTo(60000);
        // Just after prepare, the test expects the position to stay at getMaxPosition, with the 60
        // s seek not yet applied.
        assertEquals(player.getMaxPosition(), player.getCurrentPosition());

        player.start();
        // Once the language listener fires, the held seek is expected to land 60000 ms after the
        // window start.
        await("languages");
        assertEquals(player.getMinPosition() + 60000, player.getCurrentPosition());
    }

    @Test
    public void unreadablePlaylistReportsAnError() throws Exception {
        player.setStream(new Stream(Stream.STREAM_VOD, "vod-2", "Gone", uri("gone.m3u8"), null, null));
        await("error");
        // After the 404 only the error listener may fire.
        assertFalse(events.contains("prepared"));
    }
}
