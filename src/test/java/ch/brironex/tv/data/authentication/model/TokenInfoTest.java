/*
 * Checks that TokenInfo built two ways agrees: once by TokenMapper from an org.json object, and
 * once by Gson followed by initialize(). Both must read expires_in as minutes from the moment of
 * parsing. A missing expiry must leave expiresAt at zero and the token expired, and a missing or
 * empty refresh token must leave it unrefreshable. A Parcel round trip must keep the token, type
 * and expiry, and an empty refresh token must come back as null.
 */
package ch.brironex.tv.data.authentication.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.google.gson.Gson;
import com.misadex.vision.sso.json.TokenMapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The token rules: expires_in counts minutes, a token without expiry is expired, only a refresh token makes it refreshable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenInfoTest {

    /**
     * Milliseconds in a minute, so an expires_in of 30 is expected as 30 * 60,000 = 1,800,000 ms
     * past the parse time.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void expiresInCountsMinutesOnBothPaths() throws Exception {
        String json = "{\"access_token\":\"a\",\"token_type\":\"profile\",\"refresh_token\":\"r\",\"expires_in\":30}";
        // Taken before parsing so the expiry can be bracketed: it must fall between before + 30
        // minutes and the time of the check + 30 minutes.
        long before = System.currentTimeMillis();

        TokenInfo volley = TokenMapper.tokenFromJSON(new JSONObject(json));
        // Gson fills the fields directly, so expiresAt stays 0 until initialize() derives it;
        // initialize() returns the same instance.
        TokenInfo retrofit = new Gson().fromJson(json, TokenInfo.class);
        assertEquals(0, retrofit.getExpiresAt());
        assertSame(retrofit, retrofit.initialize());

        for (TokenInfo token : new TokenInfo[] {volley, retrofit}) {
            assertTrue(token.getExpiresAt() >= before + 30 * MINUTE);
            assertTrue(token.getExpiresAt() <= System.currentTimeMillis() + 30 * MINUTE);
            assertFalse(token.isExpired());
            assertTrue(token.isRefreshable());
            assertEquals(TokenInfo.TOKEN_PROFILE, token.getTypeInt());
        }
        long expiresAt = retrofit.getExpiresAt();
        // The sleep makes a second computation yield a later value, so the equality below shows
        // initialize() keeps the first expiry instead of recomputing it.
        Thread.sleep(2);
        assertEquals("initialize computes the expiry once", expiresAt, retrofit.initialize().getExpiresAt());
    }

    @Test
    public void missingOrPastExpiryIsExpired() throws Exception {
        // Without expires_in the expiry stays 0, and a zero expiry counts as expired.
        TokenInfo noExpiry = TokenMapper.tokenFromJSON(new JSONObject("{\"access_token\":\"a\",\"token_type\":\"subscriber\"}"));
        assertEquals(0, noExpiry.getExpiresAt());
        assertTrue(noExpiry.isExpired());
        // An expiry one millisecond in the past is already expired.
        assertTrue(new TokenInfo("a", TokenInfo.TOKEN_SUBSCRIBER, System.currentTimeMillis() - 1, "r").isExpired());
        assertTrue(TokenInfo.empty().isExpired());
        assertEquals(TokenInfo.TOKEN_UNKNOWN, TokenInfo.empty().getTypeInt());
    }

    @Test
    public void onlyARefreshTokenMakesItRefreshable() throws Exception {
        assertFalse(TokenMapper.tokenFromJSON(new JSONObject("{\"access_token\":\"a\",\"token_type\":\"profile\",\"expires_in\":5}")).isRefreshable());
        // An empty refresh token counts as none, even with an expiry set.
        assertFalse(new TokenInfo("a", TokenInfo.TOKEN_PROFILE, 1, "").isRefreshable());
        assertFalse(TokenInfo.empty().isRefreshable());
    }

    @Test
    public void parcelKeepsTypeTokenAndExpiryAndDropsAnEmptyRefreshToken() {
        long expiresAt = System.currentTimeMillis() + 10 * MINUTE;
        TokenInfo token = new TokenInfo("a", TokenInfo.TOKEN_MANAGEMENT, expiresAt, "");
        Parcel parcel = Parcel.obtain();
        token.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        TokenInfo copy = TokenInfo.CREATOR.createFromParcel(parcel);
        assertEquals("a", copy.getToken());
        assertEquals(TokenInfo.TOKEN_MANAGEMENT, copy.getTypeInt());
        assertEquals(expiresAt, copy.getExpiresAt());
        // The empty refresh token written in is read back as null rather than as an empty string.
        assertNull(copy.getRefreshToken());
    }
}
