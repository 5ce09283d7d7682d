package com.misadex.vision.inhome.requests;

import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.inhome.InHome;
import com.misadex.vision.traxis.UserAgent;
import com.misadex.vision.traxis.requests.TraxisError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Request}-subclass for performing HTTP GET queries according to the
 * JSON-RPC 2.0 protocol.
 * <p/>
 * To create an InHome-specific command, subclass this class and override the
 * appropriate methods. To execute the command, queue it up using an instance of {@link
 * com.android.volley.RequestQueue}.
 */
public abstract class InHomeRequest<T> extends Request<T> {

    private static final String TAG = InHomeRequest.class.getSimpleName();

    /**
     * used for JSON-construction
     */
    private static final String JSONRPC_VERSION = "2.0";
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_JSONRPC = "jsonrpc";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    /**
     * default response data encoding
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * used to generate (pseudo-)random {@link #mRequestId request-ids}.
     */
    private static final Random RANDOM = new Random();
    private final int mRequestId;

    /**
     * the success-listener for the request
     */
    private final Response.Listener<T> mListener;

    /**
     * the JSON request-map
     */
    private JSONObject mParams;

    /**
     * Creates a new request to the default InHome endpoint.
     *
     * @param listener     the {@link Response.Listener} implementation to deliver the parsed response
     * @param errorListener the listener for receiving errors
     */
    public InHomeRequest(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(InHome.getInstance().getEndpoint(), listener, errorListener);
    }

