/*
 * Fetches reminders with the get_reminders template and the given auth context, and maps the whole
 * reply into a list with ReminderMapper.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Reminder;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.ReminderMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEventRemindersRequest extends TraxisRequest<List<Reminder>> {

    public GetEventRemindersRequest(AuthContext<Profile> authContext,
            Response.Listener<List<Reminder>> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_reminders, authContext, listener, errorListener);
    }

    @Override
    protected Response<List<Reminder>> parseJSONResponse(NetworkResponse response, JSONObject jsonObject) {
        List<Reminder> reminders = new ArrayList<>();
        try {
            // The mapped result is copied into a new ArrayList, so the listener gets a modifiable
            // list whatever the mapper returns.
            reminders.addAll(ReminderMapper.allFromJSON(jsonObject));
        }
        catch (JSONException e) {
            // A JSON error yields a plain VolleyError rather than a ParseError, and no partial
            // list.
            return Response.error(new VolleyError(e));
        }
        return Response.success(reminders, HttpHeaderParser.parseCacheHeaders(response));
    }

}
