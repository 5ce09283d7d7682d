/*
 * Builds and hands out one shared analytics probe client for the whole app. A static initializer
 * tries once to load the native library and records in EMPCOMM_STATUS whether it worked.
 * getClientInstance creates the client lazily through initializeEMPClient, which reads server
 * settings from the default shared preferences and attaches fixed device and app metadata. When
 * the library or the client setup fails, it returns a NullEMPClient stub instead. Each call to
 * getClientInstance refreshes the user account id, and shutdownClient ends the client and clears
 * the field so that the next request builds a fresh one.
 */
package com.misadex.vision.ui.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.QLVision;
import com.misadex.vision.auth.AuthManager;

import java.util.UUID;

import tv.agama.emp.client.Definitions;
import tv.agama.emp.client.EMPClient;
import tv.agama.emp.client.IEMPClient;
import tv.agama.emp.client.NullEMPClient;
import tv.agama.emp.client.exception.AgamaException;

public final class EMPClientFactory {
    /**
     * Shared client: null until the first getClientInstance call, and null again after
     * shutdownClient.
     */
    private static IEMPClient EMPCLIENT_SINGLETON = null;
    private static final String TAG = "EMPClientFactory";

    private static final String DEFAULT_HOST = "203.0.113.10";
    private static final String DEFAULT_PORT = "8051";
    private static final String DEFAULT_REPORT_INTERVAL_MS = "240";
    private static final String DEFAULT_ID_REPORT_INTERVAL_MS = "4800";
    private static final String DEFAULT_OPERATOR = "OPERATOR_ID_PLACEHOLDER";

    /**
     * Any of these preference keys, when set, replaces the matching default; the value is read as
     * a string and inserted verbatim into the config string.
     */
    private static final String PREF_AGAMA_EMP_SERVER_HOST = "pref_key_agama_server_host";
    private static final String PREF_AGAMA_EMP_SERVER_PORT = "pref_key_agama_server_port";
    private static final String PREF_AGAMA_REPORT_INTERVAL_MS = "pref_key_agama_report_interval";
    private static final String PREF_AGAMA_ID_REPORT_INTERVAL_MS = "pref_key_agama_id_report_interval";
    private static final String PREF_AGAM_OPERATOR_ID = "pref_key_agama_operator_id";

    /**
     * Set true only when the native library loaded; initializeEMPClient checks it before it tries
     * to construct EMPClient.
     */
    private static boolean EMPCOMM_STATUS = false;
    /**
     * Static flag that lets reportApplicationStartupTime send its measurement at most once per
     * process; shutdownClient does not reset it.
     */
    private static boolean startupTimeReported = false;

    static {
        try {
            System.loadLibrary("empcomm-combined");
            Log.d(TAG, "loadEMPCommCombined() successfully loaded Agama/EMPClient (Analytics)");
            EMPCOMM_STATUS = true;
        } catch (Exception ex) {
            Log.w(TAG, "loadEMPCommCombined() failed to load Agama/EMPClient (Analytics) >>> Analytics disabled: " + ex);
        } catch (UnsatisfiedLinkError err) {
            Log.w(TAG, "loadEMPCommCombined() failed to load Agama/EMPClient (Analytics) >>> Analytics disabled: " + err);
        }
    }

    @NonNull
    public static IEMPClient getClientInstance(@NonNull Context context) {
        Preconditions.checkNotNull(context);

        // The first call creates the client and moves it into the idle session state before
        // anything else uses it.
        if (EMPCLIENT_SINGLETON == null) {
            EMPCLIENT_SINGLETON = initializeEMPClient(context);
            EMPCLIENT_SINGLETON.idleSession();
        }

        // Runs on every call, so a change of customer id between calls is picked up; a null id is
        // sent as an empty string.
        EMPCLIENT_SINGLETON.setProbeMetadata(Definitions.ProbeMetadata.USER_ACCOUNT_ID, Strings.nullToEmpty(AuthManager.getInstance().getCustomerId()));
        return EMPCLIENT_SINGLETON;
    }

