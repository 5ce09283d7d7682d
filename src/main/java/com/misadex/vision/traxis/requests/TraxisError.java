/*
 * Turns a failed Volley response whose body is a JSON error document into a typed error.
 * wrapVolleyError decodes the body as UTF-8 and pulls the error code, message and additional info
 * through Extractor. It builds a TraxisError only when an error code is present; otherwise it
 * returns the original error unchanged. The constructor classifies the error once into errorType.
 * getTraxisMessage later maps that type to a localized string, or falls back to the server's
 * message.
 */
package com.misadex.vision.traxis.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TraxisError extends VolleyError {

    /**
     * Values of errorType. NORMAL and RESOURCE_NOT_FOUND keep the server message in
     * getTraxisMessage; the other four are replaced by localized strings.
     */
    public static final int TRAXIS_ERROR_TYPE_NORMAL = 0;
    public static final int TRAXIS_ERROR_TYPE_MAX_SESSIONS = 1;
    public static final int TRAXIS_ERROR_TYPE_OUT_OF_HOME = 2;
    public static final int TRAXIS_ERROR_TYPE_OUTSIDE_PLAYABLE_WINDOW = 3;
    public static final int TRAXIS_ERROR_TYPE_RESOURCE_NOT_FOUND = 4;
    public static final int TRAXIS_ERROR_TYPE_MAX_NUM_DEVICES_RCHD = 5;

    /**
     * Both are matched as substrings: the first against the error code, the second against the
     * message text.
     */
    private static final String TRAXIS_ERROR_TYPE_RESOURCE_NOT_FOUND_MESSAGE = "ERestServiceResourceNotFound";
    private static final String TRAXIS_ERROR_TYPE_MAX_NUM_DEVICES_RCHD_MESSAGE = "Maximum number of not back-office managed devices";

    private final String traxisError;
    private final String traxisMessage;
    private final String traxisAdditionalInfo;

    public final int errorType;

    @SuppressWarnings("serial")
    private static HashMap<String, Integer> additionalInfoTranslations = new HashMap<String, Integer>() {{
         put("EPolicyDenied.MaxSessions", TRAXIS_ERROR_TYPE_MAX_SESSIONS);
         put("EPolicyDenied.GeoBlock", TRAXIS_ERROR_TYPE_OUT_OF_HOME);
         put("InitialStartDateTime=EOutsidePlayableWindow", TRAXIS_ERROR_TYPE_OUTSIDE_PLAYABLE_WINDOW);
    }};

    public TraxisError(NetworkResponse response, String traxisError, String traxisMessage) {
        this(response, traxisError, traxisMessage, null);
    }

    public TraxisError(NetworkResponse response, String traxisError, String traxisMessage,
                       String traxisAdditionalInfo) {
        super(response);
        this.traxisError = traxisError;
        this.traxisMessage = traxisMessage;
        this.traxisAdditionalInfo = traxisAdditionalInfo;

        int errorType = TRAXIS_ERROR_TYPE_NORMAL;

        // Null additional info, as from the three-argument constructor, leaves the type NORMAL
        // unless one of the checks below matches.
        if (traxisAdditionalInfo != null) {
            for (String traxisMessageKey : additionalInfoTranslations.keySet()) {
                if (traxisAdditionalInfo.contains(traxisMessageKey)) {
                    errorType = additionalInfoTranslations.get(traxisMessageKey);
                    break;
                }
            }
        }

        // Runs after the additional-info lookup, so a resource-not-found code or the device-limit
        // message overrides any type found there. For example, info containing
        // EPolicyDenied.GeoBlock plus an error code containing ERestServiceResourceNotFound ends
        // as RESOURCE_NOT_FOUND (4).
        if (traxisError.contains(TRAXIS_ERROR_TYPE_RESOURCE_NOT_FOUND_MESSAGE)) {
            errorType = TRAXIS_ERROR_TYPE_RESOURCE_NOT_FOUND;
        } else if (traxisMessage.contains(TRAXIS_ERROR_TYPE_MAX_NUM_DEVICES_RCHD_MESSAGE)) {
            errorType = TRAXIS_ERROR_TYPE_MAX_NUM_DEVICES_RCHD;
        }

        this.errorType = errorType;
    }

    /**
     * Returns either a new TraxisError or the very error it was given. A missing response, a body
     * that is not JSON, or a JSON object without an error code all pass the input through, so
     * callers can always use the result in its place.
     */
    public static VolleyError wrapVolleyError(VolleyError error) {
        if (error.networkResponse != null) {
            try {
                String result = new String(error.networkResponse.data, "utf-8");
                JSONObject json = new JSONObject(result);
                String traxisError = Extractor.error(json);
                String traxisMessage = Extractor.errorMessage(json);
                String traxisAdditionalInfo = Extractor.additionalInfo(json);

                if (traxisError != null) {
                    error = new TraxisError(error.networkResponse, traxisError, traxisMessage,
                                            traxisAdditionalInfo);
                }
            } catch (JSONException ignored) {

            } catch (UnsupportedEncodingException ignored) {

            }
        }

        return error;
    }

    @Override
    public String getMessage() {
        // Joins code and message, so code X with message Y gives "X: Y"; a null part prints as
        // "null".
        return traxisError + ": " + traxisMessage;
    }

    /**
     * Needs the Context only to resolve string resources. For NORMAL and RESOURCE_NOT_FOUND it
     * returns the raw server message, which may be null.
     */
    public String getTraxisMessage(Context context) {
        String disambiguatedTraxisMessage = this.traxisMessage;

        if (this.errorType == TRAXIS_ERROR_TYPE_MAX_SESSIONS) {
            disambiguatedTraxisMessage = context.getString(R.string.player_maximum_sessions_reached);
        } else if (this.errorType == TRAXIS_ERROR_TYPE_OUT_OF_HOME) {
            disambiguatedTraxisMessage = context.getString(R.string.error_out_of_home);
        } else if (this.errorType == TRAXIS_ERROR_TYPE_OUTSIDE_PLAYABLE_WINDOW) {
            disambiguatedTraxisMessage = context.getString(R.string.player_outside_playable_window);
        } else if (this.errorType == TRAXIS_ERROR_TYPE_MAX_NUM_DEVICES_RCHD) {
            disambiguatedTraxisMessage = context.getString(R.string.error_max_num_devices_rchd);
        }

        return disambiguatedTraxisMessage;
    }

    public String getTraxisError() {
        return traxisError;
    }
}
