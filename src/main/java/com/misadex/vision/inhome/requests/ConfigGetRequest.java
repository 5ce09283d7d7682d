/*
 * Reads one named configuration value from an InHome box at a given address through the JSON-RPC
 * handling of InHomeRequest; the only factory asks for the "TraxisCpeId" key. The method name
 * comes from the class name, "ConfigGetRequest" cut before "Request" giving "ConfigGet", the key
 * travels as the "name" parameter, and the string in the reply's "result" field goes to the
 * success listener.
 */
package com.misadex.vision.inhome.requests;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.inhome.InHome;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigGetRequest extends InHomeRequest<String> {

    private static final String TAG = ConfigGetRequest.class.getSimpleName();
    private static final String CONFIG_KEY_TRAXIS_CPE_ID = "TraxisCpeId";
    private final String mConfigKey;

    private ConfigGetRequest(final String address,
                             final String configKey,
                             final Response.Listener<String> onSuccess,
                             final Response.ErrorListener onError) {
        // Unlike the default InHomeRequest constructor, the target URL is derived from the given
        // address by InHome.inHomeEndpoint rather than taken from InHome's stored endpoint.
        super(InHome.inHomeEndpoint(address), onSuccess, onError);
        mConfigKey = configKey;
    }

    public static ConfigGetRequest traxisCpeId(final String address,
                                               final Response.Listener<String> onSuccess,
                                               final Response.ErrorListener onError) {
        return new ConfigGetRequest(address, CONFIG_KEY_TRAXIS_CPE_ID, onSuccess, onError);
    }

    @Override
    protected JSONObject getMethodParams() throws JSONException {
        JSONObject params = super.getMethodParams();
        params.put("name", mConfigKey);
        return params;
    }

    @Override
    protected Response<String> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            final String result = data.getString("result");
            Log.d(TAG, String.format(">>> %s = %s", mConfigKey, result));
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A reply without a "result" field reaches the error listener as a ParseError instead
            // of a success.
            return Response.error(new ParseError(e));
        }
    }
}
