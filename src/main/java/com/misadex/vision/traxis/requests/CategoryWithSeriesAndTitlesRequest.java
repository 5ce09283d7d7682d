/*
 * Fetches one category by id and turns its JSON into an ExtendedMediaArray of Series. The
 * constructor stores the id, and getTemplateContext adds it under "categoryId" to the map the
 * superclass builds. parseJSONResponse hands the "Category" object to CategoryMapper and returns
 * either the mapped result or a ParseError.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.ExtendedMediaArray;
import ch.brironex.tv.data.traxis.model.Series;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.CategoryMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryWithSeriesAndTitlesRequest extends TraxisRequest<ExtendedMediaArray<Series>> {
    private final String mCategoryId;

    public CategoryWithSeriesAndTitlesRequest(String categoryId,
                                              AuthContext<Profile> authContext,
                                              Response.Listener<ExtendedMediaArray<Series>> listener,
                                              Response.ErrorListener errorListener) {
        super(R.raw.get_category_with_series_and_titles, authContext, listener, errorListener);
        mCategoryId = categoryId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("categoryId", mCategoryId);
        return context;
    }

    @Override
    protected Response<ExtendedMediaArray<Series>> parseJSONResponse(NetworkResponse response,
                                                                     JSONObject json) {
        try {
            // The cache entry parsed from the response headers travels with the result, so Volley
            // can cache this response as those headers allow.
            return Response.success(CategoryMapper.seriesCategoryFromJSON(json.getJSONObject("Category")),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A missing "Category" object and any JSONException thrown inside the mapper both end
            // here as a ParseError rather than a thrown exception.
            return Response.error(new ParseError(e));
        }
    }
}
