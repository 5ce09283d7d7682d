/*
 * Listens for player analytics callbacks and forwards each one to an EMP client. On each callback
 * it pulls the export packet from the player and parses it as a JSON array. It sends every object
 * to the client by its "cat" field: measurements, view-state changes, state metadata, or
 * dynamic-streaming session start/idle. setPlayer must be called before any callback arrives,
 * since the player is read without a null check. The client and the asset name can be swapped at
 * any time. With no client set, packets are dropped. A malformed element is logged and skipped
 * without affecting the rest of the packet.
 */
package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPUtils.voLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.agama.emp.client.Definitions;
import tv.agama.emp.client.IEMPClient;

class AgamaAnalyticsExportListener implements VOOSMPAnalyticsExportListener {
    private static final String TAG = "AgamaAnalyticsExportListener";

    /**
     * The player supplies the packets, and the asset name is passed unchanged to every
     * dynamic-streaming session. It stays empty until it is set.
     */
    private VOCommonPlayer player = null;
    private String dynamicStreamingAssetName = "";
    private IEMPClient empclient = null; // Agama EMP Client runtime

    /**
     * These are the values of each event's "cat" field, and they are compared exactly, so case
     * matters.
     */
    private static final String CATEGORY_MEASUREMENT = "m";
    private static final String CATEGORY_PLAYER_STATE_CHANGE = "p";
    private static final String CATEGORY_STATE_METADATA = "s";
    private static final String CATEGORY_DYNAMIC_STREAMING_SESSION = "d";

    AgamaAnalyticsExportListener() {
    }

    void setPlayer(VOCommonPlayer player) {
        this.player = player;
    }

    /**
     * Passing null is the same as unsetEMPClient, so null disables forwarding.
     */
    void setEMPClient(IEMPClient client) {
        if (client == null) {
            unsetEMPClient();
            return;
        }

        empclient = client;
    }

    /**
     * Returns the client being removed, or null if none was set, so the caller can take it over.
     */
    IEMPClient unsetEMPClient() {
        IEMPClient oldClient = empclient;

        this.empclient = null;

        return oldClient;
    }

    void setEMPClientDynamicStreamingAssetName(String dynamicStreamingAssetName) {
        this.dynamicStreamingAssetName = dynamicStreamingAssetName;
    }

