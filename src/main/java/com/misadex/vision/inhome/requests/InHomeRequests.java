package com.misadex.vision.inhome.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.norvavo.android.Log;
import com.misadex.vision.auth.AuthManager;

import org.json.JSONObject;

public class InHomeRequests {

    public static final String CONTENT_TYPE_EMPTY = "";
    public static final String CONTENT_TYPE_CHANNEL = "Channel";
    public static final String CONTENT_TYPE_RECORDING = "Recording";
    public static final String CONTENT_TYPE_TSTV = "TSTV";
    public static final String CONTENT_TYPE_TITLE = "Title";

    private static final String TAG = InHomeRequests.class.getSimpleName();
    private static final String STB_ADDRESS_REQUEST_PATTERN = "http://%s/ajax?";

    private static RequestQueue queue = null;

    /**
     * The queue is created once, from the context of the first call; contexts passed later are
     * ignored and the same queue is reused.
     */
    private static void createQueue(final Context context) {
        if (null == queue) {
            queue = Volley.newRequestQueue(context);
        }
    }

    public static void requestCustomer(final String inhomeAddress, Context context) {
        createQueue(context);
        final String serviceUrl = String.format(STB_ADDRESS_REQUEST_PATTERN, inhomeAddress);

        JSONObject args = new JSONObject();
        try {
            args.put("type", "requestCustomer");

            JSONObject pullCommand = new JSONObject();
            pullCommand.put("method", "MsgSend");
            pullCommand.put("params", args);

            // Unlike InHomeRequest, these commands carry no jsonrpc id, so a reply is accepted
            // without being matched to its request; the body is null because everything travels in
            // the URL.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, serviceUrl + pullCommand.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG, "Customer request succeeded :" + response.toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, error.getLocalizedMessage() != null ?
                                    error.getLocalizedMessage() : "JsonObjectRequest error");
                        }
                    });

            queue.add(request);
        } catch (Exception e) {
            Log.e(TAG, "Creating json error: " + e.getLocalizedMessage());
        }
    }

    public static void pushMedia(final String sourceId,
                                 final String type,
                                 final int playRate,
                                 final long position,
                                 final Context context, final String inhomeAddress) {
        createQueue(context);
        final String serviceUrl = String.format(STB_ADDRESS_REQUEST_PATTERN, inhomeAddress);
        JSONObject options = new JSONObject();

        try {
            // The profile id is read from AuthManager at call time, so it reflects whichever
            // profile context is current when the push is made.
            options.put("profileId", AuthManager.getInstance().getProfileContext().id);
            options.put("type", type);
            options.put("sourceid", sourceId);
            // Integer division drops the remainder, so a position of 65432 is sent as "65"; this
            // is the inverse of the multiplication by 1000 in
            // InHomePulledContent.fromStringContent.
            options.put("position", position / 1000 + "");
            // Rates go out with an "x" suffix, so 2 becomes "2x" and 0 becomes "0x", matching the
            // suffix that fromStringContent strips.
            options.put("playRate", String.format("%dx", playRate));

            JSONObject action = new JSONObject();
            action.put("type", "pushContent");
            action.put("value", options);

            JSONObject args = new JSONObject();
            args.put("method", "MsgSend");
            args.put("params", action);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, serviceUrl + args.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG, "Push request was sent successfully.");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Push request error: " + error.getLocalizedMessage());
                        }
                    }
            );

            queue.add(request);
        } catch (Exception e) {
            Log.e(TAG, "Creating json error: " + e.getLocalizedMessage());
        }
    }

    public static void pull(final Context context, final String inhomeAddress) {
        createQueue(context);
        final String serviceUrl = String.format(STB_ADDRESS_REQUEST_PATTERN, inhomeAddress);

        try {
            JSONObject options = new JSONObject();
            options.put("type", "requestPlaybackState");

            JSONObject action = new JSONObject();
            action.put("method", "MsgSend");
            action.put("params", options);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, serviceUrl + action.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The reply JSON is not parsed or passed on here; only the fact of a
                            // successful reply is logged.
                            Log.i(TAG, "Pull request was sent successfully.");
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Pull request error: " + error.getLocalizedMessage());
                        }
                    }
            );

            queue.add(request);
        } catch (Exception e) {
            Log.e(TAG, "Creating json error: " + e.getLocalizedMessage());
        }
    }
}
