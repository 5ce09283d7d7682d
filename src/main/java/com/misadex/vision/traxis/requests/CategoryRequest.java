/*
 * Fetches one page of titles from a category and shapes the query through the template context.
 * Paging becomes an offset and a limit. Sorting, original-only, viewable-only, language, genre,
 * alias type and maximum result count are added only when set. The public constructor and the
 * static factories all funnel into a private constructor that validates paging and sets a
 * 10-second, one-retry policy. The response's "Category" object is then mapped into a MediaArray.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MediaArray;
import ch.brironex.tv.data.traxis.model.SoftLink;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.CategoryMapper;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryRequest extends TraxisRequest<MediaArray<Media>> {
    public static final int SORTING_BY_NAME = 1;
    public static final int SORTING_BY_ORDINAL = 2;

    /**
     * Sentinel meaning that no maxResults key is sent.
     */
    public static final int RESULTS_NO_LIMIT = -1;
    public static final int RESULTS_TOP_100 = 100;

    /**
     * Page size for the public constructor and the factories, and also the upper bound accepted
     * for perPage.
     */
    public static final int PER_PAGE = RESULTS_TOP_100;

    @Nullable
    private final String mAliasType;

    @NonNull
    private final String mCategoryId;

    private final int mPerPage;
    private final int mPage;
    private final boolean mOnlyOriginal;

    @Nullable
    private final String mLanguage;

    @Nullable
    private final List<String> mGenreIds;
    private final int mSorting;

    private final boolean mOnlyViewable;
    private final int mLimit;

    /**
     * Maps a zero-based item index to its page: index 99 gives 0, 100 gives 1 and 250 gives 2. A
     * negative index floors to -1, which the constructor rejects.
     */
    public static int getPageForIndex(int index) {
        return (int) Math.floor(1.0 * index / PER_PAGE);
    }

    public static CategoryRequest categoryBySoftLink(@NonNull SoftLink link,
                                                     @NonNull AuthContext<Profile> context,
                                                     Response.Listener<MediaArray<Media>> listener,
                                                     Response.ErrorListener errorListener) {
        // Uses the link id as the category id and its idType as the alias type. It asks for page 0
        // with one item per page, so the query carries offset 0 and limit 1.
        return new CategoryRequest(link.id, link.idType, 0, 1 /* Top 1 title */, null, SORTING_BY_NAME, RESULTS_NO_LIMIT, context, listener, errorListener);
    }

    public CategoryRequest(String categoryId, int page, int sorting, int limit,
                           @NonNull AuthContext<Profile> context,
                           Response.Listener<MediaArray<Media>> listener,
                           Response.ErrorListener errorListener /* Nullable */) {
        // Public entry without an alias type or filter. perPage is fixed at PER_PAGE, and the next
        // constructor sets onlyViewable to false.
        this(categoryId, null /* Ignore aliasType */, page, PER_PAGE, null, sorting, limit, context, listener, errorListener);
    }

    private CategoryRequest(String categoryId, String aliasType, int page, int perPage,
                            @Nullable TitleFilter filter,
                            int sorting, int limit, @NonNull AuthContext<Profile> context,
                            Response.Listener<MediaArray<Media>> listener,
                            Response.ErrorListener errorListener /* Nullable */) {
        this(categoryId, aliasType, page, perPage, filter, false, sorting, limit, context, listener, errorListener);
    }

    private CategoryRequest(@NonNull String categoryId, @Nullable String aliasType, int page, int perPage,
                            @Nullable TitleFilter filter,
                            boolean onlyViewable,
                            int sorting, int limit,
                            @NonNull AuthContext<Profile> context,
                            Response.Listener<MediaArray<Media>> listener,
                            Response.ErrorListener errorListener /* Nullable */) {
        super(R.raw.get_category_with_titles_contents_and_products, context, listener, errorListener);

        // Both checks throw IllegalArgumentException with the category id in the message; perPage
        // must be between 1 and 100.
        Preconditions.checkArgument(page >= 0, categoryId + " was requested with invalid page: " + page);
        Preconditions.checkArgument(perPage > 0 && perPage <= PER_PAGE, categoryId + " was requested with invalid perPage: " + perPage);

        mCategoryId = categoryId;
        mAliasType = aliasType;
        mPage = page;
        mPerPage = perPage;
        mSorting = sorting;
        mLimit = limit;

        // A null filter means no original-only, language or genre restriction.
        if (filter != null) {
            mOnlyOriginal = filter.onlyOriginal;
            mLanguage = filter.language;
            mGenreIds = filter.genreIds;
        } else {
            mOnlyOriginal = false;
            mLanguage = null;
            mGenreIds = null;
        }

        mOnlyViewable = onlyViewable;

        // 10000 ms timeout, one retry and backoff multiplier 1, so the call is attempted at most
        // twice.
        setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
    }

    public static CategoryRequest categoryWithFilter(@NonNull String categoryId, int page, @Nullable TitleFilter filter,
                                                     @NonNull AuthContext<Profile> context,
                                                     Response.Listener<MediaArray<Media>> listener, Response.ErrorListener errorListener) {
        // Filtered variant with name sorting, no result cap and onlyViewable left false.
        return new CategoryRequest(categoryId, null, page, PER_PAGE, filter, SORTING_BY_NAME, RESULTS_NO_LIMIT, context, listener, errorListener);
    }

    public static CategoryRequest categoryWithFilter(@NonNull String categoryId, int page, @Nullable TitleFilter filter,
                                                     boolean onlyViewable,
                                                     @NonNull AuthContext<Profile> context,
                                                     Response.Listener<MediaArray<Media>> listener, Response.ErrorListener errorListener) {
        // Same as the previous factory, but lets the caller ask for viewable titles only.
        return new CategoryRequest(categoryId, null, page, PER_PAGE, filter, onlyViewable, SORTING_BY_NAME, RESULTS_NO_LIMIT, context, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        // Offset counts items, not pages: page 2 at 100 per page gives offset 200. limit is the
        // page size.
        context.put("offset", mPage * mPerPage);
        context.put("limit", mPerPage);
        context.put("categoryId", mCategoryId);

        String sortBy = null;
        // Any sorting value other than the two constants leaves sortBy null, so no sort key is
        // sent.
        switch (mSorting) {
            case SORTING_BY_NAME:
                sortBy = "Name";
                break;
            case SORTING_BY_ORDINAL:
                sortBy = "Ordinal";
                break;
        }

        if (sortBy != null) {
            context.put("sortBy", sortBy);
        }
        // onlyOriginal is always sent, and it is false when no filter was given. The keys below it
        // appear only when they carry a value.
        context.put("onlyOriginal", mOnlyOriginal);

        if (mOnlyViewable) {
            context.put("onlyViewable", mOnlyViewable);
        }

        if (!Strings.isNullOrEmpty(mLanguage)) {
            context.put("onlyLanguage", mLanguage);
        }

        if (mGenreIds != null && mGenreIds.size() > 0) {
            // Genre ids become one OR expression: [g1, g2] gives "(g1||g2)". An empty list sends
            // no filter.
            context.put("filter", '(' + Joiner.on("||").join(mGenreIds) + ')');
        }

        if (!Strings.isNullOrEmpty(mAliasType)) {
            context.put("aliasType", mAliasType);
        }

        // maxResults is separate from the per-page limit and is omitted for RESULTS_NO_LIMIT.
        if (mLimit != RESULTS_NO_LIMIT) {
            context.put("maxResults", mLimit);
        }

        return context;
    }

    @Override
    protected Response<MediaArray<Media>> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            // A missing "Category" object or a mapping failure is returned as a ParseError to the
            // error listener instead of being thrown.
            final MediaArray<Media> result = CategoryMapper.fromJSON(data.getJSONObject("Category"));
            Log.d("TraxisRequest", "CategoryRequest, total titles: " + result.total);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
