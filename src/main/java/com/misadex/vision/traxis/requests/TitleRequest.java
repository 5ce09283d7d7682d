/*
 * Loads one title's Media from one of three templates: the full title with contents and products,
 * metadata only, or the last viewed title. The public constructor and every factory go through the
 * private constructor, which pairs a template resource with a title id. getTemplateContext adds
 * that id as titleId, and parseJSONResponse maps the reply with MediaMapper.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MediaMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch information for a single title from Traxis.
 */
public class TitleRequest extends TraxisRequest<Media> {

    private final String mTitleId;

    public TitleRequest(String id, AuthContext<Profile> authContext, Response.Listener<Media> listener, Response.ErrorListener errorListener) {
        this(R.raw.get_title_with_contents_and_products, id, authContext, listener, errorListener);
    }

    /**
     * resId selects the template, and each caller in this class fixes it to one of the three raw
     * resources.
     */
    private TitleRequest(int resId, String id, AuthContext<Profile> authContext,
            Response.Listener<Media> listener, Response.ErrorListener errorListener) {
        super(resId, authContext, listener, errorListener);
        mTitleId = id;
    }

    public static TitleRequest lastViewed(AuthContext<Profile> authContext, Response.Listener<Media> listener) {
        // Without an error listener, only successes are reported for this request.
        return lastViewed(authContext, listener, null);
    }

    public static TitleRequest lastViewed(AuthContext<Profile> authContext, Response.Listener<Media> listener, Response.ErrorListener errorListener) {
        // No title id applies here, so titleId is put into the context as null.
        return new TitleRequest(R.raw.get_last_viewed_title, null, authContext, listener, errorListener);
    }

    /**
     * Get metadata for the given title - without content nor products.
     */
    public static TitleRequest getMetadata(String titleId, AuthContext<Profile> authContext,
            Response.Listener<Media> listener, Response.ErrorListener errorListener) {
        return new TitleRequest(R.raw.get_title_metadata, titleId, authContext, listener, errorListener);
    }

    @Override protected Map<String, Object> getTemplateContext() {
        Map<String, Object> map = super.getTemplateContext();
        map.put("titleId", mTitleId);
        return map;
    }

    @Override protected Response<Media> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            // Accepts either reply shape: when Titles is present, the entry Extractor.first
            // returns for it is used, otherwise the single Title object. A reply with neither
            // throws JSONException and becomes a ParseError.
            Media media = MediaMapper.fromJSONTitle(json.has("Titles") ? Extractor.first(json, "Titles") : json.getJSONObject("Title"));
            // flag 8 marks HD titles
            Log.d("TraxisRequest", "media: " + media + ", isHD? " + (media.hasFlag(8)));
            return Response.success(media, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
