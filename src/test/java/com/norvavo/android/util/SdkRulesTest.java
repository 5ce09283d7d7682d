/*
 * Checks how the SDK turns server words into log levels, permissions and status types, and how a
 * bootstrap JSON object fills in its permission and logging configuration. Each reader gets a
 * known word, a null or empty one and an unknown one, and the tests pin the value each falls back
 * to.
 */
package com.norvavo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvavo.android.log.Logger;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.protocol.model.Permission;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.EnumSet;

/** The rules the SDK's logging rests on: log levels, permissions and the bootstrap that carries them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkRulesTest {

    @Test
    public void logLevelsAreReadAndComparedMostSevereFirst() {
        assertEquals(Protocol.MC.LogLevel.WARNING, Protocol.MC.LogLevel.fromString("warning"));
        // Both a null and an unknown word give INFO rather than null.
        assertEquals(Protocol.MC.LogLevel.INFO, Protocol.MC.LogLevel.fromString(null));
        assertEquals(Protocol.MC.LogLevel.INFO, Protocol.MC.LogLevel.fromString("loud"));
        // The named level is compared with the minimum: error passes INFO, info equals it and
        // passes, and verbose falls below it.
        assertTrue(BootstrapConfiguration.isLevelAtLeast("error", Protocol.MC.LogLevel.INFO));
        assertTrue(BootstrapConfiguration.isLevelAtLeast("info", Protocol.MC.LogLevel.INFO));
        assertFalse(BootstrapConfiguration.isLevelAtLeast("verbose", Protocol.MC.LogLevel.INFO));
        // android.util.Log priorities: DEBUG counts as VERBOSE, ASSERT as FATAL
        assertEquals(Protocol.MC.LogLevel.VERBOSE, Logger.mapLogLevelFromInt(android.util.Log.DEBUG));
        assertEquals(Protocol.MC.LogLevel.FATAL, Logger.mapLogLevelFromInt(android.util.Log.ASSERT));
    }

    @Test
    public void onlyTheLogPermissionLetsMessagesThroughAndUnknownWordsLogNothing() {
        assertEquals(Permission.LOG, Permission.fromString("log"));
        assertEquals(Permission.NONE, Permission.fromString("none"));
        // An empty or unknown word gives DONT_LOG, not NONE, and neither lets anything be logged.
        assertEquals(Permission.DONT_LOG, Permission.fromString(""));
        assertEquals(Permission.DONT_LOG, Permission.fromString("everything"));
        assertTrue(Permission.LOG.canLog());
        assertFalse(Permission.DONT_LOG.canLog());
        assertFalse(Permission.NONE.canLog());
    }

    @Test
    public void bootstrapFallsBackToDefaultsAndReadsTheFilterItIsGiven() throws Exception {
        // With no keys at all, the bootstrap allows no logging and has a condition filter of
        // screen, location and network.
        Bootstrap none = Bootstrap.fromJSONObject(new JSONObject());
        assertEquals(Permission.DONT_LOG, none.permission);
        assertEquals(EnumSet.of(BootstrapConfiguration.Filter.SCREEN, BootstrapConfiguration.Filter.LOCATION,
                BootstrapConfiguration.Filter.NETWORK), none.getConfiguration().getConditionFilter());

        Bootstrap given = Bootstrap.fromJSONObject(new JSONObject().put("permissions", "log")
                .put("configuration", new JSONObject().put("logging_level", "error")));
        assertTrue(given.permission.canLog());
        assertEquals(Protocol.MC.LogLevel.ERROR, given.getConfiguration().getMinLogLevel());
        // A configuration that is given but names no filter gives an empty filter, not the three
        // defaults above.
        assertTrue(given.getConfiguration().getConditionFilter().isEmpty());
        // toJson keeps enough for fromJSONObject to rebuild an equal bootstrap.
        assertEquals(given, Bootstrap.fromJSONObject(given.toJson()));
    }

    @Test
    public void serverStatusesAreReadWithUnknownOnesAsInternalErrors() {
        assertEquals(Protocol.SC.StatusType.BAD_SESSION, Protocol.SC.StatusType.fromString("BAD_SESSION"));
        // A null or unknown status, such as MAINTENANCE, reads as INTERNAL_ERROR.
        assertEquals(Protocol.SC.StatusType.INTERNAL_ERROR, Protocol.SC.StatusType.fromString(null));
        assertEquals(Protocol.SC.StatusType.INTERNAL_ERROR, Protocol.SC.StatusType.fromString("MAINTENANCE"));
    }
}
