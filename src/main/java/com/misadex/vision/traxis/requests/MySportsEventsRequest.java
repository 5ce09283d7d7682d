/*
 * A concrete MySports events request that adds a fixed channel name filter on top of the base
 * template context. One constructor filters by team and leaves the custom filter null. The other
 * takes a custom filter and passes a null team, so teamCode is never set for it.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class MySportsEventsRequest extends MySportsEventsBaseRequest {

    public MySportsEventsRequest(AuthContext<Profile> profileContext,
                                 DateTime startDateTime,
                                 DateTime endDateTime,
                                 MySportsTeam team,
                                 int numberOfItemsPerChannel,
                                 boolean onlyLiveEvents,
                                 Response.Listener<List<MySportsEvent>> listener,
                                 Response.ErrorListener errorListener) {
        // Uses the base constructor that sets the custom filter to null.
        super(profileContext, startDateTime, endDateTime, team, numberOfItemsPerChannel,
                onlyLiveEvents, listener, errorListener);
    }

    public MySportsEventsRequest(AuthContext<Profile> profileContext,
                                 DateTime startDateTime,
                                 DateTime endDateTime,
                                 int numberOfItemsPerChannel,
                                 boolean onlyLiveEvents,
                                 String customFilter,
                                 Response.Listener<List<MySportsEvent>> listener,
                                 Response.ErrorListener errorListener) {
        // The team is null here, so the base context skips teamCode, and customFilter only affects
        // event mapping.
        super(profileContext, startDateTime, endDateTime, null, numberOfItemsPerChannel,
                onlyLiveEvents, customFilter, listener, errorListener);
    }


    @Override
    protected Map<String, Object> getTemplateContext() {
        final Map<String, Object> context = super.getTemplateContext();
        // Added after super, so the request carries every base key plus this constant filter
        // value.
        context.put("channelNameFilter", "Name^mysport");
        return context;
    }
}
