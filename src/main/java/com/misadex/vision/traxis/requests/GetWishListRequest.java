/*
 * Fetches a wish list as either titles or TV events, chosen by the raw template, with an optional
 * limit and sort. Four factories cover full lists and landing previews: get_wishlist yields titles
 * and get_wishlist_epg yields events. The limit and sort key enter the template context only when
 * set. Parsing reads "Titles" or "Events" to match and maps each item with MediaMapper.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MediaMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWishListRequest extends TraxisRequest<List<Media>> {

    private static final String SORT_FIELD = "Name";
    /**
     * Sentinel meaning no limit; when mLimit equals it, no limit key is sent.
     */
    private static final int NO_LIMIT = -1;

    private static final int TYPE_TITLES = 0;
    private static final int TYPE_EVENTS = 1;

    private final String mSortBy;
    private final int mType;
    private final int mLimit;

    private GetWishListRequest(@RawRes int layout, String sortBy, int limit, AuthContext authContext,
            Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        super(layout, authContext, listener, errorListener);
        // Only get_wishlist maps to titles; every other layout, including get_wishlist_epg, is
        // parsed as events.
        mType = layout == R.raw.get_wishlist ? TYPE_TITLES : TYPE_EVENTS;
        mSortBy = sortBy;
        mLimit = limit;
    }

    public static GetWishListRequest allMovies(AuthContext authContext,
            Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        return new GetWishListRequest(R.raw.get_wishlist, SORT_FIELD, NO_LIMIT, authContext, listener, errorListener);
    }

    public static GetWishListRequest moviesLanding(int limit, AuthContext authContext,
            Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        // For example, moviesLanding(5, ...) sends limit 5 and sortBy "Name", while allMovies
        // sends the sort without any limit.
        return new GetWishListRequest(R.raw.get_wishlist, SORT_FIELD, limit, authContext, listener, errorListener);
    }

    public static GetWishListRequest allTvContent(AuthContext authContext,
            Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        return new GetWishListRequest(R.raw.get_wishlist_epg, SORT_FIELD, NO_LIMIT, authContext, listener, errorListener);
    }

    public static GetWishListRequest tvContentLanding(int limit, AuthContext authContext,
            Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        // Passes no sort field, so the context for the TV landing carries only the limit.
        return new GetWishListRequest(R.raw.get_wishlist_epg, null, limit, authContext, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        // A caller who passes -1 as a landing limit gets the same context as the unlimited
        // factories.
        if (mLimit != NO_LIMIT) {
            context.put("limit", mLimit);
        }
        // Null and empty sort keys are both omitted.
        if (!Strings.isNullOrEmpty(mSortBy)) {
            context.put("sortBy", mSortBy);
        }
        return context;
    }

    @Override
    protected Response<List<Media>> parseJSONResponse(NetworkResponse response, JSONObject jsonObject) {
        try {
            List<Media> list;
            if (mType == TYPE_TITLES) {
                JSONArray titlesArray = Extractor.array(jsonObject, "Titles");
                list = new ArrayList<>(titlesArray.length());
                for (int i = 0; i < titlesArray.length(); i++) {
                    JSONObject titleObject = titlesArray.getJSONObject(i);
                    list.add(MediaMapper.fromJSONTitle(titleObject));
                }
            }
            else {
                // This branch reuses the name titlesArray, but it reads the "Events" array and
                // maps each item as an event.
                JSONArray titlesArray = Extractor.array(jsonObject, "Events");
                list = new ArrayList<>(titlesArray.length());
                for (int i = 0; i < titlesArray.length(); i++) {
                    JSONObject eventObject = titlesArray.getJSONObject(i);
                    list.add(MediaMapper.fromJSONEvent(eventObject));
                }
            }
            return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (JSONException e) {
            // One malformed item fails the whole list with a ParseError; no partial list is
            // returned.
            return Response.error(new ParseError(e));
        }
    }

}
