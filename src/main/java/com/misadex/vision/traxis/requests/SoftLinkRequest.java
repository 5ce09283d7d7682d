/*
 * Fetches the category soft links and picks the one whose qualifier matches this request. Each
 * static factory fixes one qualifier string, and every instance sends the same
 * get_category_softlinks body without an auth context, so getCacheKey adds the qualifier to tell
 * instances apart. parseJSONResponse scans the SoftLinks array, taken via Extractor.first from
 * Categories, for that qualifier. It then gives the result fixed cache lifetimes.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.traxis.model.SoftLink;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.SoftLinkMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get category softlinks
 */
public class SoftLinkRequest extends TraxisRequest<SoftLink> {

    private static final String QUALIFIER_KIDS_LANDING = "SeriesLanding";
    private static final String QUALIFIER_TOP_100 = "Top100Landing";
    private static final String QUALIFIER_MOVIES_LANDING = "MoviesLanding";
    private static final String QUALIFIER_WATCH_LIST = "WatchListLanding";
    private static final String QUALIFIER_PERSONAL_PAGE = "PersonalPageLanding";
    private static final String QUALIFIER_MY_SPORTS = "MySports";

    /**
     * One of the QUALIFIER_ constants, matched exactly, case included, against each soft link's
     * qualifier field.
     */
    private final String mQualifier;

    /**
     * Get the softlink for the most watched Titles
     */
    public static SoftLinkRequest top100(Response.Listener<SoftLink> listener, Response.ErrorListener errorListener) {
        return new SoftLinkRequest(QUALIFIER_TOP_100, listener, errorListener);
    }

    public static SoftLinkRequest moviesLanding(Response.Listener<SoftLink> listener, Response.ErrorListener errorListener) {
        return new SoftLinkRequest(QUALIFIER_MOVIES_LANDING, listener, errorListener);
    }

    public static SoftLinkRequest watchList(Response.Listener<SoftLink> listener, Response.ErrorListener errorListener) {
        return new SoftLinkRequest(QUALIFIER_WATCH_LIST, listener, errorListener);
    }

    public static SoftLinkRequest personalPage(Response.Listener<SoftLink> listener, Response.ErrorListener errorListener) {
        return new SoftLinkRequest(QUALIFIER_PERSONAL_PAGE, listener, errorListener);
    }

    public static SoftLinkRequest mySports(Response.Listener<SoftLink> listener, Response.ErrorListener errorListener) {
        return new SoftLinkRequest(QUALIFIER_MY_SPORTS, listener, errorListener);
    }

    private SoftLinkRequest(String qualifier, Response.Listener<SoftLink> listener, Response.ErrorListener errorListener) {
        // This super constructor takes no auth context, unlike the other requests here.
        super(R.raw.get_category_softlinks, listener, errorListener);

        mQualifier = qualifier;
    }

    /**
     * All soft link requests send the same body; Volley hands one parsed reply to every waiting
     * request with the same key, so the qualifier, which picks the link, is part of the key.
     */
    @Override
    public String getCacheKey() {
        return super.getCacheKey() + ";qualifier=" + mQualifier;
    }

    @Override protected Response<SoftLink> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            // Stays null when no soft link matches, and the null SoftLink is then delivered as a
            // success.
            SoftLink result = null;
            JSONArray softlinks = Extractor.array(Extractor.first(json, "Categories"), "SoftLinks");
            for (int i = 0, n = softlinks.length(); i < n; i++) {
                JSONObject jsonSoftLink = softlinks.getJSONObject(i);
                // getString throws JSONException when an entry has no qualifier, so one such entry
                // before the match turns the whole reply into a ParseError.
                if (mQualifier.equals(jsonSoftLink.getString("qualifier"))) {
                    result = SoftLinkMapper.fromJSON(jsonSoftLink);
                    break;
                }
            }
            // Unless the server forbids caching, its cache headers are overridden by fixed lifetimes below.
            Cache.Entry entry =  HttpHeaderParser.parseCacheHeaders(response);
            if (entry == null) {
                // Without a cache entry, the result is delivered but not cached.
                return Response.success(result, null);
            }
            // Both lifetimes are absolute times: ttl is one day from now and softTtl is three
            // hours from now. Once the soft lifetime passes, Volley delivers the cached link and
            // refreshes it in the background; once the hard lifetime passes, it fetches again
            // before delivering.
            entry.ttl = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
            entry.softTtl = System.currentTimeMillis() + 3 * 60 * 60 * 1000;
            return Response.success(result, entry); // cache 1 day
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
