/*
 * Builds a request from a raw template resource and a category link, and turns the reply into one
 * media list per child category. The static factory picks the template. The constructor copies the
 * link's id and idType into fields, and getTemplateContext adds them to the base parameters.
 * parseJSONResponse reads the "Category" object's "ChildCategories" array and maps each entry with
 * CategoryMapper, keeping array order. JSON errors become a ParseError instead of a success.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.SoftLink;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.CategoryMapper;
import com.misadex.vision.traxis.json.Extractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingCategoryRequest  extends TraxisRequest<List<MediaArray<Media>>> {
    /**
     * Read once from the link at construction and sent as "categoryId".
     */
    private final String mCategoryId;
    private final String mAliasType;

    /**
     * Private, so instances are created through the static factory, which fixes the template
     * resource.
     */
    private LandingCategoryRequest(@RawRes int rawResourceId, SoftLink categoryLink, AuthContext<Profile> authContext, Response.Listener<List<MediaArray<Media>>> listener, Response.ErrorListener errorListener) {
        super(rawResourceId, authContext, listener, errorListener);
        mCategoryId = categoryLink.id;
        mAliasType = categoryLink.idType;
    }


    /**
     * Creates a {@link LandingCategoryRequest} for the movies category.
     *
     * @param authContext The authentication context
     * @param listener    The listener to call upon result
     */

    public static LandingCategoryRequest moviesLanding(SoftLink categoryLink, AuthContext<Profile> authContext, Response.Listener<List<MediaArray<Media>>> listener, Response.ErrorListener errorListener) {
        return new LandingCategoryRequest(R.raw.get_landing_category_with_titles_contents_and_products, categoryLink, authContext, listener, errorListener);
    }


    @Override
    protected Map<String, Object> getTemplateContext() {
        // Starts from the base class's parameters so its shared entries stay; this override only
        // adds two keys.
        Map<String, Object> params = super.getTemplateContext();
        params.put("categoryId", mCategoryId);
        params.put("aliasType", mAliasType);
        return params;
    }

    @Override
    protected Response<List<MediaArray<Media>>> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        try {
            // getJSONObject throws JSONException when "Category" is absent, which lands in the
            // ParseError branch below.
            JSONArray childCategoryArray = Extractor.array(jsonObject.getJSONObject("Category"), "ChildCategories");
            // Sized to the child count; an empty array yields an empty list, still returned as
            // success.
            List<MediaArray<Media>> result = new ArrayList<>(childCategoryArray.length());
            for (int i = 0, len = childCategoryArray.length(); i < len; i++) {
                result.add(CategoryMapper.fromJSON(childCategoryArray.getJSONObject(i)));
            }
            // The parsed cache headers let Volley cache this list with the response.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
