/*
 * Links the player's analytics export to an Agama EMP client. Setting a client stores it, turns
 * export on in the base player and installs a fresh listener; unsetting reverses this. On each
 * analytics event the listener takes the export packet from the player and parses it as a JSON
 * array. It sends each element, chosen by its "cat" field, to setMeasurement, to setAvailable
 * followed by viewStateChanged, to setStateMetadata, or to the dynamic streaming session calls.
 * The public export toggles are overridden to do nothing, so only setEMPClient and unsetEMPClient
 * change export, through the superclass, while the listener reads this instance's client and asset
 * name at each event.
 */
package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPUtils.voLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.agama.emp.client.Definitions;
import tv.agama.emp.client.IEMPClient;

public class VOAgamaCommonPlayerImpl extends VOCommonPlayerImpl implements VOAgamaCommonPlayer {
    private static final String TAG = "VOAgamaCommonPlayer";

    static {
        // Runs once, when the class is first initialized and before any instance exists; if the
        // native library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("empcomm-combined");
    }

    /**
     * While this is null, every analytics event is dropped before its packet is parsed.
     */
    private IEMPClient m_empclient = null;
    /**
     * Passed unchanged as the asset name of every extended dynamic streaming session; it stays an
     * empty string until setEMPClientDynamicStreamingAssetName is called.
     */
    private String m_dynamicStreamingAssetName = "";

    public VOAgamaCommonPlayerImpl() {
        voLog.i(TAG, "VOAgamaCommonPlayer constructed");
    }

    /**
     * Leaves export untouched whatever the argument and still reports success, so callers cannot
     * detect the refusal from the return code.
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable) {
        voLog.w(TAG, "Agama integration forbids turning analytics export on or off");
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * The given listener is ignored and success is reported; the only listener installed is the
     * one setEMPClient creates.
     */
    @Override
    public VOOSMPType.VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        voLog.w(TAG, "Agama integration forbids setting new analytics export listener");
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * A null client is handled as unsetEMPClient. The client is stored before export is enabled,
     * so a listener callback always finds it. Each call installs a new listener instance,
     * replacing the previous one.
     */
    @Override 
    public void setEMPClient(IEMPClient empclient) {
        if(empclient == null) {
            unsetEMPClient();
            return;
        }
        m_empclient = empclient;
        super.enableAnalyticsExport(true);
        super.setAnalyticsExportListener(new AgamaAnalyticsExportListener());
    }

    /**
     * Detaches the listener before disabling export, then returns the previous client, which is
     * null if none was set.
     */
    @Override 
    public IEMPClient unsetEMPClient() {
        super.setAnalyticsExportListener(null);
        super.enableAnalyticsExport(false);
        IEMPClient old_client = m_empclient;
        m_empclient = null;
        return old_client;
    }

    /**
     * Read at each session event, so a new name affects only later sessions; the value is not
     * checked, and null is passed on as is.
     */
    @Override
    public void setEMPClientDynamicStreamingAssetName(String asset_name) {
        m_dynamicStreamingAssetName = asset_name;
    }
    
    /**
     * A non-static inner class, so each event reads the outer client and asset name as they are at
     * that moment. The category constants are compared with each element's "cat" value.
     */
    private class AgamaAnalyticsExportListener implements VOOSMPAnalyticsExportListener {
        private static final String CATEGORY_MEASUREMENT = "m";
        private static final String CATEGORY_PLAYER_STATE_CHANGE = "p";
        private static final String CATEGORY_STATE_METADATA = "s";
        private static final String CATEGORY_DYNAMIC_STREAMING_SESSION = "d";

