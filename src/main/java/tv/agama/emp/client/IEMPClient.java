package tv.agama.emp.client;

import tv.agama.emp.client.exception.AgamaException;

/**
 * <p>Public EMPClient interface declaration.</p>
 *
 */
public interface IEMPClient
{
    /**
     * <p>Creates a remote session for Dynamic Streaming.</p>
     *
     * @param url the streaming URL to the master Manifest file in a playlist
     * @param protocol the protocol used for MultiBitRate streaming, is managed by Definitions class
     * @param viewState the view state of the session, is managed by Definitions class
     * @throws IllegalArgumentException if session handle is invalid
     * @see Definitions
     */
    @Deprecated
    void dynamicStreamingSession(String url, Definitions.DsProtocol protocol, Definitions.ViewStates viewState) throws IllegalArgumentException;

    /**
     * <p>Creates a remote extended session for Dynamic Streaming.</p>
     *
     * @param url the streaming URL to the master Manifest file in a playlist
     * @param protocol the protocol used for MultiBitRate streaming, is managed by Definitions class
     * @param assetId the optional asset identifier
     * @param playlistType the optional playlist type, is managed by Definitions class
     * @param viewState the view state of the session, is managed by Definitions class
     * @throws IllegalArgumentException if some parameter is invalid
     * @see Definitions
     */
    void extendedDynamicStreamingSession(String url, Definitions.DsProtocol protocol, String assetId, Definitions.DsPlaylistType playlistType, Definitions.ViewStates viewState) throws IllegalArgumentException;

    /**
     * <p>notifies a change of the view state</p>
     * @param viewState the view state of the session, is managed by Definitions class
     * @throws IllegalArgumentException if the view state is invalid
     * @see Definitions
     */
    void viewStateChanged(Definitions.ViewStates viewState) throws IllegalArgumentException;

    /**
     * <p>notifies the current content of view state, with extended parameters</p>
     * @param viewState - the view state of the session, is managed by Definitions class
     * @param assetId the asset identifier
     * @param currentSpeed the playback speed
     * @throws IllegalArgumentException if some parameter is invalid
     * @see Definitions
     */
    void viewStateExtended(Definitions.ViewStates viewState, String assetId, String currentSpeed) throws IllegalArgumentException;

    /**
     * <p>Creates a failed state session. This session can be created if a session fails before playback starts</p>
     * @param failedSessionURL URL which has failed
     * @throws IllegalArgumentException if session handle is invalid
     * @see Definitions
     */
    void failedStateSession(String failedSessionURL) throws IllegalArgumentException;

    /**
     * <p>Creates an idle session</p>
     * @see Definitions
     */
    void idleSession();

    /**
     *<p>Creates an undefined active session</p>
     */
    void undefinedActiveSession();

    /**
     * <p>Creates a remote session for DTV service</p>
     *
     * @param dtvIdentification the identification information to the specific DTV service
     * @param viewState the view state of the session, is managed by Definitions class
     * @throws IllegalArgumentException if session handle is invalid
     * @see Definitions
     */
    void dtvSession(Definitions.DtvIdentification dtvIdentification, Definitions.ViewStates viewState) throws IllegalArgumentException;

    /**
     * <p>Creates a remote session for DTV service</p>
     *
     * @param dtvIdentification the identification information to the specific DTV service
     * @param viewState the view state of the session, is managed by Definitions class
     * @param shiftDepth the depth of the timeshift buffer in seconds
     * @throws IllegalArgumentException if session handle is invalid
     * @see Definitions
     */
    void dtvTimeshiftSession(Definitions.DtvIdentification dtvIdentification, Definitions.ViewStates viewState, int shiftDepth) throws IllegalArgumentException;

    /**
     * <p>Creates a remote session for VoD service</p>
     *
     * @param vodSessionURL the specific URL to the VoD file
     * @param vodProtocol the protocol used for VoD session, is managed by Definitions class
     * @param assetId the asset identifier
     * @param viewState the view state of the session, is managed by Definitions class
     * @throws IllegalArgumentException if session handle is invalid
     * @see Definitions
     */
    void vodSession(String vodSessionURL, Definitions.VodProtocol vodProtocol, String assetId, Definitions.ViewStates viewState) throws IllegalArgumentException;

    /**
     * <p>Creates a remote session for PVR service</p>
     *
     * @param pvrSessionURL the specific URL to the PVR file
     * @param viewState the view state of the session, is managed by Definitions class
     * @throws IllegalArgumentException if session handle is invalid
     * @see Definitions
     */
    void pvrSession(String pvrSessionURL, Definitions.ViewStates viewState) throws IllegalArgumentException;

