/*
 * Turns SSO error responses into a Volley error that carries the server's error keyword, message
 * and description. wrapVolleyError parses the response body as UTF-8 JSON and returns an SSOError
 * only when a non-empty error field is present, and otherwise returns the original error.
 * wrapRetrofitServerError copies a Retrofit error body into a Volley NetworkResponse and sends it
 * through the same path. The constructor classifies the description into an errorType, which
 * getSsoMessage uses to substitute a localised text. isAuthenticationFailed matches specific error
 * and description values.
 */
package com.misadex.vision.sso.requests;

import android.content.Context;

import ch.brironex.tv.domain.exception.Failure;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.common.base.Strings;
import com.misadex.vision.R;

import java.util.HashMap;

import org.json.JSONObject;

public class SSOError extends VolleyError {

    // SSO Error types

    /**
     * Indicates a normal error. No need to handle this one in specific case
     */
    public static final int SSO_ERROR_TYPE_NORMAL = 0;

    /**
     * Retrieved error indicates that the maximum allowed number of profiles is already reached
     */
    public static final int SSO_ERROR_TYPE_MAX_PROFILES = 1;

    /**
     * Set exactly once in the constructor: SSO_ERROR_TYPE_MAX_PROFILES when the description
     * contains a known key, otherwise SSO_ERROR_TYPE_NORMAL.
     */
    public final int errorType;

    /**
     * These keys are matched as substrings of the description. The first match in HashMap
     * iteration order decides, which only matters once more than one key could match.
     */
    private static HashMap<String, Integer> descriptionTranslations = new HashMap<String, Integer>() {{
        put("ErrorTooManyProfiles", SSO_ERROR_TYPE_MAX_PROFILES);
    }};

    private final String ssoError;
    private final String ssoMessage;
    private final String ssoDescription;

    private static final String TOO_MANY_FAILED_PIN_ATTEMPTS_ERROR = "invalid_grant";
    private static final String TOO_MANY_FAILED_PIN_ATTEMPTS_ERROR_DESCRIPTION = "Falscher PIN. Bitte versuchen Sie es erneut.";

    public SSOError(NetworkResponse response, String ssoError, String ssoMessage, String ssoDescription) {
        super(response);
        this.ssoError = ssoError;
        this.ssoMessage = ssoMessage;
        this.ssoDescription = ssoDescription;

        // initialise errorType
        if(!Strings.isNullOrEmpty(ssoDescription)) {
            // Matching uses contains, so a description such as "Code: ErrorTooManyProfiles" still
            // maps to the max-profiles type. The early return skips the default assignment below,
            // which keeps the final field assigned exactly once.
            for (String key : descriptionTranslations.keySet()) {
                if (ssoDescription.contains(key)) {
                    errorType = descriptionTranslations.get(key);
                    return;
                }
            }
        }

        errorType = SSO_ERROR_TYPE_NORMAL;
    }

    public static VolleyError wrapRetrofitServerError(Failure.ServerError failure) {

        try {
            // re-wrap the Retrofit error body as a Volley error
            byte[] data = failure.getResponse().errorBody().bytes();
            // Only the body bytes are carried into the Volley response.
            NetworkResponse response = new NetworkResponse(data);
            VolleyError error = new VolleyError(response);
            return wrapVolleyError(error);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failure while reading the body ends here with null, not with the original failure or a
        // plain VolleyError.
        return null;
    }

    public static VolleyError wrapVolleyError(VolleyError error) {

        if (error.networkResponse != null) {
            try {
                String charset = "utf-8";
                // Decoding and JSON failures, such as a non-JSON body, are caught below and fall
                // through to returning the original error unchanged.
                String parsed = new String(error.networkResponse.data, charset);
                JSONObject json = new JSONObject(parsed);
                String error_keyword = json.optString("error");
                String error_message = json.optString("error_message");
                String error_description = json.optString("error_description");
                // An absent or empty error field means the body is not treated as an SSO error,
                // even when a message or description is present.
                if (!Strings.isNullOrEmpty(error_keyword)) {
                    return new SSOError(error.networkResponse, error_keyword, error_message, error_description);
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    @Override
    public String getMessage() {
        // The message takes precedence over the description. For example, error invalid_grant with
        // only the description "x" gives "[invalid_grant] x", and trim drops the trailing space
        // when both texts are empty.
        String text = (Strings.isNullOrEmpty(ssoMessage)) ? Strings.nullToEmpty(ssoDescription) : ssoMessage;
        return String.format("[%s] %s", ssoError, text).trim();
    }

    /*
     * Returns true if the user has provided wrong credentials
     * and has reached max attempt limit or not
     */
    public boolean isAuthenticationFailed() {
        // True for the description invalid_credentials or too_many_login_trys, compared
        // case-sensitively. Also true for the error invalid_grant combined with the PIN
        // description constant, both compared case-insensitively.
        boolean result = (ssoDescription.compareTo("invalid_credentials") == 0
                || ssoDescription.compareTo("too_many_login_trys") == 0
                || (ssoError.equalsIgnoreCase(TOO_MANY_FAILED_PIN_ATTEMPTS_ERROR)
                && ssoDescription.equalsIgnoreCase(TOO_MANY_FAILED_PIN_ATTEMPTS_ERROR_DESCRIPTION)));
        return result;
    }

    /*
     * Retrieve a user-readable text for error message
     * Can be called when errorType is not SSO_ERROR_TYPE_NORMAL
    **/
    public String getSsoMessage(Context context) {
        String message = (Strings.isNullOrEmpty(ssoMessage)) ? Strings.nullToEmpty(ssoDescription) : ssoMessage;

        if (errorType == SSO_ERROR_TYPE_MAX_PROFILES) {
            // For the max-profiles type, the server text is replaced by the app's localised string
            // resource.
            message = context.getString(R.string.wizard_too_many_profiles);
        }

        return message;
    }
}
