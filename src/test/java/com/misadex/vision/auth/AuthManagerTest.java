/*
 * Checks that AuthManager, once initialised with the application, reports the same device id that
 * a player built by TelviNexPlayer returns from getDRMUniqueIdentifier, so both sides agree on one
 * identifier.
 */
package com.misadex.vision.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import com.misadex.vision.ui.player.TelviNexPlayer;
import com.telvinex.VOAgamaLibrary.VOAgamaCommonPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** AuthManager.init takes the device id from the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthManagerTest {

    @Test
    public void initGivesThePlayersDeviceId() {
        Application app = RuntimeEnvironment.getApplication();
        // The secure ANDROID_ID is fixed before init, so init and the player later built from the
        // same application both run with that one value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AuthManager.init(app);

        VOAgamaCommonPlayer player = TelviNexPlayer.createPlayer(app, null);
        String id = player.getDRMUniqueIdentifier();
        // The player is released before any assertion runs, so it is destroyed even when an
        // assertion throws.
        player.destroy();
        assertNotNull(id);
        assertEquals(id, AuthManager.getDevice().id);
    }
}
