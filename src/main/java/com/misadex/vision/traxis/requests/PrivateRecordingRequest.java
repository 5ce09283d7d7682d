/*
 * Marks a recording private or unmarks it, choosing the create or delete template, with the
 * recording id as the only added template key. create and delete build the request directly.
 * toggle checks that the recording belongs to the profile, picks the opposite of the current
 * isPrivate flag, and flips that local flag only when the request succeeds, before calling an
 * optional wrapper listener.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class PrivateRecordingRequest extends VoidTraxisRequest {
    private final String mRecordingId;

    private PrivateRecordingRequest(String recordingId,
                                    boolean create,
                                    AuthContext<Profile> profileContext,
                                    Response.Listener listener,
                                    Response.ErrorListener errorListener) {
        // The create flag only selects the raw template; both operations send the same recordingId
        // key.
        super(create ? R.raw.create_private_recording : R.raw.delete_private_recording,
                profileContext, listener, errorListener);
        mRecordingId = recordingId;
    }

    public static PrivateRecordingRequest create(String recordingId,
                                                 AuthContext<Profile> profileContext,
                                                 Response.Listener listener,
                                                 Response.ErrorListener errorListener) {
        return new PrivateRecordingRequest(recordingId, true, profileContext, listener, errorListener);
    }

    public static PrivateRecordingRequest delete(String recordingId,
                                                 AuthContext<Profile> profileContext,
                                                 Response.Listener listener,
                                                 Response.ErrorListener errorListener) {
        return new PrivateRecordingRequest(recordingId, false, profileContext, listener, errorListener);
    }

    public static PrivateRecordingRequest toggle(final Recording recording,
                                                 AuthContext<Profile> profileContext,
                                                 final Response.Listener<Object> wrapperListener) {
        // Returns null when the recording does not belong to profileContext.id, so callers must
        // check for null before queueing.
        if (recording.belongsTo(profileContext.id)) {
            if (recording.isPrivate) {
                // A private recording gets the delete request, which unmarks it.
                return PrivateRecordingRequest.delete(recording.id, profileContext, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // The flag flips only in the success listener, so a failed request leaves
                        // it unchanged. The error listener is null, so toggle reports no failures.
                        recording.isPrivate = !recording.isPrivate;
                        // wrapperListener is optional and receives the raw response after the flag
                        // has flipped.
                        if (wrapperListener != null) {
                            wrapperListener.onResponse(response);
                        }
                    }
                }, null);
            } else {
                // A non-private recording gets the create request, which marks it private.
                return PrivateRecordingRequest.create(recording.id, profileContext, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        recording.isPrivate = !recording.isPrivate;
                        if (wrapperListener != null) {
                            wrapperListener.onResponse(response);
                        }
                    }
                }, null);
            }
        }
        return null;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        final Map<String, Object> context = super.getTemplateContext();
        context.put("recordingId", mRecordingId);
        return context;
    }
}
