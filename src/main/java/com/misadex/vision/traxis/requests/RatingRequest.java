/*
 * Sends a like or dislike for a title or a series. Every public factory goes through the private
 * createForRating, which picks the like or dislike template from the sign of the rating and
 * rejects zero. The template receives the id and the resource type.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class RatingRequest extends VoidTraxisRequest {
    /**
     * These are the values sent as resourceType: series for the like/dislike series factories,
     * title for the public createForRating.
     */
    private static final String RESOURCE_TYPE_SERIES = "Series";
    private static final String RESOURCE_TYPE_TITLE = "Title";
    private final String mTitleId;
    private final String mResourceType;

    private RatingRequest(String titleId, @RawRes int template, String resourceType, AuthContext<Profile> profileContext, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(template, profileContext, listener, errorListener);
        mTitleId = titleId;
        mResourceType = resourceType;
    }

    public static RatingRequest createLikeSeriesRequest(String titleId,
                                                        AuthContext<Profile> profileContext,
                                                        Response.Listener<Void> listener,
                                                        Response.ErrorListener errorListener) {
        // Only the sign of 100 or -100 matters. The magnitude is never sent, because
        // createForRating only tests whether the rating is above or below zero.
        return createForRating(titleId, 100, RESOURCE_TYPE_SERIES, profileContext, listener, errorListener);
    }

    public static RatingRequest createDislikeSeriesRequest(String titleId,
                                                        AuthContext<Profile> profileContext,
                                                        Response.Listener<Void> listener,
                                                        Response.ErrorListener errorListener) {
        return createForRating(titleId, -100, RESOURCE_TYPE_SERIES, profileContext, listener, errorListener);
    }

    public static RatingRequest createForRating(String titleId,
                                                int rating,
                                                AuthContext<Profile> profileContext) {
        // Uses the Title resource type with no listeners, so the caller learns nothing about
        // success or failure; a rating of 0 throws IllegalArgumentException.
        return createForRating(titleId, rating, RESOURCE_TYPE_TITLE, profileContext, null, null);
    }

    private static RatingRequest createForRating(String titleId, int rating,
                                                 String resourceType,
                                                 AuthContext<Profile> profileContext,
                                                 Response.Listener<Void> listener,
                                                 Response.ErrorListener errorListener) {
        // For example, 5 selects create_like, -1 selects create_dislike, and 0 falls through to
        // the exception; the rating itself never reaches the template context.
        if (rating > 0)
            return new RatingRequest(titleId, R.raw.create_like, resourceType, profileContext, listener, errorListener);
        if (rating < 0)
            return new RatingRequest(titleId, R.raw.create_dislike, resourceType, profileContext, listener, errorListener);
        throw new IllegalArgumentException("Unable to rate as 'neutral', must be > 0 or < 0");
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        final Map<String, Object> context = super.getTemplateContext();
        // resourceId holds the title or series id, according to the factory that was used.
        context.put("resourceId", mTitleId);
        context.put("resourceType", mResourceType);
        return context;
    }
}
