/*
 * Asks the InHome box, through the "MapPlayer" JSON-RPC method, either to open a stream-out
 * session for a channel or content URL or to act on an existing session by skip, play position,
 * rate or close. Every request carries one keyed parameter, the device id, a window of type
 * "streamout" and, when present, the session id. Opening requests turn the reply into a Stream,
 * while the factories that take a session id pass no listeners, so InHomeRequest.deliverResponse
 * logs their replies and drops them.
 */
package com.misadex.vision.inhome.requests;

import android.net.Uri;
import android.util.Log;

import ch.brironex.tv.data.traxis.model.Stream;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.inhome.InHome;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the InHome player to a stream-out window, either opening a stream for a
 * channel or content, or controlling the playback of an existing session.
 */
public class MapPlayerRequest extends InHomeRequest<Stream> {

    private static final String TAG = MapPlayerRequest.class.getSimpleName();

    /**
     * Parsing checks the requested URL for this prefix to tell live channels from other content.
     */
    private static final String URL_LIVE_PREFIX = "channel://";
    private static final String URL_CHANNEL = URL_LIVE_PREFIX + "id=%s";
    private static final String URL_CONTENT = "rtsp://id=%s";

    private static final String PARAM_SKIP = "skip";
    private static final String PARAM_PLAY_POS = "playPos";
    private static final String PARAM_RATE = "rate";
    private static final String PARAM_URL = "url";

    /**
     * Null for requests that open a session; getMethodParams adds "sessionId" only when this is
     * non-empty.
     */
    private final String mStreamId;
    private final String mParamKey;
    private final Object mParamValue;

    private MapPlayerRequest(final String streamSessionId, final String paramKey, final Object paramValue, final Response.Listener<Stream> onSuccess, final Response.ErrorListener onError) {
        // Uses the default-endpoint constructor, so the target is
        // InHome.getInstance().getEndpoint() at construction time.
        super(onSuccess, onError);
        mStreamId = streamSessionId;
        mParamKey = paramKey;
        mParamValue = paramValue;
    }

    private MapPlayerRequest(final String sessionId, final String paramKey, final Object paramValue) {
        this(sessionId, paramKey, paramValue, null, null);
    }

    public static MapPlayerRequest skip(final String sessionId, final int amount) {
        return new MapPlayerRequest(sessionId, PARAM_SKIP, amount);
    }

    public static MapPlayerRequest playPos(final String sessionId, final long position) {
        return new MapPlayerRequest(sessionId, PARAM_PLAY_POS, position);
    }

    public static MapPlayerRequest play(final String sessionId) {
        // Rate 1.0 plays and 0.0 pauses; both are sent as JSON numbers under "rate".
        return new MapPlayerRequest(sessionId, PARAM_RATE, 1.0);
    }

    public static MapPlayerRequest pause(final String sessionId) {
        return new MapPlayerRequest(sessionId, PARAM_RATE, 0.0);
    }

    public static MapPlayerRequest close(final String sessionId) {
        return new MapPlayerRequest(sessionId, PARAM_URL, null);
    }

    public static MapPlayerRequest forContent(final String contentId, final Response.Listener<Stream> onSuccess, final Response.ErrorListener onError) {
        return new MapPlayerRequest(null, PARAM_URL, String.format(URL_CONTENT, contentId), onSuccess, onError);
    }

    public static MapPlayerRequest forChannel(final String channelId, final Response.Listener<Stream> onSuccess, final Response.ErrorListener onError) {
        return new MapPlayerRequest(null, PARAM_URL, String.format(URL_CHANNEL, channelId), onSuccess, onError);
    }

    @Override
    protected JSONObject getMethodParams() throws JSONException {
        JSONObject params = super.getMethodParams();
        // The value may be an Integer, Long, Double, String or null; with Android's org.json a
        // null value removes the key, so a close request carries no "url" entry at all.
        params.put(mParamKey, mParamValue);
        params.put("deviceId", InHome.getInstance().getDeviceId());

        if (!Strings.isNullOrEmpty(mStreamId)) {
            params.put("sessionId", mStreamId);
        }

        JSONObject window = new JSONObject();
        window.put("type", "streamout");
        params.put("window", window);

        return params;
    }

    @Override
    protected Response<Stream> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            final JSONObject result = data.getJSONObject("result");

            // A Stream is built only for URL requests whose result holds both streamingUrl and
            // sessionId; every other reply ends as a success with a null Stream.
            if (PARAM_URL.equals(mParamKey) && (result.has("streamingUrl") && result.has("streamingUrl") && result.has("sessionId"))) {
                final Uri url = Uri.parse(result.getString("streamingUrl"));
                final String sessionId = result.getString("sessionId");
                // stream type 2 for live channels, 3 for other content
                final int type = mParamValue.toString().startsWith(URL_LIVE_PREFIX) ? 2 : 3;
                final Stream stream = new Stream(type, sessionId, mParamValue.toString(), url, null, null);
                Log.i(TAG, ">>> playback stream: " + stream);
                return Response.success(stream, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
