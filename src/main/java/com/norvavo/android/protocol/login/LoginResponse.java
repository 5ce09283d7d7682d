/*
 * fromJson turns the login reply into a LoginResponse and falls back to getDefault when there is
 * no JSON object at all. The status word goes through Status.fromString, the session key may come
 * out null, and the bootstrap object is handed to Bootstrap.fromJSONObject. Test cycles are then
 * appended to the list one by one.
 */
package com.norvavo.android.protocol.login;

import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.session.TestCycle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of device/login: {"status", "session_key", "bootstrap", "test_cycles"}.
 */
public class LoginResponse {

    /**
     * fromString matches constant names ignoring case, so "ok" gives OK, while null or an unknown
     * word falls through to API_EXCEPTION.
     */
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

    /**
     * The fields are public and mutable, so callers may change a parsed response.
     */
    public Status status;
    public String sessionKey;
    public Bootstrap bootstrap;
    /** The test cycles the tester may report under ("test_cycles": [{"id", "name"}]); empty when none. */
    public List<TestCycle> testCycles = new ArrayList<>();

    /**
     * testCycles is not a constructor argument: it starts empty and only fromJson fills it.
     */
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
        LoginResponse response = new LoginResponse(Status.fromString(json.optString("status", null)),
                json.optString("session_key", null),
                Bootstrap.fromJSONObject(json.optJSONObject("bootstrap")));
        JSONArray testCycles = json.optJSONArray("test_cycles");
        // The null check sits in the loop condition, so a missing or non-array test_cycles leaves
        // the list empty.
        for (int i = 0; testCycles != null && i < testCycles.length(); i++) {
            JSONObject testCycle = testCycles.optJSONObject(i);
            // Entries that are not objects are skipped. A missing id reads as 0 (optLong's
            // default), which TestCycle.isValid treats as no cycle.
            if (testCycle != null) {
                response.testCycles.add(new TestCycle(testCycle.optLong("id"), testCycle.optString("name")));
            }
        }
        return response;
    }
}
