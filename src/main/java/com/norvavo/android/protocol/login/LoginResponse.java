package com.norvavo.android.protocol.login;

import com.norvavo.android.protocol.model.Bootstrap;

import org.json.JSONObject;

/**
 * Reply of device/login: {"status", "session_key", "bootstrap"}.
 */
public class LoginResponse {

    public enum Status {
        OK,
        BAD_CREDENTIALS,
        BAD_ENVIRONMENT,
        API_EXCEPTION;

        /**
         * Unknown or missing words read as API_EXCEPTION.
         */
        public static Status fromString(String value) {
            for (Status status : values()) {
                if (status.name().equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return API_EXCEPTION;
        }
    }

    public Status status;
    public String sessionKey;
    public Bootstrap bootstrap;

    public LoginResponse(Status status, String sessionKey, Bootstrap bootstrap) {
        this.status = status;
        this.sessionKey = sessionKey;
        this.bootstrap = bootstrap;
    }

    /**
     * A login that reached no server: no session key, the default bootstrap.
     */
    public static LoginResponse getDefault() {
        return new LoginResponse(Status.API_EXCEPTION, null, Bootstrap.getDefault());
    }

    public static LoginResponse fromJson(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        return new LoginResponse(Status.fromString(json.optString("status", null)),
                json.optString("session_key", null),
                Bootstrap.fromJSONObject(json.optJSONObject("bootstrap")));
    }
}
