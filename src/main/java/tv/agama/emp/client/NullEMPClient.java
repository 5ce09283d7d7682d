/*
 * Accepts every IEMPClient call without effect: the session, view-state, metadata, measurement,
 * shutdown and configuration methods all have empty bodies, and the two query methods return fixed
 * values. No state is kept, so calls may arrive in any order and any number of times, and
 * arguments, including null, are never examined. Logging a line when an instance is created is the
 * only visible action of the class.
 */
package tv.agama.emp.client;

import android.util.Log;

import tv.agama.emp.client.exception.AgamaException;

/**
 * <p>NullEMPClient is a negligible implementation of the IEMPClient interface.</p>
 *
 * <p>This class is used as a fallback solution, if there isn't an available instance of the {@linkplain EMPClient} class.</p>
 *
 * @sa IEMPClient
 *
 */
final public class NullEMPClient implements IEMPClient
{
    /**
     * Log tag taken from the simple class name, so log lines read NullEMPClient.
     */
    private static final String TAG = NullEMPClient.class.getSimpleName();

    public NullEMPClient()
    {
        // Written at debug level once per instance, so each fallback client that is created can be
        // counted in the log.
        Log.d(TAG, "creating a new NullEMPClient() instance...");
    }

    /**
     * Always 0, so a caller polling for initialization never sees a non-zero state from this
     * client.
     */
    @Override public int isInitialized() { return 0; }

    /**
     * Fixed version string, returned regardless of configuration or of any earlier call.
     */
    @Override public String getVersionInformation() { return "0.0"; }

    @Override public void setAvailable(boolean available) { }

    /**
     * None of the metadata setters inspect their arguments, so an unrecognized or null key never
     * raises the IllegalArgumentException the interface declares.
     */
    @Override public void setStateMetadata(Definitions.StateMetadata stateMetadata, long value) throws IllegalArgumentException { }

    @Override public void setStateMetadata(Definitions.StateMetadata stateMetadata, String value) throws IllegalArgumentException { }

    @Override public void setStateMetadata(Definitions.StateMetadata stateMetadata, Definitions.DsPlaylistType value) throws IllegalArgumentException { }

    @Override public void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, String value) throws IllegalArgumentException { }

    @Override public void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, int value) throws IllegalArgumentException { }

    @Override public void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, byte[] value) throws IllegalArgumentException { }

    /**
     * View-state and session calls are discarded; no session is created, so a later view-state
     * call has nothing to update.
     */
    @Override public void viewStateChanged(Definitions.ViewStates viewState) throws IllegalArgumentException { }

    @Override public void viewStateExtended(Definitions.ViewStates viewState, String assetId, String currentSpeed) throws IllegalArgumentException { }

    @Override public void failedStateSession(String failedSessionURL) throws IllegalArgumentException { }

    @Override public void idleSession() { }

    @Override public void undefinedActiveSession() { }

    @Override public void pvrSession(String pvrSessionURL, Definitions.ViewStates viewState) throws IllegalArgumentException { }

    @Override public void dtvSession(Definitions.DtvIdentification dtvIdentification, Definitions.ViewStates viewState) throws IllegalArgumentException { }

    @Override public void dtvTimeshiftSession(Definitions.DtvIdentification dtvIdentification, Definitions.ViewStates viewState, int shiftDepth) throws IllegalArgumentException { }

    @Override public void vodSession(String vodSessionURL, Definitions.VodProtocol vodProtocol, String assetId, Definitions.ViewStates viewState) throws IllegalArgumentException { }

    @Override public void appSession(String appId, String appName, Definitions.ViewStates viewState) throws IllegalArgumentException { }

    @Override public void shutdown(Definitions.ShutdownType shutdownType) throws IllegalArgumentException { }

    @Override public void dynamicStreamingSession(String url, Definitions.DsProtocol protocol, Definitions.ViewStates viewState) throws IllegalArgumentException { }

    @Override public void extendedDynamicStreamingSession(String url, Definitions.DsProtocol protocol, String assetId, Definitions.DsPlaylistType playlistType, Definitions.ViewStates viewState) throws IllegalArgumentException { }

    /**
     * Declared to throw AgamaException, but the empty body never does, so a caller's handler for
     * it is not reached through this class.
     */
    @Override public void setExternalConfig(String externalConfig3) throws AgamaException, IllegalArgumentException { }

    /**
     * Measurements of every value type are dropped with no conversion or range check.
     */
    @Override public void setMeasurement(Definitions.Measurement measurement, long value) throws IllegalArgumentException { }

    @Override public void setMeasurement(Definitions.Measurement measurement, double value) throws IllegalArgumentException { }

    @Override public void setMeasurement(Definitions.Measurement measurement, String value) throws IllegalArgumentException { }
}
