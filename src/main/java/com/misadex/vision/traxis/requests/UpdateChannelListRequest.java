/*
 * Brings a server-side channel list into the contents and order of a target list. It issues one
 * delete per source channel missing from the target and one add per target position whose channel
 * id differs from the source. All requests are queued together. A shared counter calls onComplete
 * after the last success, and a flag lets only the first failure reach the caller's error
 * listener.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.traxis.Traxis;

import java.util.ArrayList;
import java.util.List;

public class UpdateChannelListRequest {
    private static final String TAG = UpdateChannelListRequest.class.getSimpleName();

    public interface OnCompleteListener {
        void onComplete();
    }

    private final OnCompleteListener mCompleteListener;
    private final Response.ErrorListener mErrorListener;

    /**
     * The decrement and the zero test happen under the instance lock because every request shares
     * the count; only the call that brings it to zero completes. Failures never decrement it, so
     * after any failed request onComplete is not called.
     */
    private final Response.Listener<Boolean> mResponseListener = new Response.Listener<Boolean>() {
        @Override
        public void onResponse(Boolean response) {
            boolean isLast = false;
            synchronized (UpdateChannelListRequest.this) {
                if (--mPendingRequests == 0) {
                    isLast = true;
                }
            }
            if (isLast) {
                mCompleteListener.onComplete();
            }
        }
    };

    private final Response.ErrorListener mInternalErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            boolean isFirst = false;
            synchronized (UpdateChannelListRequest.this) {
                // Errors after the first are swallowed; with a null error listener, all of them
                // are dropped.
                isFirst = !mErrorReported;
                mErrorReported = true;
            }
            if (isFirst && (mErrorListener != null)) {
                mErrorListener.onErrorResponse(error);
            }
        }
    };

    private int mPendingRequests = 0;
    private boolean mErrorReported;


    public UpdateChannelListRequest(ChannelList source, List<Channel> target,
                                    AuthContext<Profile> authContext,
                                    OnCompleteListener completeListener,
                                    Response.ErrorListener errorListener) {
        mCompleteListener = completeListener;
        mErrorListener = errorListener;

        List<Channel> deleteChannels = new ArrayList<>(source);
        // Relies on Channel equality: every source channel not equal to one in the target gets a
        // delete request.
        deleteChannels.removeAll(target);

        List<TraxisRequest> requests = new ArrayList<>();

        for (Channel deleteChannel : deleteChannels) {
            requests.add(new DeleteChannelFromChannelListRequest(source.id, deleteChannel.id,
                                                                 authContext, mResponseListener, mInternalErrorListener));
        }

        // build a list with the channels to add
        int n1 = source.size();
        int n2 = target.size();
        for (int i = 0; i < n2; i++) {
            String channelTarget = target.get(i).id;
            // Positions are compared against the original source, before any deletes. For example,
            // with source [A,B,C] and target [A,C,D], B is deleted, index 0 matches, then C is
            // added at 1 and D at 2.
            if ((i >= n1) || !channelTarget.equals(source.get(i).id)) {
                requests.add(new AddChannelToChannelListRequest(source.id, channelTarget, i,
                                                                authContext, mResponseListener, mInternalErrorListener));
            }
        }

        // Set before anything is queued, so an early response cannot see the counter reach zero
        // too soon.
        mPendingRequests = requests.size();

        if (mPendingRequests > 0) {
            for (TraxisRequest request : requests) {
                Traxis.add(request);
            }
        } else {
            // no delete and no add requests to do
            completeListener.onComplete();
        }
    }
}
