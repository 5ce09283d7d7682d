/*
 * Fetches a category together with its child categories and their series. It returns an outer
 * MediaArray whose entries are one MediaArray<Series> per child. The category id goes into the
 * template context. Parsing maps the "Category" object for the outer array, then maps each entry
 * of its ChildCategories array and sums their totals into the outer total.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.Series;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.CategoryMapper;
import com.misadex.vision.traxis.json.Extractor;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildCategoryWithSeriesRequest extends TraxisRequest<MediaArray<MediaArray<Series>>> {
    private final String mCategoryId;

    public ChildCategoryWithSeriesRequest(String categoryId,
                                          AuthContext<Profile> authContext,
                                          Response.Listener<MediaArray<MediaArray<Series>>> listener,
                                          Response.ErrorListener errorListener) {
        super(R.raw.get_category_with_child_categories_and_series, authContext, listener, errorListener);
        mCategoryId = categoryId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("categoryId", mCategoryId);
        return context;
    }

    @Override
    protected Response<MediaArray<MediaArray<Series>>> parseJSONResponse(NetworkResponse response,
                                                                         JSONObject json) {
        try {
            JSONObject category = json.getJSONObject("Category");
            // Maps the same "Category" object that was read just above into the outer array.
            MediaArray<MediaArray<Series>> result = CategoryMapper.seriesAllCategoryFromJSON(json.getJSONObject("Category"));
            JSONArray childCategoryArray = Extractor.array(category, "ChildCategories");
            int total = 0;
            for (int i = 0, length = childCategoryArray.length(); i < length; i++) {
                JSONObject subCategory = childCategoryArray.getJSONObject(i);
                MediaArray<Series> categoryInfo = CategoryMapper.seriesCategoryFromJSON(subCategory);
                total += categoryInfo.total;
                result.add(categoryInfo);
            }
            // Example: children with totals 3 and 5 give 8, which overrides whatever total the
            // mapper set, and an empty ChildCategories array gives 0.
            result.total = total;
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // Any JSONException, whether from a missing key or from a mapper, discards the partial
            // result and ends as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
