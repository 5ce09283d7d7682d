/*
 * Checks VodPlayerActivity's bookmark and session rules against the Traxis server reached through
 * App, mixing direct BookmarkRequest calls with players built through Robolectric. signIn
 * registers the device and keeps the profile context that the title lookups reuse. storeBookmark
 * and deleteBookmark send one request each and wait until the server's matching counter has risen
 * by one; title then reads fresh metadata, so the bookmark is seen as the server holds it. Players
 * are held as ActivityControllers, so pause and stop can be applied the way leaving the screen
 * applies them.
 */
package com.misadex.vision.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.traxis.TraxisServer.Reply;

/**
 * The bookmark rules the VOD player rests on, against the Traxis stand-in: what is stored (whole
 * seconds, never a negative position), which bookmark is offered for resuming (past two minutes and
 * short of 95 %), and that leaving the player stores its position and ends its playing session,
 * while a trailer stores none.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkAndSessionRulesTest {

    /**
     * Profile context taken after sign-in; the device registration and every metadata request use
     * it.
     */
    private AuthContext<Profile> profile;

    @Before
    public void signIn() {
        App.signInToMain();
        profile = AuthManager.getInstance().getProfileContext();
        // Reply acts as both success and error listener and send returns the answer, so
        // registration is done before any test body runs.
        Reply<Device> device = new Reply<>();
        device.send(new DeviceRequest.RegisterRequest(profile, device, device));
    }

    private Media title(String id) {
        Reply<Media> reply = new Reply<>();
        // Fetches metadata on every call, so bookmark reflects the latest store or delete.
        return reply.send(TitleRequest.getMetadata(id, profile, reply, reply));
    }

    private static void storeBookmark(String titleId, long millis) {
        // Read first, so the await needs exactly one more create_bookmark; an extra store in
        // between would skip past stored + 1.
        int stored = App.traxis().handled("create_bookmark");
        BookmarkRequest.update(Traxis.getDefaultQueue(), titleId, millis);
        App.await("the bookmark", () -> App.traxis().handled("create_bookmark") == stored + 1);
    }

    private static void deleteBookmark(String titleId) {
        int deleted = App.traxis().handled("delete_bookmark");
        BookmarkRequest.delete(Traxis.getDefaultQueue(), titleId);
        App.await("the bookmark deleted", () -> App.traxis().handled("delete_bookmark") == deleted + 1);
    }

    /** The player as movie detail opens it, once it plays (no resume prompt is answered). */
    private static ActivityController<VodPlayerActivity> play(Media film, String contentId) {
        // setup runs create, start and resume, so the player starts loading the stream for
        // contentId.
        ActivityController<VodPlayerActivity> player = Robolectric.buildActivity(VodPlayerActivity.class,
                VodPlayerActivity.createIntent(film, contentId)).setup();
        TelviNexPlayer engine = player.get().findViewById(R.id.player);
        // The engine gets its surface from VodPlayerActivityTest's helper before isPlaying is
        // awaited.
        VodPlayerActivityTest.makeSurface(engine);
        App.await("playback", engine::isPlaying);
        return player;
    }

    private static TelviNexPlayer engine(ActivityController<VodPlayerActivity> player) {
        return player.get().findViewById(R.id.player);
    }

    @Test
    public void bookmarksAreStoredInWholeSecondsAndNeverNegative() {
        // 150 900 ms is stored as 150 000: the part of a second is dropped, not rounded.
        storeBookmark("m_action", 150_900);
        assertEquals(150_000, title("m_action").bookmark);
        // A negative position is refused by BookmarkRequest.update itself with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BookmarkRequest.update(Traxis.getDefaultQueue(), "m_action", -1));
        deleteBookmark("m_action");
        // After deletion the title reports a bookmark of 0.
        assertEquals(0, title("m_action").bookmark);
    }

    @Test
    public void onlyABookmarkPastTwoMinutesAndShortOfNinetyFivePercentIsOffered() {
        // two minutes into a film, and 95 % into another (5415 s of 5700 s): both start from the beginning
        storeBookmark("m_action", 120_000);
        // 5 415 000 ms is 5415 s of a 5700 s film, exactly 95 %; with 120 000 ms exactly at two
        // minutes, both limits are exclusive.
        storeBookmark("m_comedy", 5415_000);
        for (String id : new String[] {"m_action", "m_comedy"}) {
            Media film = title(id);
            ActivityController<VodPlayerActivity> player = play(film, film.content.id);
            // No resume prompt may be showing; getLatestDialog is null when no dialog was shown at
            // all.
            assertFalse(id, ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // Under a minute in means playback began near the start, not at the bookmark.
            assertTrue(id + " at " + engine(player).getCurrentPosition(), engine(player).getCurrentPosition() < 60_000);
        }
    }

    @Test
    public void leavingAFilmStoresItsPositionAndEndsItsSessionButATrailerStoresNone() {
        // Starts without a bookmark, so the one awaited below can only come from leaving the
        // player.
        deleteBookmark("m_action");
        Media film = title("m_action");
        ActivityController<VodPlayerActivity> player = play(film, film.content.id);
        // The stream id is the key of the playing session on the server; it must be present now
        // and gone after the player stops.
        String session = engine(player).getStream().id;
        assertTrue(App.traxis().sessions().containsKey(session));
        App.idle(3000);
        long position = engine(player).getCurrentPosition();
        // At least a second must have played for a non-zero whole-second bookmark to be stored.
        assertTrue(String.valueOf(position), position >= 1000);

        // Pause then stop is the lifecycle of leaving; the awaits below require both the session's
        // end and the stored position to follow.
        player.pause().stop();
        App.await("the session ended", () -> !App.traxis().sessions().containsKey(session));
        // position / 1000 * 1000 drops the part of a second as the store does: 3 450 ms becomes 3
        // 000.
        App.await("the position stored", () -> title("m_action").bookmark == position / 1000 * 1000);

        // a film's trailer (as movie detail has it, with its preview), played and left: no bookmark
        Reply<Media> detail = new Reply<>();
        Media kids = detail.send(new TitleRequest("m_kids", profile, detail, detail));
        int stored = App.traxis().handled("create_bookmark");
        // The trailer's id is passed as the content id, so the same player plays the preview.
        ActivityController<VodPlayerActivity> trailer = play(kids, kids.trailer.id);
        String preview = engine(trailer).getStream().id;
        App.idle(3000);
        trailer.pause().stop();
        App.await("the trailer's session ended", () -> !App.traxis().sessions().containsKey(preview));
        // Extra idle time lets a late bookmark request be handled before the counter is compared.
        App.idle(500);
        assertEquals(stored, App.traxis().handled("create_bookmark"));
        // Nothing stored for the trailer leaves the film's bookmark at 0.
        assertEquals(0, title("m_kids").bookmark);
    }
}
