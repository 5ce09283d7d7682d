/*
 * Fetches the list of sports channels through the get_my_sports_channels template. It adds no
 * template parameters of its own. The whole reply is mapped in one call to MySportsChannelMapper,
 * and the resulting array is wrapped as a list.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.MySportsChannel;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.MySportsChannelMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySportsChannelsRequest extends TraxisRequest<List<MySportsChannel>> {

    public MySportsChannelsRequest(AuthContext<Profile> authContext, Response.Listener<List<MySportsChannel>> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_my_sports_channels, authContext, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        // Returns the base parameters unchanged.
        Map<String, Object> params = super.getTemplateContext();
        return params;
    }

    @Override
    protected Response<List<MySportsChannel>> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        try {


            // Arrays.asList wraps the mapper's array in a fixed-size list, so listeners cannot add
            // or remove entries.
            List<MySportsChannel> channel = Arrays.asList(MySportsChannelMapper.allChannelFromJSON(jsonObject));

            return Response.success(channel,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));

        } catch (JSONException e) {
            // Parse failures arrive as a plain VolleyError rather than a ParseError, so error
            // listeners that check for ParseError will not match them.
            return Response.error(new VolleyError(e));
        }
    }

}