    @Override
    public void onVOAnalyticsEvent() {
        // The packet is fetched before the client check. Any packet returned while no client is
        // set is therefore discarded.
        String eventStr = player.getAnalyticsExportPacket();

        if (eventStr == null || eventStr.isEmpty()) {
            return;
        }

        if (empclient == null) {
            return;
        }

        JSONArray eventArray;
        try {
            // If the packet is not a valid JSON array, all of it is dropped, after a warning when
            // logging is on.
            eventArray = new JSONArray(eventStr);
        } catch (JSONException ex) {
            if (voLog.enablePrintLog())
                voLog.w(TAG,"Analytics Export output \"%s\" cannot be parsed into JSON array", eventStr);

            return;
        }

        int len = eventArray.length();
        for (int i = 0; i < len; i++) {
            // optJSONObject returns null for an element that is not an object, and such elements
            // are skipped.
            JSONObject event = eventArray.optJSONObject(i);

            if (event == null) {
                if (voLog.enablePrintLog()) {
                    if (i >= eventArray.length())
                        voLog.e(TAG, "%d is out of bound %d", i, eventArray.length());
                    else
                        voLog.w(TAG, "%dth element \"%s\"is not a JSON object",i, eventArray.opt(i).toString());
                }
                continue;
            }

            // optString returns an empty string for a missing key. An event without "cat"
            // therefore falls into the final undefined-category branch, and a missing "t" or "vt"
            // fails the enum lookup or value-type checks below.
            String eventCategory = event.optString("cat");
            String eventType = event.optString("t");
            String eventValueType = event.optString("vt");

            // Measurement
            if (eventCategory.equals(CATEGORY_MEASUREMENT)) {
                Definitions.Measurement measurement;
                try {
                    // The "t" value must match a Measurement constant exactly, with no case
                    // change. An unknown or empty name skips only this event.
                    measurement = Definitions.Measurement.valueOf(eventType);
                } catch (IllegalArgumentException ex) {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Incorrect measurement type in `%s`", event.toString());
                    continue;
                } catch (NullPointerException ex) {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Incorrect measurement type in `%s`", event.toString());
                    continue;
                }

                // "vt" selects the overload: "int" as long, "dbl" as double, "str" as string. A
                // non-numeric "v" gives 0 from optLong and NaN from optDouble, and that value is
                // still sent.
                if (eventValueType.equals("int")) {
                    long value = event.optLong("v");

                    if (voLog.enablePrintLog())
                        voLog.d(TAG,"Call EMPClient.setMeasurement(" +
                                measurement + ", " + value + ")");

                    empclient.setMeasurement(measurement, value);
                } else if (eventValueType.equals("dbl")) {
                    double value = event.optDouble("v");

                    if (voLog.enablePrintLog())
                        voLog.d(TAG,"Call EMPClient.setMeasurement(" +
                                measurement + ", " + value + ")");

                    empclient.setMeasurement(measurement, value);
                } else if (eventValueType.equals("str")) {
                    String value = event.optString("v");

                    if (voLog.enablePrintLog())
                        voLog.d(TAG,"Call EMPClient.setMeasurement(" +
                                measurement + ", \"" + value + "\")");

                    empclient.setMeasurement(measurement, value);
                } else {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Unknown value type in measurement `%s`", event.toString());
                }
            }

            // View state change
            else if (eventCategory.equals(CATEGORY_PLAYER_STATE_CHANGE)) {

                String nextState = event.optString("v");
                Definitions.ViewStates state;

                try {
                    // The state name is uppercased with Locale.US before lookup, so "playing" maps
                    // to PLAYING whatever the device locale.
                    state = Definitions.ViewStates.valueOf(nextState.toUpperCase(Locale.US));
                } catch (IllegalArgumentException ex) {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Incorrect next state name in `%s`", event.toString());
                    continue;
                } catch (NullPointerException ex) {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Incorrect next state name in `%s`", event.toString());
                    continue;
                }

                if (voLog.enablePrintLog())
                    voLog.d(TAG,"Call EMPClient.viewStateChanged(" + state + ")");

                // Availability is set before the state change is reported. It is true for the six
                // listed states and false for any other ViewStates value.
                switch (state) {
                    case PAUSED:
                    case PLAYING:
                    case FASTFORWARDING:
                    case REWINDING:
                    case INITIAL_BUFFERING:
                    case SEEK:
                        empclient.setAvailable(true);
                        break;

                    default:
                        empclient.setAvailable(false);
                        break;
                }

                empclient.viewStateChanged(state);
            }

            // State metadata
            else if (eventCategory.equals(CATEGORY_STATE_METADATA)) {
                Definitions.StateMetadata metadata;
                try {
                    metadata = Definitions.StateMetadata.valueOf(eventType);
                } catch (IllegalArgumentException ex) {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Incorrect state metadata name in `%s`", event.toString());
                    continue;
                } catch (NullPointerException ex) {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Incorrect state metadata name in `%s`", event.toString());
                    continue;
                }

                // Metadata accepts only "int" and "str" value types. Any other type, including
                // "dbl", is logged and ignored.
                if (eventValueType.equals("int")) {
                    long value = event.optLong("v");
                    if (voLog.enablePrintLog())
                        voLog.d(TAG,"Call EMPClient.setStateMetadata(" +
                                metadata + ", " + value + ")");

                    empclient.setStateMetadata(metadata, value);
                } else if (eventValueType.equals("str")) {
                    String value = event.optString("v");

                    // DS_PLAYLIST_TYPE string values are turned into a DsPlaylistType constant and
                    // sent through that overload. All other string metadata is sent as raw text.
                    if (eventType.equals("DS_PLAYLIST_TYPE")) {
                        Definitions.DsPlaylistType type;

                        try {
                            type = Definitions.DsPlaylistType.valueOf(value);
                        } catch (IllegalArgumentException ex) {
                            if (voLog.enablePrintLog())
                                voLog.w(TAG, "Incorrect playlist type name in `%s`", event.toString());
                            continue;
                        } catch (NullPointerException ex) {
                            if (voLog.enablePrintLog())
                                voLog.w(TAG, "Incorrect playlist type name in `%s`", event.toString());
                            continue;
                        }

                        if (voLog.enablePrintLog())
                            voLog.d(TAG,"Call EMPClient.setStateMetadata(" +
                                    metadata + ", " + type + ")");

                        empclient.setStateMetadata(metadata, type);
                    } else {
                        if (voLog.enablePrintLog())
                            voLog.d(TAG,"Call EMPClient.setStateMetadata(" +
                                    metadata + ", \"" + value + "\")");
                        empclient.setStateMetadata(metadata, value);
                    }

                } else {
                    if (voLog.enablePrintLog())
                        voLog.w(TAG, "Unknown value type in measurement `%s`", event.toString());
                }
            }

            // Dynamic streaming
            else if (eventCategory.equals(CATEGORY_DYNAMIC_STREAMING_SESSION)) {
                // A missing or non-object "v" ends the session through idleSession. An object
                // starts an extended session.
                JSONObject values = event.optJSONObject("v");

                if (values == null) {
                    if (voLog.enablePrintLog())
                        voLog.d("VOAgamaCommonPlayer", "Call EMPClient.idleSession()");
                    empclient.idleSession();
                } else {
                    // Both "protocol" and "playlist_type" must name enum constants exactly. If
                    // either is missing or unknown, the session call is skipped.
                    String uri = values.optString("uri");
                    String protocolName = values.optString("protocol");
                    String playlistTypeName = values.optString("playlist_type");
                    Definitions.DsProtocol protocol;
                    Definitions.DsPlaylistType playlistType;

                    try {
                        protocol = Definitions.DsProtocol.valueOf(protocolName);
                    } catch (IllegalArgumentException ex) {
                        if (voLog.enablePrintLog())
                            voLog.w(TAG, "Incorrect protocol name in `%s`", event.toString());
                        continue;
                    } catch (NullPointerException ex) {
                        if (voLog.enablePrintLog())
                            voLog.w(TAG, "Incorrect protocol name in `%s`", event.toString());
                        continue;
                    }

                    try {
                        playlistType = Definitions.DsPlaylistType.valueOf(playlistTypeName);
                    } catch (IllegalArgumentException ex) {
                        if (voLog.enablePrintLog())
                            voLog.w(TAG, "Incorrect playlist type name in `%s`", event.toString());
                        continue;
                    } catch (NullPointerException ex) {
                        if (voLog.enablePrintLog())
                            voLog.w(TAG, "Incorrect playlist type name in `%s`", event.toString());
                        continue;
                    }

                    if (voLog.enablePrintLog())
                        voLog.d(TAG,"Call EMPClient.extendedDynamicStreamingSession(\"" +
                                uri + "\", " + protocol + ", \"" +
                                dynamicStreamingAssetName + "\", " +
                                playlistType + ", INITIAL_BUFFERING)");

                    try {
                        // Each session is opened in INITIAL_BUFFERING and uses the asset name set
                        // through setEMPClientDynamicStreamingAssetName, which may still be empty.
                        empclient.extendedDynamicStreamingSession(
                                uri,
                                protocol,
                                dynamicStreamingAssetName,
                                playlistType,
                                Definitions.ViewStates.INITIAL_BUFFERING
                        );
                    } catch (IllegalArgumentException ex) {
                        // This warning and stack trace are written even when log printing is off,
                        // and the loop then continues with the next event.
                        voLog.w(TAG, "IllegalArgumentException when calling EMPClient.extendedDynamicStreamingSession()");
                        ex.printStackTrace();
                    }
                }
            } else {
                // Category values other than "m", "p", "s" and "d" are logged and ignored.
                if (voLog.enablePrintLog())
                    voLog.w(TAG, "Undefined event type " + eventCategory);
            }
        }
    }
};
