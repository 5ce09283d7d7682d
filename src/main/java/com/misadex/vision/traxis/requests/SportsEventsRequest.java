/*
 * Requests sports events over a time range, relying on MySportsEventsBaseRequest for the query and
 * the parsing and adding only a channel name filter. The base constructor receives null as its
 * fourth argument. getTemplateContext sets channelNameFilter after the base context is built.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Requests a list of sports events from traxis.
 *
 */
public class SportsEventsRequest extends MySportsEventsBaseRequest {

    public SportsEventsRequest(AuthContext<Profile> authContext, DateTime startTime, DateTime endTime, int offset, boolean descending,
            Response.Listener<List<MySportsEvent>> listener, Response.ErrorListener errorListener) {
        super(authContext, startTime, endTime, null, offset, descending, listener, errorListener);
    }

    @Override protected Map<String, Object> getTemplateContext() {
        Map<String, Object> map = super.getTemplateContext();
        // The expression negates the mysport term and requires the sport term, joined with &&; it
        // replaces any channelNameFilter the base context already holds.
        map.put("channelNameFilter", "!(Name^mysport)&&Name^sport");
        return map;
    }
}
