/*
 * Sends a Traxis request built from the get_linked_profiles raw template, with the link type added
 * to the template context. It turns the JSON reply into a list of profile ids for the listener.
 * The error listener receives a ParseError when reading the reply throws a JSONException.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves the ids of the customer's profiles that are linked under the given link type, e.g.
 * "HGW" for the profiles a home gateway starts with. The reply lists them as
 * {"Profiles": {"Profile": [{"id": ...}, ...]}}.
 */
public class LinkedProfileRequest extends TraxisRequest<List<String>> {

    private final String mLinkType;

    public LinkedProfileRequest(String linkType,
                                AuthContext<Profile> authContext,
                                Response.Listener<List<String>> listener,
                                Response.ErrorListener errorListener) {
        super(R.raw.get_linked_profiles, authContext, listener, errorListener);
        mLinkType = linkType;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> templateContext = super.getTemplateContext();
        // Put after the base entries, so it would replace a base entry with the same key.
        templateContext.put("linkType", mLinkType);
        return templateContext;
    }

    @Override
    protected Response<List<String>> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            JSONArray profiles = Extractor.array(data, "Profiles");
            List<String> ids = new ArrayList<>(profiles.length());
            for (int i = 0; i < profiles.length(); i++) {
                // getJSONObject and getString throw when an entry is not an object or has no id,
                // so one bad entry fails the whole reply instead of being skipped.
                ids.add(profiles.getJSONObject(i).getString("id"));
            }
            // Cache metadata comes from the HTTP headers of the reply.
            return Response.success(ids, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