    /**
     * Creates a new request to the given url.
     *
     * @param inHomeUrl      the url to send the request to.
     * @param listener     the {@link Response.Listener} implementation to deliver the parsed response
     * @param errorListener the listener for receiving errors
     */
    public InHomeRequest(final String inHomeUrl, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, inHomeUrl, errorListener);
        // Ids fall in 0..99999. parseNetworkResponse rejects any reply whose "id" differs from
        // this value.
        mRequestId = RANDOM.nextInt(100000);
        mListener = listener;
        // getMethodName runs here, before the subclass constructor has set its fields, so
        // overrides must not rely on instance state.
        Log.i(TAG, String.format("%s(method=%s, endpoint=%s) [%d] >>>", getClass().getSimpleName(), getMethodName(), super.getUrl(), mRequestId));
    }

    /**
     * Returns the invoked method name. The default implementation assumes that the
     * request-class name is the method name. I.e. the method returns the class name,
     * but without the suffix "Request" and anything after it, if found.
     */
    public String getMethodName() {
        String className = getClass().getSimpleName();
        int idx = className.indexOf("Request");
        // idx > 0 keeps names that start with "Request" whole. For example "MapPlayerRequest"
        // becomes "MapPlayer".
        return (idx > 0) ? className.substring(0, idx) : className;
    }

    /**
     * Returns a map of method-parameter for inclusion in the JSON-request. The parameters
     * returned will be automatically formatted into a JSON-RPC-compliant request map
     * with appropriate metadata (jsonrpc, id, method).
     * <p/>
     * The default implementation returns an empty map. Subclasses may override if they
     * have specific parameter data to include.
     */
    protected JSONObject getMethodParams() throws JSONException {
        return new JSONObject();
    }

    /**
     * Returns a (pseudo-)random number for identification of requests and their responses.
     */
    public int getRequestId() {
        return mRequestId;
    }

    /**
     * Returns the JSON-RPC representation of this request. Will produce and memoize data
     * on the first call after instantiation, returning the same data for every successive
     * call.
     */
    private synchronized JSONObject getRequestMap() {
        if (mParams != null)
            return mParams;

        mParams = new JSONObject();
        try {
            mParams.put(JSONRPC_PARAM_ID, getRequestId());
            mParams.put(JSONRPC_PARAM_JSONRPC, JSONRPC_VERSION);
            mParams.put(JSONRPC_PARAM_METHOD, getMethodName());

            // Subclass params are read here, lazily, so unlike in the constructor the subclass
            // fields are already set.
            JSONObject params = getMethodParams();
            // "params" is left out when empty, e.g. {"id":42,"jsonrpc":"2.0","method":"ConfigGet"}
            // with no params entry.
            if (params != null && params.length() > 0) {
                mParams.put(JSONRPC_PARAM_PARAMETERS, params);
            }
        } catch (JSONException e) {
            // The caller then gets an empty object, without id, version or method.
            return new JSONObject();    // return an empty object in case there was an error
        }

        return mParams;
    }

    @Override
    public String getUrl() {
        // This is a GET, so the whole JSON-RPC request is placed in the query string of the
        // endpoint URL.
        String requestData = getRequestMap().toString();
        Uri uri = Uri.parse(super.getUrl()).buildUpon().query(requestData).build();
        return uri.toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", UserAgent.getAgent(true));
        return headers;
    }

    /**
     * Parses the result of a JSON RPC response. This method will be called from a
     * worker thread. The default implementation returns the JSON object itself;
     * subclasses may override to return an appropriate response type.
     *
     * @param response Response from the network
     * @param data     Result of the JSON RPC response.
     * @return The parsed response, or an error response
     */
    protected Response<T> parseJSONResponse(final NetworkResponse response, final JSONObject data) {
        // The unchecked cast only holds when T is JSONObject. Subclasses with any other T must
        // override this.
        return Response.success((T)data, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Subclasses are not responsible for handling errors. This is done implicitly in this
     * implementation. If desired, subclasses may override this method.
     *
     * @param data Parsed JSON RPC error.
     * @return An instance of an Error-response.
     */
    protected Response<T> parseJSONError(final NetworkResponse response, final JSONObject data) {
        try {
            // "code" and "message" are required, and if either is missing the result is a
            // ParseError. "data" is optional and only logged.
            int code = data.getInt("code");
            String message = data.getString("message");
            String errData = data.optString("data");
            Log.i(TAG, String.format("<<< %s.parseJSONError(code=%d, message=%s, data=%s) [%d]",
                    getClass().getSimpleName(), code, message, errData, getRequestId()));
            // Listeners receive only the message. Code and data appear in the log alone.
            return Response.error(new VolleyError(message));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Parses the JSON RPC response body, returning an error response if it contains
     * an error or its id does not match the request id.
     */
    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            Log.i(TAG, String.format("<<< %s.parseNetworkResponse(code=%d, length=%d) [%d]",
                    getClass().getSimpleName(), response.statusCode, response.data.length, getRequestId()));
            // Decoded as UTF-8 whatever the response headers say.
            final String body = new String(response.data, PROTOCOL_CHARSET);
            final JSONObject data = new JSONObject(body);
            // A missing id becomes -1. That never equals a generated id, so a reply without id and
            // without error is rejected.
            final int respId = data.optInt("id", -1);

            // The error check comes first, so RPC errors are reported even when their id is
            // missing or different.
            if (data.has("error")) {
                return parseJSONError(response, data.getJSONObject("error"));
            } else if (respId != getRequestId()) {
                String message = String.format("Response id [%d] did not match with request id [%d]", respId, getRequestId());
                return Response.error(new TraxisError(response, "InvalidRPCResponse", message));
            } else {
                return parseJSONResponse(response, data);
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Wrapped before logging and delivery, so error listeners always receive the wrapped
        // error.
        VolleyError rpcError = TraxisError.wrapVolleyError(error);
        Log.e(TAG, String.format("<<< %s.deliverError(methodName=%s, error=%s): %s [%d]",
                getClass().getSimpleName(), getMethodName(), error.toString(), rpcError.getMessage(), getRequestId()));
        if (error.networkResponse != null) {
            Log.d(TAG, String.format("<<< %s.deliverError(code=%d) response.data=\n\n%s [%d]",
                    getClass().getSimpleName(), error.networkResponse.statusCode, new String(error.networkResponse.data), getRequestId()));
        }
        super.deliverError(rpcError);
    }

    /**
     * Delivers the parsed response to the success-listener, if one is defined.
     *
     * @param response The parsed response returned by {@link
     *                 #parseNetworkResponse(NetworkResponse)}
     */
    @Override
    protected void deliverResponse(T response) {
        // Requests built without a success listener, such as MapPlayerRequest control commands,
        // only log a warning.
        if (mListener != null)
            mListener.onResponse(response);
        else
            Log.w(TAG, "no success listener defined, ignoring response...");
    }
}
