/*
 * Fetches the child categories of a parent category, filtered by a TitleFilter. It returns them as
 * a MediaArray of per-child MediaArrays with a summed total. The constructor copies the sort type,
 * the original-only flag, the genre ids and the language from the filter, and sets its own retry
 * policy. getTemplateContext turns these into template values and adds the optional ones only when
 * they are set. Parsing builds the outer array from the category and appends one entry per child.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.CategoryMapper;
import com.misadex.vision.traxis.json.Extractor;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildCategoriesRequest extends TraxisRequest<MediaArray<MediaArray<Media>>> {

    public static final String BY_LETTER = "AZCategory";
    public static final String BY_YEAR = "YearsCategory";

    private String mParentCategoryId = null;
    private final String mCategoryType;
    private final boolean mOnlyOriginal;
    private final boolean mOnlyViewable;
    private final List<String> mGenreIds;
    private final String mLanguage;

    public ChildCategoriesRequest(String parentCategoryId,
                                  TitleFilter titleFilter,
                                  boolean viewableOnly,
                                  AuthContext<Profile> authContext,
                                  Response.Listener<MediaArray<MediaArray<Media>>> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_child_categories_with_count, authContext, listener, errorListener);
        // A null filter fails here with NullPointerException, after the superclass constructor has
        // already run.
        Preconditions.checkNotNull(titleFilter);
        mParentCategoryId = parentCategoryId;
        mCategoryType = titleFilter.sortBy;
        mOnlyOriginal = titleFilter.onlyOriginal;
        mOnlyViewable = viewableOnly;
        mGenreIds = titleFilter.genreIds;
        mLanguage = titleFilter.language;
        // Timeout of 10000 ms with one retry and a backoff multiplier of 1, so the retry also
        // waits 10 s.
        setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1f));
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        // isAdult and sortBy are fixed values. sortBy is always "Ordinal", while the filter's own
        // sortBy is sent as categoryType.
        context.put("isAdult", "false");
        context.put("categoryId", mParentCategoryId);
        context.put("categoryType", mCategoryType);
        context.put("sortBy", "Ordinal");
        context.put("onlyOriginal", mOnlyOriginal);
        // onlyViewable is only put when true; when false the key is absent rather than set to
        // false.
        if (mOnlyViewable) {
            context.put("onlyViewable", mOnlyViewable);
        }
        if (mGenreIds != null && mGenreIds.size() > 0) {
            // Genre ids are joined with "||" and wrapped in parentheses, so ["g1","g2"] gives
            // "(g1||g2)".
            context.put("filter", "(" + Joiner.on("||").join(mGenreIds) + ")");
        }
        if (!Strings.isNullOrEmpty(mLanguage)) {
            context.put("onlyLanguage", mLanguage);
        }
        return context;
    }

    @Override
    protected Response<MediaArray<MediaArray<Media>>> parseJSONResponse(NetworkResponse response,
                                                                        JSONObject json) {
        try {
            // Both the outer array and the list of children come from the object Extractor.first
            // returns here.
            JSONObject category = Extractor.first(json.getJSONObject("Category"), "ChildCategories");
            MediaArray<MediaArray<Media>> result = CategoryMapper.allCategoryFromJSON(category);
            JSONArray childCategoryArray = Extractor.array(category, "ChildCategories");
            int total = 0;
            for (int i = 0, length = childCategoryArray.length(); i < length; i++) {
                JSONObject subCategory = childCategoryArray.getJSONObject(i);
                MediaArray<Media> categoryInfo = CategoryMapper.fromJSON(subCategory);
                // Example: children with totals 4, 0 and 7 give result.total 11, which replaces
                // whatever total the mapper set on the outer array.
                total += categoryInfo.total;
                result.add(categoryInfo);
            }
            result.total = total;
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new VolleyError(e));
        }
    }
}
