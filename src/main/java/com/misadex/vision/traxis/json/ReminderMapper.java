/*
 * Maps reminder JSON into Reminder objects, each built from its id, the AvailabilityStart time,
 * the first title's Name and the first channel; allFromJSON applies fromJSON to every entry of an
 * Events array.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Reminder;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderMapper {
    private static final String JSON_ARRAY_REMINDERS = "Events";
    private static final String JSON_KEY_REMINDER_TIME = "AvailabilityStart";
    private static final String JSON_KEY_NAME = "Name";

    /**
     * The id and the first title's Name are required; getString throws without them, so no
     * reminder is built.
     */
    public static Reminder fromJSON(final JSONObject jsonReminder) throws JSONException {

        Preconditions.checkNotNull(jsonReminder);

        String id = jsonReminder.getString(JSONKeys.KEY_ID);
        DateTime time = Extractor.dateTime(jsonReminder, JSON_KEY_REMINDER_TIME);

        JSONObject title = Extractor.first(jsonReminder, JSONKeys.KEY_TITLES);
        String mediaName = title.getString(JSON_KEY_NAME);

        JSONObject channel = Extractor.first(jsonReminder, JSONKeys.KEY_CHANNELS);
        Channel media = ChannelMapper.fromJSON(channel);

        return new Reminder(id, media, mediaName, time);
    }

    /**
     * Builds one reminder per Events entry in array order; a single malformed entry throws, and no
     * list is returned.
     */
    public static List<Reminder> allFromJSON(final JSONObject jsonReminders) throws JSONException {
        JSONArray array = Extractor.array(jsonReminders, JSON_ARRAY_REMINDERS);
        int length = array.length();

        List<Reminder> reminders = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            JSONObject jsonReminder = array.getJSONObject(i);
            reminders.add(fromJSON(jsonReminder));
        }
        return reminders;
    }

    /**
     * Key names used by fromJSON; the class only groups constants.
     */
    private static abstract class JSONKeys {

        /**
         * The channels of the reminder
         */
        public static final String KEY_CHANNELS = "Channels";

        /**
         * The main selector key. Eg {"id" : "I5409800485542"}
         */
        public static final String KEY_ID = "id";

        /**
         * The array contains the titles
         */
        public static final String KEY_TITLES = "Titles";
    }
}
