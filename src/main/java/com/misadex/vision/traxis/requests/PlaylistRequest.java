/*
 * Creates a playback session and returns its Stream, for a live channel, a rolling buffer or a
 * content item. The factory's raw template decides which id key is sent. The request runs at HIGH
 * priority. A session exists once parsing succeeds, so mStream tracks the parsed stream until
 * delivery. Parsing stores the stream, or finishes it at once if the request is already cancelled.
 * cancel finishes any stored stream on the main thread, and deliverResponse clears it so the
 * listener takes over the session. Parsing and cancel synchronize on the request.
 */
package com.misadex.vision.traxis.requests;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Stream;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.json.StreamMapper;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistRequest extends TraxisRequest<Stream> {
    private final String mId;
    private final String mAssetName;
    private final DateTime mStartDate;
    /**
     * The parsed stream not yet delivered; it is read and written under this request's lock in
     * parse and cancel.
     */
    private Stream mStream;

    protected PlaylistRequest(@RawRes int template,
                              String id,
                              String assetName,
                              DateTime startDate,
                              AuthContext<Profile> profileContext,
                              Response.Listener<Stream> listener,
                              Response.ErrorListener errorListener) {
        super(template, profileContext, listener, errorListener);
        mId = id;
        mAssetName = assetName;
        mStartDate = startDate;
        // HIGH priority makes Volley dispatch this ahead of lower-priority requests waiting in the
        // same queue.
        setPriority(Request.Priority.HIGH);
    }

    public static PlaylistRequest forChannel(Channel channel,
                                             Response.Listener<Stream> listener,
                                             Response.ErrorListener errorListener) {
        // Every factory reads the profile context from the AuthManager singleton when it creates
        // the request.
        return new PlaylistRequest(R.raw.create_channel_playlist, channel.id, channel.name, null,
                AuthManager.getInstance().getProfileContext(), listener, errorListener);
    }

    public static PlaylistRequest forRollingBuffer(Channel channel,
                                                   DateTime startDate,
                                                   Response.Listener<Stream> listener,
                                                   Response.ErrorListener errorListener) {
        // The rolling buffer uses channel.rollingBufferId rather than channel.id, and it is the
        // only factory that passes a start date.
        return new PlaylistRequest(R.raw.create_rolling_playlist, channel.rollingBufferId,
                channel.name, startDate, AuthManager.getInstance().getProfileContext(), listener, errorListener);
    }

    public static PlaylistRequest forContent(String id,
                                             String assetName,
                                             Response.Listener<Stream> listener,
                                             Response.ErrorListener errorListener) {
        return new PlaylistRequest(R.raw.create_content_playlist, id, assetName, null,
                AuthManager.getInstance().getProfileContext(), listener, errorListener);
    }

    private static void finishSession(Stream stream) {
        UpdateSessionRequest.finishSession(Traxis.getDefaultQueue(), stream, 0L);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        final Map<String, Object> context = super.getTemplateContext();
        // The id key is chosen by comparing template resources: the channel template sends
        // channelId, the rolling template sends rollingBufferId, and any other template, including
        // the content one, sends contentId.
        if (getTemplate() == R.raw.create_channel_playlist)
            context.put("channelId", mId);
        else if (getTemplate() == R.raw.create_rolling_playlist)
            context.put("rollingBufferId", mId);
        else
            context.put("contentId", mId);
        if (mStartDate != null) {
            // The date is converted to UTC and formatted as ISO without milliseconds, in the form
            // yyyy-MM-ddTHH:mm:ssZ; the key is omitted when there is no start date.
            context.put("startDate", mStartDate.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis()));
        }
        return context;
    }

    @Override
    protected Response<Stream> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            Stream stream = StreamMapper.fromJSONSession(data.getJSONObject("Session"), mAssetName, mStartDate);
            // Shares the lock with cancel(). If cancel ran first, isCanceled is true and the
            // session is finished here. Otherwise the stream is stored and a later cancel finishes
            // it, so the session is never left open.
            synchronized (this) {
                if (isCanceled()) {
                    // Runs on the parsing thread. A success is still returned, but Volley does not
                    // deliver responses of cancelled requests.
                    finishSession(stream);
                } else {
                    mStream = stream;
                }
            }
            Log.i("TraxisRequest", ">>> playback stream: " + stream);
            return Response.success(stream, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public synchronized void cancel() {
        super.cancel();
        // Copied to a local and cleared first, so a second cancel call finds null and does not
        // finish the session twice.
        final Stream stream = mStream;
        if (stream != null) {
            mStream = null;
            // The finish is posted to the main looper, so it runs on the main thread after cancel
            // has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    finishSession(stream);
                }
            });
        }
    }

    @Override
    protected void deliverResponse(Stream stream) {
        // Clearing before delivery means a cancel after this point no longer finishes the session;
        // the delivered stream belongs to the listener.
        mStream = null;
        super.deliverResponse(stream);
    }
}
