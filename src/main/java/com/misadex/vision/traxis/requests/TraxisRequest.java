/*
 * Base for POST requests to the Traxis endpoint whose body is rendered from a raw-resource
 * template and sent as application/xml. getTemplateContext supplies the template values, and
 * subclasses add their own. prepareRequestBody renders the body once, and both getBody and
 * getCacheKey use that cached body. Responses are decoded as UTF-8, the server's Date header feeds
 * TraxisClock, and the text is parsed as JSON and handed to parseJSONResponse, which subclasses
 * override to build their result. Failures are rewritten through TraxisError.wrapVolleyError
 * before they reach the error listener.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.UserAgent;
import com.samskivert.mustache.MustacheException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TraxisRequest<T> extends Request<T> {
    public static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/xml; charset=%s", PROTOCOL_CHARSET);
    /**
     * Parses the HTTP Date header layout in UTC with English day and month names, so parsing does
     * not depend on the device locale.
     */
    private static final DateTimeFormatter HTTP_HEADER_DATE_TIME_FORMAT =
            DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'")
                          .withLocale(Locale.US)
                          .withZoneUTC();

    protected static final String TAG = TraxisRequest.class.getSimpleName();

    private final Response.Listener<T> mListener;
    private final AuthContext mAuthContext;
    private final int mTemplate;

    /**
     * Rendered template output. It stays null until first needed, and stays null if rendering
     * fails.
     */
    private String mRequestBody;

    private Priority mPriority = Priority.NORMAL;

    public TraxisRequest(String endpoint,
                         @RawRes int template,
                         AuthContext authContext,
                         Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        super(Method.POST, endpoint, errorListener);
        mAuthContext = authContext;
        mListener = listener;
        mTemplate = template;
        // A 30 s timeout with one retry. With a backoff multiplier of 1.0, Volley doubles the
        // timeout, so the retry waits up to 60 s.
        setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

        Log.i(TAG, String.format("%s(template=%d, endpoint=%s) >>>",
                                 getClass().getSimpleName(),
                                 mTemplate, getUrl()));
    }

    public TraxisRequest(@RawRes int template,
                         Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        // With no auth context, the template gets no profileId and the request gets no
        // Authorization header.
        this(template, null, listener, errorListener);
    }

    public TraxisRequest(@RawRes int template,
                         AuthContext authContext,
                         Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        this(Traxis.getTraxisEndpoint(), template, authContext, listener, errorListener);
    }

    /**
     * Splits long text into 4000-character chunks for Log. For example, 9000 characters log as
     * 0–4000, 4000–8000 and 8000–9000; text of 4000 characters or fewer goes out in one call.
     */
    private static void logLongString(String tag, String text) {
        if (text.length() > 4000) {
            for (int i = 0; i < text.length(); i += 4000) {
                if (i + 4000 >= text.length()) {
                    Log.d(tag, text.substring(i));
                } else {
                    Log.d(tag, text.substring(i, i + 4000));
                }
            }
        } else {
            Log.d(tag, text);
        }
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    public @RawRes int getTemplate() {
        return mTemplate;
    }

    /**
     * Base values every template receives; subclasses call this and add to the returned map.
     * profileId is present only when there is an auth context.
     */
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> templateContext = new HashMap<>();

        templateContext.put("deviceId", getDeviceId());
        templateContext.put("excludeAdult", true);
        templateContext.put("isAdult", "false");

        if (mAuthContext != null) {
            templateContext.put("profileId", mAuthContext.id);
        }

        return templateContext;
    }

    protected String getDeviceId() {
        return AuthManager.getDevice().id;
    }

    /**
     * Renders at most once, and later calls reuse mRequestBody, so template values are read at the
     * first getCacheKey or getBody call. A MustacheException is logged, not thrown, which leaves
     * the body null so the next call tries again.
     */
    private void prepareRequestBody() {
        try {
            if (mRequestBody == null) {
                mRequestBody = Traxis.executeTemplate(mTemplate, getTemplateContext());
            }
        } catch (MustacheException e) {
            VolleyLog.wtf(e, "Unable to build request body from template %d: %s", mTemplate, e.toString());
        }
    }

    @Override
    public String getCacheKey() {
        // The body must exist here so that two requests with the same URL and template but
        // different values get different keys.
        prepareRequestBody();

        StringBuilder builder = new StringBuilder();
        builder.append(super.getCacheKey()).append("template=").append(mTemplate).append(";body=")
               .append(mRequestBody != null ? mRequestBody.hashCode() : "");
        return builder.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", UserAgent.getAgent(false));
        // The token is attached only while it is unexpired; otherwise the request carries only the
        // User-Agent header.
        if ((mAuthContext != null) && (mAuthContext.token != null) && !mAuthContext.token.isExpired()) {
            headers.put("Authorization", mAuthContext.token.toSeacToken());
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            prepareRequestBody();
            // A null body means Volley sends no body at all.
            return mRequestBody != null ? mRequestBody.getBytes(PROTOCOL_CHARSET) : null;
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    protected void dumpResponse(NetworkResponse networkResponse, String response) {
        if (networkResponse != null) {
            Log.i(TAG, String.format("<<< %s.response(code=%d, length=%d)",
                                     getClass().getSimpleName(),
                                     networkResponse.statusCode, networkResponse.data.length));
        }

        if (!"debug".equals("release"))
            return;

        Log.v(TAG, getClass().getSimpleName());
        Log.v(TAG, getUrl());

        if (mRequestBody != null) {
            for (String v : mRequestBody.split("\n")) {
                Log.v(TAG + " - body", v);
            }
        }

        if (networkResponse != null) {
            Log.v("TraxisResponse", "Status = " + networkResponse.statusCode);
            Log.v("TraxisResponse", "Headers sent from server = " + networkResponse.headers);
        }

        if (response != null) {
            logLongString("TraxisResponse - body", response);
        }
    }

    /**
     * The default result is the JSONObject itself, cast to T without a runtime check. Subclasses
     * with another result type override this, as UpdateProfileRequest does.
     */
    protected Response<T> parseJSONResponse(final NetworkResponse response, final JSONObject json) {
        return Response.success((T) json, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            String body = new String(response.data, PROTOCOL_CHARSET);

            dumpResponse(response, body);

            try {
                // Updating the clock is a side effect. A missing Date header is skipped and an
                // unparsable one is only logged, so neither fails the request.
                String dateHeader = response.headers != null ? response.headers.get("Date") : null;
                if (dateHeader != null) {
                    TraxisClock.getInstance().setDateTime(new DateTime(HTTP_HEADER_DATE_TIME_FORMAT.parseDateTime(dateHeader), DateTimeZone.UTC));
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, String.format("Error parsing datetime for TraxisClock: %s", e.getMessage()));
            }

            // A body that is not a JSON object becomes a ParseError, as does a charset failure.
            return parseJSONResponse(response, new JSONObject(body));
        } catch (UnsupportedEncodingException uee) {
            return Response.error(new ParseError(uee));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The original error is kept for the log line so both the raw and the translated text
        // appear; the listener receives only the wrapped one.
        VolleyError wrappedError = TraxisError.wrapVolleyError(error);
        Log.e(TAG, String.format("<<< %s.deliverError(template=%d, error=%s): %s",
                                 getClass().getSimpleName(),
                                 mTemplate, error.toString(), wrappedError.getMessage()));
        dumpResponse(error.networkResponse, error.networkResponse != null ? new String(error.networkResponse.data) : null);
        // Volley's base implementation forwards the error to the error listener given in the
        // constructor, if there is one.
        super.deliverError(wrappedError);
    }

    @Override
    protected void deliverResponse(T response) {
        // Requests built with a null success listener, such as keep-alive session updates, drop
        // their result here.
        if (mListener != null) {
            mListener.onResponse(response);
        } else {
            Log.w(TAG, "no success listener defined, ignoring response...");
        }
    }
}
