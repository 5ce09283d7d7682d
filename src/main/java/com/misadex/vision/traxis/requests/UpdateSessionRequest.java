/*
 * Sends session updates for a playing stream through the update_session template: KeepAlive
 * messages while playback continues and a Delete when it ends, each carrying the playback position
 * in seconds. Both are sent only for streams that are not in home. They use a short retry policy
 * and share one tag. When finishSession sends nothing, it still calls the caller's error listener.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Stream;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

import java.util.Locale;
import java.util.Map;

/**
 * Raw TraxisRequest with no parseJSONResponse override, so a successful reply reaches the listener
 * as its JSONObject.
 */
public class UpdateSessionRequest extends TraxisRequest {
    private static final String TAG = UpdateSessionRequest.class.getSimpleName();

    private static final String KEEP_ALIVE = "KeepAlive";
    private static final String DELETE = "Delete";

    private static final int REASON_UNKNOWN = 0;
    private static final int REASON_COMPLETED = 1;
    private static final int REASON_TERMINATED = 2;

    public static final int KEEP_ALIVE_MILLIS = 90 * 1000;
    /**
     * One attempt with a 1 s timeout and no retry.
     */
    private static final RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(1000, 0, 0.0f);

    private final String mStreamId;
    private final String mAction;
    private final long mOffset;
    private final int mReason;

    private UpdateSessionRequest(String action, String streamId, long offset, int reason,
                                 AuthContext<Profile> context,
                                 Response.Listener listener,
                                 Response.ErrorListener errorListener) {
        super(R.raw.update_session, context, listener, errorListener);
        mStreamId = streamId;
        mAction = action;
        mOffset = offset;
        mReason = reason;
    }

    public static void keepAlive(RequestQueue queue, Stream stream, long offset) {
        if ((queue != null) && (stream != null) && !stream.isInHome()) {
            UpdateSessionRequest request = new UpdateSessionRequest(KEEP_ALIVE,
                    stream.id, offset, REASON_UNKNOWN,
                    AuthManager.getInstance().getProfileContext(), null, null);
            request.setRetryPolicy(RETRY_POLICY);
            // The shared tag lets every pending session update be cancelled at once through
            // RequestQueue.cancelAll.
            request.setTag(TAG);
            queue.add(request);
        }
    }

    public static void finishSession(RequestQueue queue, Stream stream, long offset) {
        finishSession(queue, stream, offset, null, null);
    }

    public static void finishSession(RequestQueue queue, Stream stream, long offset,
                                     Response.Listener listener,
                                     Response.ErrorListener errorListener) {
        if ((queue != null) && (stream != null) && !stream.isInHome()) {
            UpdateSessionRequest request = new UpdateSessionRequest(DELETE,
                    stream.id, offset, REASON_COMPLETED,
                    AuthManager.getInstance().getProfileContext(), listener, errorListener);
            request.setRetryPolicy(RETRY_POLICY);
            request.setTag(TAG);
            queue.add(request);
        } else {
            // no session with the back office to finish:
            // report an unknown error to the caller
            UpdateSessionRequest request = new UpdateSessionRequest(DELETE, null, 0, REASON_UNKNOWN,
                    null, null, errorListener);
            // This request is never queued, so deliverError runs on the calling thread. With no
            // network response, the error passes through wrapping unchanged and reaches
            // errorListener if it is not null.
            request.deliverError(new VolleyError());
        }
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> templateContext = super.getTemplateContext();
        templateContext.put("sessionId", mStreamId);
        templateContext.put("action", mAction);
        // Milliseconds become seconds with three decimals and a US dot; for example, 90500 gives
        // "90.500".
        templateContext.put("timeOffset", String.format(Locale.US, "%.3f", mOffset/1000.0));
        // KeepAlive uses REASON_UNKNOWN (0) and so sends no returnCode; a queued Delete sends 1.
        if (mReason > 0) {
            templateContext.put("returnCode", mReason);
        }
        return templateContext;
    }
}
