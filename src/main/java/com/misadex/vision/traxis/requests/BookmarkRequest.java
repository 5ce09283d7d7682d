/*
 * Saves or deletes a playback bookmark for a title. update and delete each build the request for
 * the current profile, apply a single-attempt retry policy and a shared tag, and enqueue it. A
 * negative position selects the delete template, and the position is sent in whole seconds.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

import java.util.Map;

public class BookmarkRequest extends VoidTraxisRequest {
    public static final int IGNORE_TO_SEC = 120;
    public static final double IGNORE_AT = 0.95;
    public static final int BOOKMARK_INTERVAL_MILLIS = 60000;

    private static final String RESOURCE_TYPE = "Title";

    private static final String TAG = "BookmarkRequest";
    /**
     * 1000 ms timeout, zero retries and no backoff, so each bookmark request is sent exactly once.
     */
    private static final DefaultRetryPolicy RETRY_POLICY = new DefaultRetryPolicy(1000, 0, 0);

    @NonNull
    private final String mTitleId;

    private final long mPosition;

    protected BookmarkRequest(@NonNull String titleId, long positionMillis, @NonNull AuthContext<Profile> context) {
        // The template must be chosen inside the super call, before fields are set. The -1 passed
        // by delete selects delete_bookmark.
        super(positionMillis < 0 ? R.raw.delete_bookmark : R.raw.create_bookmark, context, null, null);

        mTitleId = titleId;
        // Integer division truncates: 90500 ms becomes 90, and the -1 used for delete becomes 0.
        mPosition = positionMillis / 1000;
    }

    public static void update(RequestQueue queue, String titleId, long position) {
        // Rejects negative positions with IllegalArgumentException, so update can never select the
        // delete template.
        Preconditions.checkArgument(position >= 0);
        BookmarkRequest request = new BookmarkRequest(titleId, position, AuthManager.getInstance().getProfileContext());
        request.setRetryPolicy(RETRY_POLICY);
        // The shared tag lets all pending bookmark requests be cancelled together through the
        // queue.
        request.setTag(TAG);
        queue.add(request);
    }

    public static void delete(RequestQueue queue, String titleId) {
        BookmarkRequest request = new BookmarkRequest(titleId, -1, AuthManager.getInstance().getProfileContext());
        request.setRetryPolicy(RETRY_POLICY);
        request.setTag(TAG);
        queue.add(request);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("resourceType", RESOURCE_TYPE);
        context.put("resourceId", mTitleId);
        context.put("time", mPosition);
        return context;
    }

}
