/*
 * Checks which application keys make a Configuration valid. key() appends the Adler-32 checksum
 * from ApplicationKeyV1, so each case differs only in the field under test. configure() builds the
 * Configuration, with an optional server URL. The cases cover the checksum, the key version, the
 * server type, an on-premise type that needs its own URL, and a beta profile that changes the
 * server URL.
 */
package com.norvavo.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvavo.android.config.key.ApplicationKeyV1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The application key a host configures: "1g<app>g<server type>g<profile>g<Adler-32 of the rest>". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationKeyTest {

    static String key(String unsigned) {
        // With a correct checksum appended, the other fields alone decide validity.
        return unsigned + new ApplicationKeyV1(new Configuration()).checksumAdler32(unsigned);
    }

    static Configuration configure(String apiKey, String serverUrl) {
        Configuration.Builder builder = new Configuration.Builder(RuntimeEnvironment.getApplication());
        builder.withAPIKey(apiKey);
        // With null, the builder keeps whatever server URL the key leads to.
        if (serverUrl != null) {
            builder.withServerURL(serverUrl);
        }
        return builder.build();
    }

    @Test
    public void aKeyIsValidOnlyWithItsChecksumAndKnownFields() {
        assertTrue(configure(key("1gabc123g1g1g"), null).isValid());
        // The same fields with a plain "0" appended as the checksum fail.
        assertFalse(configure("1gabc123g1g1g0", null).isValid());
        // Version 2 fails even with a correct checksum; only "1" passes here.
        assertFalse(configure(key("2gabc123g1g1g"), null).isValid());
        // Server type 7 fails, while type 1 passes.
        assertFalse(configure(key("1gabc123g7g1g"), null).isValid());
        assertFalse(configure("abc", null).isValid());
    }

    @Test
    public void anOnPremiseKeyNeedsItsOwnServer() {
        // Server type 2 is invalid without a server URL and valid once one is given.
        assertFalse(configure(key("1gabc123g2g1g"), null).isValid());
        assertTrue(configure(key("1gabc123g2g1g"), "https://feedback.example.org").isValid());
    }

    @Test
    public void aHostedBetaKeySwitchesToTheBetaServerOnceBuilt() {
        // Profile 2 on a hosted key turns beta on and sets the beta server URL during build().
        Configuration configuration = configure(key("1gabc123g1g2g"), null);
        assertEquals("https://beta.service.example", configuration.serverURL);
        assertTrue(configuration.betaEnabled);
        assertTrue(configuration.isValid());
        // a beta key that fails its checksum switches nothing
        assertFalse(configure("1gabc123g1g2g0", null).betaEnabled);
    }
}
