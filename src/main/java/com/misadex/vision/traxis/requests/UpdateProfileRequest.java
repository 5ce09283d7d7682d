/*
 * Builds profile updates, each pairing a raw template with a map of values that getTemplateContext
 * merges over the base context. The public constructor sends one name/value pair through the
 * update_profile template. The static factories pick templates for named properties, audio or
 * subtitle languages, and viewing periods, switching to a delete template when no languages are
 * given. Success is reported with a null result, and a non-empty reply counts as success only if
 * it holds a profile id.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileRequest extends VoidTraxisRequest {
    private static final String TYPE_AUDIO = "Audio";
    private static final String TYPE_SUBTITLE = "Subtitle";

    private final Map<String, Object> mParams;

    public UpdateProfileRequest(final String name,
                                final String value,
                                final AuthContext<Profile> authContext,
                                final Response.Listener<Void> listener,
                                final Response.ErrorListener errorListener) {
        super(R.raw.update_profile, authContext, listener, errorListener);
        mParams = new HashMap<>();
        // The caller's name becomes the template key itself, whereas updateNamedProperty passes
        // the name as the value of "property".
        mParams.put(name, value);
    }

    private UpdateProfileRequest(final Map<String, Object> parameters,
                                 final int template,
                                 final AuthContext<Profile> authContext,
                                 final Response.Listener<Void> listener,
                                 final Response.ErrorListener errorListener) {
        super(template, authContext, listener, errorListener);
        mParams = parameters;
    }

    public static UpdateProfileRequest updateNamedProperty(final String propertyName,
            final String propertyValue,
            final AuthContext<Profile> authContext,
            Response.Listener<Void> listener,
            final Response.ErrorListener errorListener) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("property", propertyName);
        // Guava's emptyToNull makes an empty value and null reach the template alike, as null.
        parameters.put("value", Strings.emptyToNull(propertyValue));
        return new UpdateProfileRequest(parameters, R.raw.update_named_property, authContext, listener, errorListener);
    }

    public static UpdateProfileRequest updateAudioLanguages(final String languages,
            final AuthContext<Profile> authContext,
            final Response.Listener<Void> listener,
            final Response.ErrorListener errorListener) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", TYPE_AUDIO);
        // Null and empty both choose delete_languages, which receives only the type.
        if (!Strings.isNullOrEmpty(languages)) {
            parameters.put("audioLanguages", languages);
            return new UpdateProfileRequest(parameters, R.raw.update_languages, authContext, listener, errorListener);
        }
        return new UpdateProfileRequest(parameters, R.raw.delete_languages, authContext, listener, errorListener);
    }

    public static UpdateProfileRequest updateSubtitleLanguages(final String languages,
            final AuthContext<Profile> authContext,
            final Response.Listener<Void> listener,
            final Response.ErrorListener errorListener) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("type", TYPE_SUBTITLE);
        // Only null chooses delete_languages; an empty string is still sent through
        // update_languages with subtitleLanguages set to "".
        if (languages != null) {
            parameters.put("subtitleLanguages", languages);
            return new UpdateProfileRequest(parameters, R.raw.update_languages, authContext, listener, errorListener);
        }
        return new UpdateProfileRequest(parameters, R.raw.delete_languages, authContext, listener, errorListener);
    }

    public static UpdateProfileRequest updateViewingPeriods(final String periods,
            final AuthContext<Profile> authContext,
            final Response.Listener<Void> listener,
            final Response.ErrorListener errorListener) {
        Map<String, Object> parameters = new HashMap<>();
        // periods is passed as given, null included.
        parameters.put("viewingPeriods", periods);
        return new UpdateProfileRequest(parameters, R.raw.update_viewing_periods, authContext, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> templateContext = super.getTemplateContext();
        // The parameters are added after the base values, so a parameter sharing a base key such
        // as deviceId replaces that value.
        templateContext.putAll(mParams);

        return templateContext;
    }

    @Override
    protected Response<Void> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            // fails with a parse error when the response holds no profile id
            json.getJSONObject("Profile").getString("id");

            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
