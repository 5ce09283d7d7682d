/*
 * Base for the form-posting SSO calls: each subclass supplies its URL, method and params, and this
 * class adds Basic-auth and User-Agent headers, turns off caching and retries, encodes the body as
 * UTF-8 form data and parses the reply as JSON. Volley calls getHeaders and getBody to send, then
 * parseNetworkResponse to turn the reply bytes into a JSONObject or JSONArray, then
 * deliverResponse with the result; failures go through parseNetworkError instead. Subclasses
 * usually override getParams and one parseJSONResponse overload to map the JSON to their own T.
 */
package com.misadex.vision.sso.requests;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.sso.SSO;
import com.misadex.vision.traxis.UserAgent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class SSORequest<T> extends Request<T> {

    /**
     * Values sent under PARAM_GRANT_TYPE; TokenRequest sends the password, profile and management
     * ones.
     */
    public static final String GRANT_TYPE_PASSWORD = "password";
    public static final String GRANT_TYPE_PROFILE = "profile";
    public static final String GRANT_TYPE_MANAGEMENT = "profile_management";
    public static final String GRANT_TYPE_LOGOUT = "log_off";
    public static final String GRANT_TYPE_REFRESH = "refresh_token";

    public static final String PARAM_GRANT_TYPE = "grant_type";
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_ACCESS_TOKEN = "access_token";
    public static final String PARAM_REFRESH_TOKEN = "refresh_token";

    /**
     * Used to decode reply bytes and, through getParamsEncoding, to encode the form body.
     */
    static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * May be null; deliverResponse then logs and drops the result.
     */
    private final Response.Listener<T> mListener;

    private static final String TAG = "SSORequest";

    public SSORequest(final String url,
                      final int method,
                      final Response.Listener<T> listener,
                      final Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        // Disables Volley's response cache, so every call goes to the server.
        setShouldCache(false);
        mListener = listener;
        // Timeout of 80 000 ms, zero retries and zero backoff multiplier, so each request is tried
        // once and fails if no reply arrives within 80 seconds.
        setRetryPolicy(new DefaultRetryPolicy(80 * 1000, 0, 0));
        Log.i(TAG, String.format("%s(method=%d, endpoint=%s) instantiated", getClass().getSimpleName(),
                method, super.getUrl()));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Only these two headers come from here; the form Content-Type is produced separately by
        // Volley from getBodyContentType.
        final Map<String, String> params = new HashMap<String, String>();

        params.put("User-Agent", UserAgent.getAgent(false));

        // The credentials string from SSO is Base64-encoded with NO_WRAP so no line break lands
        // inside the header value; getBytes uses the platform default charset.
        final String BASIC =
                String.format("Basic %s",
                        Base64.encodeToString(SSO.getSSOCredentials().getBytes(), Base64.NO_WRAP));
        params.put("Authorization", BASIC);

        return params;
    }

    /**
     * The default mapping hands the parsed JSON to the listener as T unchanged, so it only fits a
     * T of JSONObject or JSONArray; subclasses with another T override the overload they expect.
     */
    protected Response<T> parseJSONResponse(final NetworkResponse response,
                                            final JSONObject json) {
        return Response.success((T)json, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected Response<T> parseJSONResponse(final NetworkResponse response,
                                            final JSONArray json) {
        return Response.success((T)json, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Volley's default builds the body from getParams using getParamsEncoding, and returns
        // null when there are no params.
        byte[] body = super.getBody();
        // the body carries credentials and tokens, so only its size is logged
        Log.d(TAG, "request body: " + (body != null ? body.length : 0) + " bytes");
        return body;
    }

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            final String jsonString =
                    new String(response.data, PROTOCOL_CHARSET);
            final JSONTokener tokener =
                    new JSONTokener(jsonString);
            // nextValue reads only the first JSON value, so trailing text is not checked; empty or
            // malformed text throws JSONException and is reported as ParseError.
            Object value = tokener.nextValue();
            Log.d(TAG, "RESPONSE: " + jsonString.length() + " chars");
            if (value instanceof JSONObject) {
                return parseJSONResponse(response, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                return parseJSONResponse(response, (JSONArray) value);
            } else {
                // Reached for a bare string, number, boolean or null at top level.
                return Response.error(new VolleyError("Response is neither JSONObject nor JSONArray"));
            }
        } catch (final UnsupportedEncodingException ex) {
            return Response.error(new ParseError(ex));
        } catch (final JSONException ex) {
            return Response.error(new ParseError(ex));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Volley's base returns the error unchanged; the wrapped error from SSOError is what the
        // error listener receives.
        volleyError = SSOError.wrapVolleyError(super.parseNetworkError(volleyError));
        Log.e(TAG, "encountered network error: " + volleyError);
        return volleyError;
    }

    @Override
    protected void deliverResponse(final T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        } else {
            Log.w(TAG, "no success listener defined, ignoring response...");
        }
    }

    /**
     * Volley uses this for the body encoding and for the charset named in the form Content-Type.
     */
    @Override
    protected String getParamsEncoding() {
        return PROTOCOL_CHARSET;
    }
}
