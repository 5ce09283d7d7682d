package com.misadex.vision.traxis.requests;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.List;
import java.util.Map;

/**
 * Traxis request that removes multiple titles from the wish list of the given profile.
 */
public class MultipleWishListRequest extends VoidTraxisRequest {

    private final List<String> mTitleIds;

    /**
     * The id list is kept by reference, not copied.
     */
    private MultipleWishListRequest(List<String> titleIds, @RawRes int rawResourceId,  AuthContext<Profile> authContext, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(rawResourceId, authContext, listener, errorListener);
        mTitleIds = titleIds;
    }


    /**
     * Creates a {@link MultipleWishListRequest} used to delete titles from the wish list of the given profile.
     *
     * @param resourceItems The ids of the titles to delete
     * @param listener The listener to call upon result
     */
    public static MultipleWishListRequest delete(List<String> resourceItems, AuthContext<Profile> authContext, Response.Listener<Void> listener) {
        // Only a success listener is taken; the error listener handed on is null.
        return new MultipleWishListRequest(resourceItems, R.raw.delete_multiple_titles_on_wishlist, authContext, listener, null);
    }


    /**
     * "titleIds" is left out when the list is null or empty, so the template gets no such key
     * rather than an empty list.
     */
    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> params = super.getTemplateContext();
        if(mTitleIds!= null && !mTitleIds.isEmpty()){
            params.put("titleIds", mTitleIds);
        }
        return params;
    }


}
