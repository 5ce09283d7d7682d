/*
 * Creates or deletes a reminder for one event. The raw template passed in chooses the action, and
 * the factory methods pick create_event_reminder or delete_event_reminder. The event id goes into
 * the template context, and the reply body is never parsed.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;

import java.util.Map;

public class EventReminderRequest extends TraxisRequest<Boolean> {
    private final String mEventId;
    private final boolean mIsCreate;

    public EventReminderRequest(@RawRes int type, AuthContext<Profile> authContext, String eventId,
            Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(type, authContext, listener, errorListener);
        // Any template other than create_event_reminder, including delete_event_reminder, counts
        // as not-create.
        mIsCreate = type == R.raw.create_event_reminder;
        mEventId = eventId;
    }

    public static EventReminderRequest createReminder(String eventId,
            AuthContext<Profile> authContext,
            Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        return new EventReminderRequest(R.raw.create_event_reminder, authContext, eventId, listener, errorListener);
    }

    public static EventReminderRequest deleteReminder(String eventId,
            AuthContext<Profile> authContext,
            Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        return new EventReminderRequest(R.raw.delete_event_reminder, authContext, eventId, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("eventId", mEventId);
        return context;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Success carries mIsCreate rather than a server value: true after a create and false
        // after a delete, so listeners can tell which action finished.
        dumpResponse(response, null);
        return Response.success(mIsCreate, HttpHeaderParser.parseCacheHeaders(response));
    }
}
