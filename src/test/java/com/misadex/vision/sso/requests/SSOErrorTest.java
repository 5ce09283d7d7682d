/*
 * Turns hand-built HTTP error bodies into SSOErrors through wrapVolleyError and
 * wrapRetrofitServerError and checks the outcome. The cases cover which error and description
 * pairs count as failed authentication, how the description sets errorType, and how error_message
 * or error_description forms the message. It also checks that errors without a JSON body pass
 * through unchanged and that a Retrofit failure without a response yields null.
 */
package com.misadex.vision.sso.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.brironex.tv.domain.exception.Failure;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.Response;
import stubs.sso.SsoStandIn;

/** How sign-in error bodies become SSOErrors, and which of them count as a failed PIN or password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SSOErrorTest {

    /**
     * Puts the text, encoded as UTF-8, into the body of a status-400 NetworkResponse that has no
     * headers.
     */
    private static VolleyError body(String json) {
        return new VolleyError(new NetworkResponse(400, json.getBytes(StandardCharsets.UTF_8), false, 0, null));
    }

    private static SSOError ssoError(String error, String description) {
        // The strings are inserted without escaping, so they must contain no quotes or
        // backslashes.
        return (SSOError) SSOError.wrapVolleyError(body("{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}"));
    }

    @Test
    public void wrongPinWrongPasswordAndLockoutCountAsFailedAuthentication() {
        assertTrue(ssoError("invalid_grant", SsoStandIn.WRONG_PIN).isAuthenticationFailed());
        // Case is ignored in both the error code and the description: the upper-cased pair still
        // counts as failed.
        assertTrue(ssoError("INVALID_GRANT", SsoStandIn.WRONG_PIN.toUpperCase()).isAuthenticationFailed());
        assertTrue(ssoError("invalid_grant", SsoStandIn.INVALID_CREDENTIALS).isAuthenticationFailed());
        assertTrue(ssoError("invalid_grant", SsoStandIn.LOCKED).isAuthenticationFailed());

        // The error code matters: the same wrong-PIN description under invalid_request does not
        // count as failed authentication.
        assertFalse(ssoError("invalid_request", SsoStandIn.WRONG_PIN).isAuthenticationFailed());
        // The literal text INVALID_CREDENTIALS is not taken as the SsoStandIn.INVALID_CREDENTIALS
        // description.
        assertFalse(ssoError("invalid_grant", "INVALID_CREDENTIALS").isAuthenticationFailed());
        assertFalse(ssoError("invalid_token", "invalid_token").isAuthenticationFailed());
    }

    @Test
    public void descriptionSetsTypeAndMessage() {
        // The too-many-profiles marker only needs to appear somewhere in the description, here
        // after an "Error: " prefix.
        SSOError tooMany = ssoError("invalid_request", "Error: " + SsoStandIn.TOO_MANY_PROFILES);
        assertEquals(SSOError.SSO_ERROR_TYPE_MAX_PROFILES, tooMany.errorType);
        // The message is the error code in brackets followed by the description.
        assertEquals("[invalid_request] Error: ErrorTooManyProfiles", tooMany.getMessage());

        SSOError withMessage = (SSOError) SSOError.wrapVolleyError(
                body("{\"error\":\"invalid_grant\",\"error_message\":\"PIN falsch\",\"error_description\":\"x\"}"));
        // When error_message is present it forms the message in place of error_description, and a
        // description with no known marker leaves the type NORMAL.
        assertEquals(SSOError.SSO_ERROR_TYPE_NORMAL, withMessage.errorType);
        assertEquals("[invalid_grant] PIN falsch", withMessage.getMessage());
    }

    @Test
    public void errorsWithoutAJsonBodyStayAsTheyAre() {
        VolleyError noResponse = new VolleyError("offline");
        // assertSame shows that an error with no response, or with a body that is not JSON, comes
        // back as the very same object rather than being wrapped.
        assertSame(noResponse, SSOError.wrapVolleyError(noResponse));
        VolleyError html = body("<html>bad gateway</html>");
        assertSame(html, SSOError.wrapVolleyError(html));
    }

    @Test
    public void retrofitServerErrorIsRewrappedFromItsBody() {
        Response<Object> response = Response.error(401, ResponseBody.create(MediaType.parse("application/json"),
                "{\"error\":\"invalid_token\",\"error_description\":\"expired\"}"));
        // The 401 body is read from the Retrofit Response inside Failure.ServerError and gives the
        // same bracketed message as the Volley path.
        SSOError error = (SSOError) SSOError.wrapRetrofitServerError(new Failure.ServerError(response));
        assertEquals("[invalid_token] expired", error.getMessage());

        assertNull("a failure without a response has nothing to rewrap", SSOError.wrapRetrofitServerError(new Failure.ServerError()));
    }
}
