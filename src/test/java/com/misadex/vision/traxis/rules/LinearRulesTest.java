/*
 * Checks the LinearRules time windows on channels and programmes built in the test rather than
 * fetched from a server. setUp signs an adult profile into the AuthManager singleton and fixes
 * `now` from TraxisClock, and every programme start is an offset from that time. optedIn swaps the
 * customer AuthManager holds, so each rules call sees the customer set most recently. The replay
 * window is expected to be the opt-out back time, widened back to the opt-in date on listed
 * channels and capped by the channel's buffer.
 */
package com.misadex.vision.traxis.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Customer;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.utils.TraxisClock;

import com.misadex.vision.auth.AuthManager;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The timeshift and replay windows and future playback (TraxisRulesTest covers blocked channels and
 * replay after the opt-in on the stand-in's data).
 */
@RunWith(RobolectricTestRunner.class)
public class LinearRulesTest {

    /**
     * One hour in milliseconds (3,600,000), which fits in int arithmetic before it is widened.
     */
    private static final long HOUR = 3600 * 1000;

    /**
     * Read once per test while the rules read the clock at call time, which is why the window
     * check allows a second either way.
     */
    private DateTime now;

    @Before
    public void setUp() {
        TokenInfo token = new TokenInfo("profile-token", TokenInfo.TOKEN_PROFILE, System.currentTimeMillis() + HOUR, null);
        // The third Profile argument is the child flag, so this profile is an adult, as in
        // TraxisRulesTest.signIn.
        AuthManager.getInstance().authenticateProfile(new Profile("profile-1", "Anna", false, true), token);
        now = TraxisClock.getInstance().getDateTime();
    }

    /**
     * The buffer is in milliseconds and is narrowed to int for the constructor: 6 * HOUR =
     * 21,600,000 fits, and anything beyond about 596 hours would overflow.
     */
    private static Channel channel(boolean onOptInList, String rollingBufferId, long buffer) {
        return new Channel("ch", "Channel", false, true, true, true, onOptInList, null, rollingBufferId, (int) buffer, false,
                Channel.LOCATION_RESTRICTIONS_NONE, 1, false);
    }

    /**
     * Builds a 30-minute programme from start, for example now minus 90 minutes gives one ending
     * an hour ago.
     */
    private Media startingAt(DateTime start, Channel channel) {
        Media media = new Media(1, "ev", "Event");
        media.startsAt = start;
        media.endsAt = start.plusMinutes(30);
        media.channel = channel;
        return media;
    }

    private void optedIn(DateTime date) {
        // The test treats the last Customer argument as the opt-in date.
        AuthManager.getInstance().updateCustomer(new Customer("cust", "crm", false, 100, 0, date));
    }

    @Test
    public void replayWindowFollowsTheOptInDateAndTheChannelsBuffer() {
        Channel listed = channel(true, "rb_ch", 6 * HOUR), unlisted = channel(false, "rb_ch", 6 * HOUR);
        // opted in an hour ago: only the two hours everyone has, and nothing from before the opt-in
        optedIn(now.minusHours(1));
        // One hour since the opt-in is shorter than the opt-out back time, so the opt-out time is
        // the whole window.
        assertEquals(LinearRules.OPT_OUT_ROLLING_BUFFER_BACK_TIME, LinearRules.getRealRollingBufferDuration(listed));
        assertTrue(LinearRules.allowPastPlayback(startingAt(now.minusMinutes(90), listed), listed));
        assertFalse(LinearRules.allowPastPlayback(startingAt(now.minusHours(3), listed), listed));

        // opted in four hours ago: back to the opt-in on a listed channel, two hours on the others
        optedIn(now.minusHours(4));
        long window = LinearRules.getRealRollingBufferDuration(listed);
        // Four hours since the opt-in, give or take a second for the clock moving between setUp
        // and this call.
        assertTrue(window >= 4 * HOUR - 1000 && window <= 4 * HOUR + 1000);
        assertEquals(LinearRules.OPT_OUT_ROLLING_BUFFER_BACK_TIME, LinearRules.getRealRollingBufferDuration(unlisted));
        assertTrue(LinearRules.allowPastPlayback(startingAt(now.minusHours(3), listed), listed));
        // A start three hours back falls inside the four hours of the listed channel but outside
        // the unlisted channel's opt-out time.
        assertFalse(LinearRules.allowPastPlayback(startingAt(now.minusHours(3), unlisted), unlisted));
        // never longer than the channel keeps
        Channel short3 = channel(true, "rb_ch", 3 * HOUR);
        // Four hours since the opt-in, cut to the three hours this channel keeps.
        assertEquals(3 * HOUR, LinearRules.getRealRollingBufferDuration(short3));
    }

    @Test
    public void timeshiftNeedsARollingBufferLongerThanTwoHours() {
        assertFalse(LinearRules.isTstvAvailable(channel(false, "rb_ch", 2 * HOUR)));
        // At exactly two hours timeshift is off, and one millisecond more turns it on.
        assertTrue(LinearRules.isTstvAvailable(channel(false, "rb_ch", 2 * HOUR + 1)));
        Channel noBuffer = channel(false, null, 0);
        assertFalse(LinearRules.allowPastPlayback(noBuffer));
        // With no rolling buffer id and a zero buffer, past playback is refused for the channel
        // and for a programme 20 minutes old.
        assertFalse(LinearRules.allowPastPlayback(startingAt(now.minusMinutes(20), noBuffer), noBuffer));
    }

    @Test
    public void futureProgrammesAreForFuturePlaybackOnly() {
        Channel channel = channel(false, "rb_ch", 2 * HOUR);
        Media later = startingAt(now.plusHours(1), channel);
        assertTrue(LinearRules.allowFuturePlayback(later, channel));
        // A programme an hour ahead is open to future playback only, while one that started ten
        // minutes ago plays.
        assertFalse(LinearRules.allowPlayback(later));
        assertTrue(LinearRules.allowPlayback(startingAt(now.minusMinutes(10), channel)));
        // Built with the three-argument constructor, and the test expects it to refuse future
        // playback.
        Channel unsubscribed = new Channel("ch_pay", null, false);
        assertFalse(LinearRules.allowFuturePlayback(startingAt(now.plusHours(1), unsubscribed), unsubscribed));
    }
}