    /**
     * <p>Creates a remote session for App service</p>
     *
     * @param appId the identifier of the App
     * @param appName the name of the App from the respective platform
     * @param viewState the view state of the session, is managed by Definitions class
     * @throws IllegalArgumentException if session handle is invalid
     * @see Definitions
     */
    void appSession(String appId, String appName, Definitions.ViewStates viewState) throws IllegalArgumentException;

    /**
     * <p>gets the integration's InitDone state</p>
     */
    int isInitialized();

    /**
     * <p>gets the version information</p>
     */
    String getVersionInformation();

    /**
     * <p>sets a measurement with integer type</p>
     * @param measurement the measurement to be set
     * @param value the integer value of the measurement
     * @throws IllegalArgumentException if session handle is invalid
     * @sa setMeasurement
     */
    void setMeasurement(Definitions.Measurement measurement, long value) throws IllegalArgumentException;

    /**
     * <p>sets a measurement with double type</p>
     * @param measurement the measurement to be set
     * @param value the double value of the measurement
     * @throws IllegalArgumentException if session handle is invalid
     * @sa setMeasurement
     */
    void setMeasurement(Definitions.Measurement measurement, double value) throws IllegalArgumentException;

    /**
     * <p>sets a measurement with string type</p>
     * @param measurement the measurement to be set
     * @param value the string value of the measurement
     * @throws IllegalArgumentException if session handle is invalid
     * @sa setMeasurement
     */
    void setMeasurement(Definitions.Measurement measurement, String value) throws IllegalArgumentException;

    /**
     * <p>Shuts down the integration</p>
     * @param shutdownType the type of shutdown in accordance with Definitions::ShutdownType
     * @throws IllegalArgumentException if session handle is invalid
     * @sa Definitions::ShutdownType
     */
    void shutdown(Definitions.ShutdownType shutdownType) throws IllegalArgumentException;

    /**
     * <p>Overrides default probe metadata</p>
     * @param probeMetadata a probe metadata to be overriden
     * @param value a value of the probe metadata
     * @throws IllegalArgumentException if a metadata is not recognized or invalid
     */
    void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, String value) throws IllegalArgumentException;

    /**
     * <p>Overrides default probe metadata</p>
     * @param probeMetadata a probe metadata to be overriden
     * @param value a value of the probe metadata
     * @throws IllegalArgumentException if a metadata is not recognized or invalid
     */
    void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, int value) throws IllegalArgumentException;

    /**
     * <p>Overrides default probe metadata</p>
     * @param probeMetadata a probe metadata to be overriden
     * @param value a value of the probe metadata
     * @throws IllegalArgumentException if a metadata is not recognized or invalid
     */
    void setProbeMetadata(Definitions.ProbeMetadata probeMetadata, byte[] value) throws IllegalArgumentException;

    /**
     * <p>Sets a state metadata with integer type</p>
     * @param stateMetadata a metadata to be set
     * @param value an integer value of the metadata
     * @throws IllegalArgumentException if a metadata is not recognized or invalid
     */
    void setStateMetadata(Definitions.StateMetadata stateMetadata, long value) throws IllegalArgumentException;

    /**
     * <p>Sets state metadata with string type</p>
     * @param stateMetadata a metadata to be set
     * @param value a string value of the metadata
     * @throws IllegalArgumentException if a metadata is not recognized or invalid
     */
    void setStateMetadata(Definitions.StateMetadata stateMetadata, String value) throws IllegalArgumentException;

    /**
     * <p>Sets state metadata with playlist type</p>
     * @param stateMetadata a metadata to be set
     * @param value a dynamic streaming playlist type
     * @throws IllegalArgumentException if a metadata is not recognized or invalid
     */
    void setStateMetadata(Definitions.StateMetadata stateMetadata, Definitions.DsPlaylistType value) throws IllegalArgumentException;

    /**
     * Unlike the other methods, this one declares the checked AgamaException, so every caller must
     * catch or propagate it, even when the instance is a NullEMPClient that never throws.
     * IllegalArgumentException is unchecked, so listing it here and on the other methods only
     * documents it and does not force callers to handle it.
     */
    void setExternalConfig(String externalConfig3) throws AgamaException, IllegalArgumentException;

    /**
     * No exception or return value is declared. The shown NullEMPClient ignores the flag, so on
     * the fallback the call has no effect.
     */
    void setAvailable(boolean available);
}
