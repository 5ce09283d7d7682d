/*
 * Builds Traxis requests that add a title to the wishlist or remove it. Each factory picks a raw
 * GraphQL resource, and the overridden template context adds the title id for that template to
 * use.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class WishlistRequest extends VoidTraxisRequest {
    private final String mTitleId;

    private WishlistRequest(String titleId, @RawRes int rawGraphqlResourceId, AuthContext<Profile> authContext, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(rawGraphqlResourceId, authContext, listener, errorListener);
        mTitleId = titleId;
    }

    /**
     * Both factories pass null listeners, so callers get no success or error callback from these
     * instances.
     */
    public static WishlistRequest add(String titleId, AuthContext<Profile> authContext) {
        return new WishlistRequest(titleId, R.raw.create_title_on_wishlist, authContext, null, null);
    }

    public static WishlistRequest delete(String titleId, AuthContext<Profile> authContext) {
        return new WishlistRequest(titleId, R.raw.delete_title_on_wishlist, authContext, null, null);
    }

    /**
     * Starts from the parent's template context and adds the "titleId" key, so the chosen raw
     * template can refer to it.
     */
    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> templateContext = super.getTemplateContext();
        templateContext.put("titleId", mTitleId);
        return templateContext;
    }
}
