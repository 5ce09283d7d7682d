/*
 * Stand-in for the analytics (QoE) client, which no registry serves (its native reporting library is not
 * available either). It is built with the app (stubs/src/app) because it implements the app's IEMPClient.
 * It reads its "key=value;" configuration, keeps the session and view state it is given and writes every
 * report to the log; it sends nothing to the aggregation server.
 */
package tv.agama.emp.client;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import tv.agama.emp.client.exception.AgamaException;

/**
 * Each session method passes a description and view state to startSession, which throws
 * IllegalArgumentException on a null state; idleSession and undefinedActiveSession replace only
 * the session text. The measurement, probe and state setters accept any value but throw on a null
 * key. isInitialized gives 1 until shutdown is called and 0 after it. No log line is written when
 * the log level is ERROR.
 */
public final class EMPClient implements IEMPClient {
    private static final String TAG = "EMPClient";

    private final Map<String, String> config = new LinkedHashMap<>();
    private final Definitions.LogLevel logLevel;
    private String session = "idle";
    private Definitions.ViewStates viewState;
    private boolean shutDown;

    /** The configuration is a list of "key=value" entries, each ended by ';'. */
    public EMPClient(String configuration, Definitions.LogLevel logLevel) throws AgamaException {
        if (configuration == null) {
            throw new AgamaException("no configuration");
        }
        for (String entry : configuration.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq <= 0) {
                throw new AgamaException("configuration entry without a value: " + entry.trim());
            }
            config.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
        }
        this.logLevel = logLevel;
        log("configured with " + config);
    }

    private void log(String message) {
        if (logLevel != Definitions.LogLevel.ERROR) {
            Log.d(TAG, message);
        }
    }

    private void startSession(String description, Definitions.ViewStates state) {
        if (state == null) {
            throw new IllegalArgumentException("no view state");
        }
        session = description;
        viewState = state;
        log("session " + description + " in " + state);
    }

    @Override
    public void dynamicStreamingSession(String url, Definitions.DsProtocol protocol, Definitions.ViewStates viewState) {
        startSession("dynamic streaming " + protocol + " " + url, viewState);
    }

    @Override
    public void extendedDynamicStreamingSession(String url, Definitions.DsProtocol protocol, String assetId,
            Definitions.DsPlaylistType playlistType, Definitions.ViewStates viewState) {
        startSession("dynamic streaming " + protocol + " " + playlistType + " " + url + " asset " + assetId, viewState);
    }

    @Override
    public void viewStateChanged(Definitions.ViewStates viewState) {
        if (viewState == null) {
            throw new IllegalArgumentException("no view state");
        }
        this.viewState = viewState;
        log("view state " + viewState);
    }

    @Override
    public void viewStateExtended(Definitions.ViewStates viewState, String assetId, String currentSpeed) {
        viewStateChanged(viewState);
        log("asset " + assetId + " at speed " + currentSpeed);
    }

    @Override
    public void failedStateSession(String failedSessionURL) {
        startSession("failed " + failedSessionURL, Definitions.ViewStates.FAILED);
    }

    @Override
    public void idleSession() {
        session = "idle";
        viewState = null;
        log("idle session");
    }

    @Override
    public void undefinedActiveSession() {
        session = "undefined active";
        log("undefined active session");
    }

    @Override
    public void dtvSession(Definitions.DtvIdentification dtvIdentification, Definitions.ViewStates viewState) {
        startSession("dtv", viewState);
    }

    @Override
    public void dtvTimeshiftSession(Definitions.DtvIdentification dtvIdentification, Definitions.ViewStates viewState,
            int shiftDepth) {
        startSession("dtv timeshift " + shiftDepth + " s", viewState);
    }

    @Override
    public void vodSession(String vodSessionURL, Definitions.VodProtocol vodProtocol, String assetId,
            Definitions.ViewStates viewState) {
        startSession("vod " + vodProtocol + " " + vodSessionURL + " asset " + assetId, viewState);
    }

    @Override
    public void pvrSession(String pvrSessionURL, Definitions.ViewStates viewState) {
        startSession("pvr " + pvrSessionURL, viewState);
    }

    @Override
    public void appSession(String appId, String appName, Definitions.ViewStates viewState) {
        startSession("app " + appId + " " + appName, viewState);
    }

    @Override
    public int isInitialized() {
        return shutDown ? 0 : 1;
    }

    @Override
    public String getVersionInformation() {
        return "stand-in";
    }

    private void measure(Definitions.Measurement measurement, Object value) {
        if (measurement == null) {
            throw new IllegalArgumentException("no measurement");
        }
        log("measurement " + measurement + "=" + value);
    }

    @Override
    public void setMeasurement(Definitions.Measurement measurement, long value) {
        measure(measurement, value);
    }

    @Override
    public void setMeasurement(Definitions.Measurement measurement, double value) {
        measure(measurement, value);
    }

    @Override
    public void setMeasurement(Definitions.Measurement measurement, String value) {
        measure(measurement, value);
    }

    @Override
    public void shutdown(Definitions.ShutdownType shutdownType) {
        shutDown = true;
        log("shutdown " + shutdownType);
    }

    private void probe(Definitions.ProbeMetadata metadata, Object value) {
        if (metadata == null) {
            throw new IllegalArgumentException("no probe metadata");
        }
        log("probe " + metadata + "=" + value);
    }

    @Override
    public void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, String value) {
        probe(probeMetadata, value);
    }

    @Override
    public void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, int value) {
        probe(probeMetadata, value);
    }

    @Override
    public void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, byte[] value) {
        probe(probeMetadata, value);
    }

    private void state(Definitions.StateMetadata metadata, Object value) {
        if (metadata == null) {
            throw new IllegalArgumentException("no state metadata");
        }
        log("state " + metadata + "=" + value);
    }

    @Override
    public void setStateMetadata(Definitions.StateMetadata stateMetadata, long value) {
        state(stateMetadata, value);
    }

    @Override
    public void setStateMetadata(Definitions.StateMetadata stateMetadata, String value) {
        state(stateMetadata, value);
    }

    @Override
    public void setStateMetadata(Definitions.StateMetadata stateMetadata, Definitions.DsPlaylistType value) {
        state(stateMetadata, value);
    }

    @Override
    public void setExternalConfig(String externalConfig3) throws AgamaException {
        if (externalConfig3 == null) {
            throw new AgamaException("no external configuration");
        }
        config.put("external", externalConfig3);
    }

    @Override
    public void setAvailable(boolean available) {
        log(available ? "available" : "not available");
    }
}
