package com.misadex.vision.traxis.requests;

import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.List;
import java.util.Map;

/**
 * Void Traxis request over the reminders of several events; the raw template passed in decides the
 * action.
 */
public class MultipleEventReminderRequest extends VoidTraxisRequest {

    private final List<String> mEventIds;

    public MultipleEventReminderRequest(@RawRes int rawResourceId, AuthContext<Profile> authContext, List<String> eventIds, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(rawResourceId, authContext, listener, errorListener);
        mEventIds = eventIds;
    }

    /**
     * Creates a {@link MultipleEventReminderRequest} used to delete multiple event reminders
     *
     * @param eventIds The ids of the events whose reminders are deleted
     * @param listener The listener to call upon result
     */
    public static MultipleEventReminderRequest delete(List<String> eventIds, AuthContext<Profile> authContext, Response.Listener<Void> listener) {
        // Only a success listener is taken here; the error listener handed on is null.
        return new MultipleEventReminderRequest(R.raw.delete_multiple_event_reminders, authContext, eventIds, listener, null);
    }


    /**
     * "eventIds" is left out when the list is null or empty, so the template then gets no such key
     * at all.
     */
    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> params = super.getTemplateContext();
        if (mEventIds != null && !mEventIds.isEmpty()) {
            params.put("eventIds", mEventIds);
        }
        return params;
    }
}
