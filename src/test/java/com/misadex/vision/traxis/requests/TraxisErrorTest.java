/*
 * Checks how TraxisError.wrapVolleyError turns a VolleyError whose body holds a JSON Error object
 * into a TraxisError. The errorType is chosen from the object's InternalError, Message and
 * AdditionalInfo fields. The type helper builds such a body, wraps it and returns the chosen type.
 * A body that is not JSON is expected back as the same VolleyError instance.
 */
package com.misadex.vision.traxis.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * How error replies become TraxisError types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TraxisErrorTest {

    /**
     * The body is encoded as UTF-8 bytes into the NetworkResponse, which is where wrapVolleyError
     * reads it from.
     */
    private static VolleyError wrap(String body) {
        return TraxisError.wrapVolleyError(new VolleyError(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Builds {"Error":{"InternalError":…,"Message":…,"AdditionalInfo":…}}, leaving AdditionalInfo
     * out when it is null; the cast makes the test fail if the wrapped error is not a TraxisError.
     */
    private static int type(String error, String message, String additionalInfo) throws JSONException {
        JSONObject json = new JSONObject().put("InternalError", error).put("Message", message);
        if (additionalInfo != null) {
            json.put("AdditionalInfo", additionalInfo);
        }
        return ((TraxisError) wrap(new JSONObject().put("Error", json).toString())).errorType;
    }

    @Test
    public void errorRepliesBecomeTraxisErrorTypes() throws JSONException {
        assertEquals(TraxisError.TRAXIS_ERROR_TYPE_NORMAL, type("EQuotaExceeded", "The recording quota is used up", null));
        assertEquals(TraxisError.TRAXIS_ERROR_TYPE_RESOURCE_NOT_FOUND, type("ERestServiceResourceNotFound", "Event x", null));
        // The same InternalError, EPolicyDenied, gives different types depending on the Reason in
        // AdditionalInfo: MaxSessions here and GeoBlock on the next line.
        assertEquals(TraxisError.TRAXIS_ERROR_TYPE_MAX_SESSIONS, type("EPolicyDenied", "denied", "Reason=EPolicyDenied.MaxSessions"));
        assertEquals(TraxisError.TRAXIS_ERROR_TYPE_OUT_OF_HOME, type("EPolicyDenied", "denied", "Reason=EPolicyDenied.GeoBlock"));
        assertEquals(TraxisError.TRAXIS_ERROR_TYPE_OUTSIDE_PLAYABLE_WINDOW,
                type("EInvalidArgument", "late", "InitialStartDateTime=EOutsidePlayableWindow"));
        // The code and reason match the max-sessions case, yet this message selects the
        // device-limit type, so the message outweighs the reason.
        assertEquals(TraxisError.TRAXIS_ERROR_TYPE_MAX_NUM_DEVICES_RCHD,
                type("EPolicyDenied", "Maximum number of not back-office managed devices reached", "Reason=EPolicyDenied.MaxSessions"));
        // not found wins over the additional info
        assertEquals(TraxisError.TRAXIS_ERROR_TYPE_RESOURCE_NOT_FOUND,
                type("ERestServiceResourceNotFound", "x", "Reason=EPolicyDenied.GeoBlock"));

        // a body that is not JSON leaves the error as it was
        VolleyError plain = new VolleyError(new NetworkResponse("<html/>".getBytes(StandardCharsets.UTF_8)));
        // assertSame requires the very instance passed in, not an equal copy.
        assertSame(plain, TraxisError.wrapVolleyError(plain));
        TraxisError quota = (TraxisError) wrap("{\"Error\":{\"InternalError\":\"EQuotaExceeded\",\"Message\":\"full\"}}");
        assertEquals("EQuotaExceeded", quota.getTraxisError());
        // getMessage joins the internal error and the message with ": ".
        assertEquals("EQuotaExceeded: full", quota.getMessage());
    }
}