        @Override
        public void onVOAnalyticsEvent() {
            String analytics_export_packet = getAnalyticsExportPacket();
            if(null == analytics_export_packet || analytics_export_packet.isEmpty()) return;
            if(null == m_empclient) return;

            JSONArray analytics_export = null;
            try {
                // The whole packet must parse as a JSON array; if it fails, the entire packet is
                // dropped and a warning is logged.
                analytics_export = new JSONArray(analytics_export_packet);
            } catch (JSONException e1) {
                if (voLog.enablePrintLog()) voLog.w(TAG, "Analytics Export output \"%s\" cannot be parsed into JSON array", analytics_export_packet);
                return;
            }
            for(int i=0; i<analytics_export.length(); i++) {
                String category, event;
                Definitions.Measurement measurement;
                String event_svalue = "";
                long event_ivalue = 0;
                double event_dvalue = 0.0;
                String value_type = "???";
                // optJSONObject gives null for an element that is not an object, such as a bare
                // string or number.
                JSONObject element = analytics_export.optJSONObject(i);
                if (null == element) {
                    if (voLog.enablePrintLog()) {
                        if (i >= analytics_export.length()) {
                            voLog.e(TAG, "%d is out of bound %d", i, analytics_export.length());
                        } else {
                            voLog.w(TAG, "%dth element \"%s\"is not a JSON object", i, analytics_export.opt(i).toString());
                        }
                    }
                    continue;
                }
                // optString returns "" for a missing key, so an element without "cat" reaches the
                // final branch as an undefined event type.
                category = element.optString("cat");
                event = element.optString("t");
                value_type = element.optString("vt");
                if(category.equals(CATEGORY_MEASUREMENT)) {
                    try {
                        // The "t" value must exactly match a Definitions.Measurement constant
                        // name, case included; otherwise the element is skipped.
                        measurement = Definitions.Measurement.valueOf(event);
                    } catch (IllegalArgumentException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect measurement type in `%s`", element.toString());
                        continue;
                    } catch (NullPointerException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect measurement type in `%s`", element.toString());
                        continue;
                    }
                    // The "vt" value chooses the setMeasurement overload: "int" reads "v" as a
                    // long (0 if missing or not numeric), "dbl" as a double (NaN if missing),
                    // "str" as a string.
                    if (value_type.equals("int")) {
                        event_ivalue = element.optLong("v");
                        if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", " + event_ivalue + ")");
                        m_empclient.setMeasurement(measurement, event_ivalue);
                    } else if (value_type.equals("dbl")) {
                        event_dvalue = element.optDouble("v");
                        if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", " + event_dvalue + ")");
                        m_empclient.setMeasurement(measurement, event_dvalue);
                    } else if (value_type.equals("str")) {
                        event_svalue = element.optString("v");
                        if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.setMeasurement(" + measurement + ", \"" + event_svalue + "\")");
                        m_empclient.setMeasurement(measurement, event_svalue);
                    } else {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Unknown value type in measurement `%s`", element.toString());
                    }
                } else if(category.equals(CATEGORY_PLAYER_STATE_CHANGE)) {
                    Definitions.ViewStates next_state;
                    event_svalue = element.optString("v");
                    try {
                        // Upper-cased with Locale.US so that, for example, "seek" becomes SEEK
                        // whatever the device's default locale.
                        next_state = Definitions.ViewStates.valueOf(event_svalue.toUpperCase(Locale.US));
                    } catch (IllegalArgumentException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect next state name in `%s`", element.toString());
                        continue;
                    } catch (NullPointerException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect next state name in `%s`", element.toString());
                        continue;
                    }

                    if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.viewStateChanged(" + next_state + ")");

                    // Availability is updated before reporting the new view state.
                    switch (next_state) {
                        case PAUSED:
                        case PLAYING:
                        case FASTFORWARDING:
                        case REWINDING:
                        case INITIAL_BUFFERING:
                        case SEEK:
                            // These six states mark the client available; every other ViewStates
                            // value, reached through default, marks it unavailable.
                            m_empclient.setAvailable(true);
                            break;
                        default:
                            m_empclient.setAvailable(false);
                            break;
                    }
                    m_empclient.viewStateChanged(next_state);
                } else if(category.equals(CATEGORY_STATE_METADATA)) {
                    Definitions.StateMetadata metadata_name;
                    try {
                        // As with measurements, "t" must match a Definitions.StateMetadata
                        // constant exactly, or the element is skipped.
                        metadata_name = Definitions.StateMetadata.valueOf(event);
                    } catch (IllegalArgumentException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect state metadata name in `%s`", element.toString());
                        continue;
                    } catch (NullPointerException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect state metadata name in `%s`", element.toString());
                        continue;
                    }
                    if (value_type.equals("int")) {
                        event_ivalue = element.optLong("v");
                        if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.setStateMetadata(" + metadata_name + ", " + event_ivalue + ")");
                        m_empclient.setStateMetadata(metadata_name, event_ivalue);
                    } else if (value_type.equals("str")) {
                        event_svalue = element.optString("v");
                        // For DS_PLAYLIST_TYPE only, the string value is converted to a
                        // DsPlaylistType constant and the enum overload is used; other string
                        // metadata is passed through as raw text.
                        if (event.equals("DS_PLAYLIST_TYPE")) {
                            Definitions.DsPlaylistType playlist_type;
                            try {
                                playlist_type = Definitions.DsPlaylistType.valueOf(event_svalue);
                            } catch (IllegalArgumentException e) {
                                if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect playlist type name in `%s`", element.toString());
                                continue;
                            } catch (NullPointerException e) {
                                if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect playlist type name in `%s`", element.toString());
                                continue;
                            }
                            if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.setStateMetadata(" + metadata_name + ", " + playlist_type + ")");
                            m_empclient.setStateMetadata(metadata_name, playlist_type);
                        } else {
                            if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.setStateMetadata(" + metadata_name + ", \"" + event_svalue + "\")");
                            m_empclient.setStateMetadata(metadata_name, event_svalue);
                        }
                    } else {
                        // Any "vt" other than "int" or "str" is logged and skipped, including
                        // "dbl", which this category does not accept.
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Unknown value type in measurement `%s`", element.toString());
                    }
                } else if(category.equals(CATEGORY_DYNAMIC_STREAMING_SESSION)) {
                    // A "v" that is missing or not an object ends the session: the client is told
                    // it is idle and no session data is read.
                    JSONObject session_data = element.optJSONObject("v");
                    if(null == session_data) {
                        if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.idleSession()");
                        m_empclient.idleSession();
                        continue;
                    }
                    // The stream "uri" becomes the content id; it is an empty string if absent.
                    String s_content_id = session_data.optString("uri");

                    Definitions.DsProtocol protocol;
                    event_svalue = session_data.optString("protocol");
                    try {
                        // Protocol and playlist type must both match their enum names exactly; if
                        // either does not, the whole session element is skipped.
                        protocol = Definitions.DsProtocol.valueOf(event_svalue);
                    } catch (IllegalArgumentException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect protocol name in `%s`", element.toString());
                        continue;
                    } catch (NullPointerException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect protocol name in `%s`", element.toString());
                        continue;
                    }

                    Definitions.DsPlaylistType playlist_type;
                    event_svalue = session_data.optString("playlist_type");
                    try {
                        playlist_type = Definitions.DsPlaylistType.valueOf(event_svalue);
                    } catch (IllegalArgumentException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect playlist type name in `%s`", element.toString());
                        continue;
                    } catch (NullPointerException e) {
                        if (voLog.enablePrintLog()) voLog.w(TAG, "Incorrect playlist type name in `%s`", element.toString());
                        continue;
                    }

                    if (voLog.enablePrintLog()) voLog.d(TAG, "Call EMPClient.extendedDynamicStreamingSession(\""+s_content_id+"\", "+protocol+", \""+m_dynamicStreamingAssetName+"\", "+playlist_type+", INITIAL_BUFFERING)");
                    try {
                        // Every new session is reported as starting in INITIAL_BUFFERING. An
                        // IllegalArgumentException from the client is logged even when print
                        // logging is off and then swallowed, so the remaining elements are still
                        // processed.
                        m_empclient.extendedDynamicStreamingSession(
                                s_content_id, protocol, m_dynamicStreamingAssetName, playlist_type,
                                Definitions.ViewStates.INITIAL_BUFFERING);
                    } catch (IllegalArgumentException e) {
                        voLog.w(TAG, "IllegalArgumentException when calling EMPClient.extendedDynamicStreamingSession()");
                        e.printStackTrace();
                    }
                } else {
                    // Unknown categories, including an empty one, are only logged.
                    if (voLog.enablePrintLog()) voLog.w(TAG, "Undefined event type " + category);
                }
            } 
        }
    }
}