    @NonNull
    private synchronized static IEMPClient initializeEMPClient(@NonNull Context context) {
        Preconditions.checkNotNull(context);

        // Without the native library, go straight to the stub client.
        if (EMPCOMM_STATUS) {

            String deviceId = AuthManager.getDevice().id;
            String deviceUuid = getDeviceUuid(context);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // Example: with no preferences stored, the string holds the five defaults as
            // "key=value;" pairs, for instance "agg_server_port=8051; report_interval=240;".
            String config = String.format(
                    "agg_server_ip=%s; agg_server_port=%s; report_interval=%s; id_report_interval=%s; operator_id=%s;",
                    pref.getString(PREF_AGAMA_EMP_SERVER_HOST, DEFAULT_HOST),
                    pref.getString(PREF_AGAMA_EMP_SERVER_PORT, DEFAULT_PORT),
                    pref.getString(PREF_AGAMA_REPORT_INTERVAL_MS, DEFAULT_REPORT_INTERVAL_MS),
                    pref.getString(PREF_AGAMA_ID_REPORT_INTERVAL_MS, DEFAULT_ID_REPORT_INTERVAL_MS),
                    pref.getString(PREF_AGAM_OPERATOR_ID, DEFAULT_OPERATOR));

            Log.i(TAG, String.format("creating new Agama/EMPClient DEVICE_ID=%s with config: \"%s\"", deviceUuid, config));

            try {
                IEMPClient iClient = new EMPClient(config, Definitions.LogLevel.ERROR);

                // set system probe meta-data (static)
                iClient.setProbeMetadata(Definitions.ProbeMetadata.DEVICE_ID, deviceUuid);
                // DEVICE_TYPE is "mobile" when AuthManager reports a normal device, and "tablet"
                // otherwise.
                iClient.setProbeMetadata(Definitions.ProbeMetadata.DEVICE_TYPE, AuthManager.getDevice().isNormal() ? "mobile" : "tablet");
                iClient.setProbeMetadata(Definitions.ProbeMetadata.STB_EXTERNAL_ID, deviceId);
                iClient.setProbeMetadata(Definitions.ProbeMetadata.STB_MANUFACTURER, Build.MANUFACTURER);
                iClient.setProbeMetadata(Definitions.ProbeMetadata.STB_MODEL, Build.MODEL);
                iClient.setProbeMetadata(Definitions.ProbeMetadata.MIDDLEWARE, "TelviNex Player");
                iClient.setProbeMetadata(Definitions.ProbeMetadata.MIDDLEWARE_VERSION, TelviNexPlayer.getVersion(context));
                iClient.setProbeMetadata(Definitions.ProbeMetadata.PLATFORM_VERSION, Build.VERSION.RELEASE);
                iClient.setProbeMetadata(Definitions.ProbeMetadata.INTEGRATION_SPECIFIC_PROBE_METADATA, "QLVision/Android 1.0.25");
                iClient.setProbeMetadata(Definitions.ProbeMetadata.CONFIGURATION_SET_FROM, "HARDCODED");
                iClient.setProbeMetadata(Definitions.ProbeMetadata.EMPCLIENT_INTEGRATION_VERSION, "1.0.25");
                iClient.setProbeMetadata(Definitions.ProbeMetadata.EMPCLIENT_INTEGRATION_BUILDDATE, "2019-11-17 01:52:11+0100");

                return iClient;
            } catch (AgamaException ex) {
                Log.e(TAG, "unable to setup Agama/EMPClient: " + ex + " => analytics disabled!");
            }
        } else {
            Log.w(TAG, "system libraries for Agama/EMPClient not loaded => analytics disabled!");
        }

        // fall back to a stub implementation of the client
        return new NullEMPClient();
    }

    /**
     * Derives a name-based (version 3) UUID from the secure ANDROID_ID setting, so the same id
     * always maps to the same UUID; initializeEMPClient sends this value as DEVICE_ID.
     */
    public static String getDeviceUuid(Context context) {
        //noinspection HardCodedStringLiteral
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        return UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
    }

    public static void reportApplicationStartupTime(Context context) {
        if (!startupTimeReported) {
            startupTimeReported = true;
            IEMPClient empClient = getClientInstance(context);
            // Reports the elapsed-realtime difference from QLVision.getLaunchTime(); for example,
            // a launch time of 5,000 ms and a call at 7,300 ms report 2,300.
            empClient.setMeasurement(Definitions.Measurement.APPLICATION_STARTUP_TIME, SystemClock.elapsedRealtime() - QLVision.getLaunchTime());
        }
    }

    /**
     * After shutdown, the next getClientInstance creates and idles a new client, but the startup
     * time is not reported again.
     */
    public static void shutdownClient() {
        if (EMPCLIENT_SINGLETON != null) {
            EMPCLIENT_SINGLETON.shutdown(Definitions.ShutdownType.NORMAL_SHUTDOWN);
            EMPCLIENT_SINGLETON = null;
        }
    }
}
