/*
 * Loads one series by id through the get_series_with_titles_contents_and_products template. The id
 * goes into the template context as seriesId. The reply's Series object is turned into a Series by
 * SeriesMapper, and Volley cache settings are taken from the response headers.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Series;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.SeriesMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch a single series with its titles, contents and products.
 */
public class SeriesRequest extends TraxisRequest<Series> {

    private final String mSeriesId;

    public SeriesRequest(String seriesId, AuthContext<Profile> authContext,
            Response.Listener<Series> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_series_with_titles_contents_and_products, authContext, listener, errorListener);

        // The id is not checked, so a null id is put into the template context as null.
        mSeriesId = seriesId;
    }

    @Override protected Map<String, Object> getTemplateContext() {
        Map<String, Object> map = super.getTemplateContext();
        map.put("seriesId",mSeriesId);
        return map;
    }

    @Override protected Response<Series> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            // A reply without a Series object makes getJSONObject throw JSONException, which is
            // delivered as a ParseError.
            return Response.success(SeriesMapper.fromJSON(json.getJSONObject("Series")), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
