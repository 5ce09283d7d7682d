/*
 * Builds Recording objects from recording JSON, including their channel, series data, events and
 * child recordings. fromJSON copies scalar fields and converts the type, state and view state
 * strings into the integer codes defined by the three FromString methods. It then maps each entry
 * of ChildRecordings by calling itself recursively. Children inherit profile and privacy data from
 * their parent, and feed back the hasCompletedChildRecordings flag and, for recurring recordings,
 * a fallback start date. Recurring recordings take their times from the Interval string via
 * CronUtils; every other type reads StartTime and EndTime directly.
 */
package com.misadex.vision.traxis.json;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.CronUtils;

import com.misadex.vision.sso.requests.ProfileNameCache;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a recording JSON array/object into a Recording object.
 */
public final class RecordingsMapper {

    /**
     * JSON keys read by fromJSON; most are optional and fall back to null, zero, false or an empty
     * string when absent.
     */
    public static final String JSON_KEY_REC_ID = "id";
    public static final String JSON_KEY_REC_TYPE = "Type";
    public static final String JSON_KEY_REC_NAME = "Name";
    public static final String JSON_KEY_REC_STATE = "State";
    public static final String JSON_KEY_VIEW_STATE = "ViewState";


    public static final String JSON_KEY_INTERVAL = "Interval";
    public static final String JSON_KEY_DURATION = "DurationInSeconds";
    public static final String JSON_KEY_PROFILE_ID = "ProfileId";
    public static final String JSON_KEY_IS_PERSONAL = "IsPersonal";
    public static final String JSON_KEY_START_TIME = "StartTime";
    public static final String JSON_KEY_END_TIME = "EndTime";

    public static final String JSON_KEY_EVENT_ID = "EventId";
    public static final String JSON_KEY_TITLE_ID = "TitleId";
    public static final String JSON_KEY_AVAILABILITY_START = "AvailabilityStart";
    public static final String JSON_KEY_AVAILABILITY_END = "AvailabilityEnd";

    /**
     * Guard start time in ISO 8601 format, eg. PT4M3.805S
     */
    public static final String JSON_KEY_GUARD_TIME_START = "GuardTimeStart";

    /**
     * Guard end time in ISO 8601 format, eg. PT4M3.805S
     */
    public static final String JSON_KEY_GUARD_TIME_END = "GuardTimeEnd";

    /**
     * Relation availability end date of the recording, describes until when a recording will
     * be available.
     */
    public static final String JSON_KEY_RELATION_AVAILABILITY_END = "RelationAvailabilityEnd";

    public static final String JSON_KEY_CHANNELS = "Channels";
    public static final String JSON_KEY_TITLES = "Titles";

    public static final String JSON_KEY_SERIES_COLLECTIONS = "SeriesCollection";
    public static final String JSON_KEY_PARENT_RECORDINGS = "ParentRecordings";

    public static final String JSON_KEY_CHILD_RECS = "ChildRecordings";
    public static final String JSON_KEY_CONTENTS = "Contents";
    public static final String JSON_KEY_EVENTS = "Events";

    // recording types taken from traxis
    public static final String REC_TYPE_EVENT = "Event";
    public static final String REC_TYPE_SERIES = "Series";
    public static final String REC_TYPE_TIME_BASED = "TimeBased";
    public static final String REC_TYPE_RECURRING = "RecurringTimeBased";

    // recording states taken from traxis
    public static final String REC_STATE_EVENT_GONE = "EventGone";
    public static final String REC_STATE_RECORDING = "Recording";
    public static final String REC_STATE_COMPLETE = "Complete";
    public static final String REC_STATE_SCHEDULED = "Scheduled";
    public static final String REC_STATE_NOT_YET_RECORDING = "NotYetRecording";
    public static final String REC_STATE_PARTIALLY_RECORDING = "PartiallyRecording";
    public static final String REC_STATE_FAILED = "Failed";
    public static final String REC_STATE_PARTIAL = "Partial";
    public static final String REC_STATE_DELETED = "Deleted";

    // view states from traxis
    public static final String VIEW_STATE_UNVIEWED = "NotYetViewed";
    public static final String VIEW_STATE_VIEWED = "Viewed";
    public static final String VIEW_STATE_PARTIAL = "PartiallyViewed";


    /**
     * Returns a Recording object for a specified JSON object.
     *
     * @param jsonRecording the JSON object to map.
     * @return a Recording model object.
     * @throws JSONException thrown if an JSON parsing error occurs.
     */
    public static Recording fromJSON(final JSONObject jsonRecording) throws JSONException {
        // The id is the only key required up front; getString throws when it is missing.
        String id = jsonRecording.getString(JSON_KEY_REC_ID);

        Recording recording = new Recording(id);

        String recordingType = jsonRecording.optString(JSON_KEY_REC_TYPE);
        // A missing type reads as an empty string and, like any unknown value, maps to code 0;
        // state and view state below work the same way.
        recording.type = recordingTypeFromString(recordingType);

        String name = jsonRecording.optString(JSON_KEY_REC_NAME, null);
        recording.name = name;

        String state = jsonRecording.optString(JSON_KEY_REC_STATE);
        recording.state = recordingStateFromString(state);

        String viewState = jsonRecording.optString(JSON_KEY_VIEW_STATE);
        recording.viewState = viewStateFromString(viewState);

        String interval = jsonRecording.optString(JSON_KEY_INTERVAL, null);
        recording.interval = interval;

        int duration = jsonRecording.optInt(JSON_KEY_DURATION, 0);
        recording.duration = duration;

        // A recording counts as a child when it lists parent recordings; children mapped from a
        // parent's ChildRecordings are flagged further down regardless.
        recording.isChildRecording = jsonRecording.has(JSON_KEY_PARENT_RECORDINGS);

        String profileId = jsonRecording.optString(JSON_KEY_PROFILE_ID, null);
        recording.profileId = profileId;
        // The profile name comes from the cache keyed by profile id; children later overwrite both
        // values with their parent's.
        recording.profileName = ProfileNameCache.get(profileId);

        boolean isPrivate = jsonRecording.optBoolean(JSON_KEY_IS_PERSONAL, false);
        recording.isPrivate = isPrivate;

        String eventId = jsonRecording.optString(JSON_KEY_EVENT_ID, null);
        recording.eventId = eventId;

        String titleId = jsonRecording.optString(JSON_KEY_TITLE_ID, null);
        recording.titleId = titleId;

        DateTime availabilityStart = Extractor.dateTime(jsonRecording, JSON_KEY_AVAILABILITY_START);
        recording.availabilityStart = availabilityStart;

        DateTime availabilityEnd = Extractor.dateTime(jsonRecording, JSON_KEY_AVAILABILITY_END);
        recording.availabilityEnd = availabilityEnd;


        // Guard periods are converted to whole seconds and then to milliseconds; PT4M3.805S gives
        // 243 seconds, stored as 243000, so the fraction of a second is dropped.
        int guardTimeStartMs = Extractor.period(jsonRecording, JSON_KEY_GUARD_TIME_START)
                .toStandardSeconds().getSeconds() * 1000;
        recording.guardTimeStartMs = guardTimeStartMs;

        int guardTimeEndMs = Extractor.period(jsonRecording, JSON_KEY_GUARD_TIME_END)
                .toStandardSeconds().getSeconds() * 1000;
        recording.guardTimeEndMs = guardTimeEndMs;

        // availableUntil is only set when Contents and the first content's Products both have
        // results; it is the RelationAvailabilityEnd of the first product and stays unset
        // otherwise.
        if ((Extractor.resultCount(jsonRecording, JSON_KEY_CONTENTS) > 0) && (Extractor
                .resultCount(Extractor.first(jsonRecording, JSON_KEY_CONTENTS), "Products") > 0)) {

            DateTime availableUntil = Extractor.dateTime(Extractor
                            .first(Extractor.first(jsonRecording, JSON_KEY_CONTENTS), "Products"),
                    JSON_KEY_RELATION_AVAILABILITY_END);
            recording.availableUntil = availableUntil;
        }

        // The channel comes from the first Channels entry, and only when there is one.
        if (Extractor.resultCount(jsonRecording, JSON_KEY_CHANNELS) > 0) {
            JSONObject channel = Extractor.first(jsonRecording, JSON_KEY_CHANNELS);
            recording.channel = ChannelMapper.fromJSON(channel);
        }

        // Series data is read from the recording's own SeriesCollection when present, otherwise
        // from the SeriesCollection of its first title, which also supplies the episode name. In
        // both cases the season number comes from that collection's parent.
        if (jsonRecording.has(JSON_KEY_SERIES_COLLECTIONS)) {
            // series data directly on the recording

            JSONObject seriesObject = Extractor.first(jsonRecording, JSON_KEY_SERIES_COLLECTIONS);
            recording.seriesName = seriesObject.optString("Name");
            recording.episodeNumber = seriesObject.optInt("RelationOrdinal", 0);
            recording.seasonNumber = SeriesMapper.seasonNumberFromParent(seriesObject);

        } else {
            // series data inside the recording's title
            JSONObject titles = Extractor.first(jsonRecording, JSON_KEY_TITLES);
            JSONObject seriesObject = Extractor.first(titles, JSON_KEY_SERIES_COLLECTIONS);
            recording.seriesName = seriesObject.optString("Name");
            recording.episodeNumber = seriesObject.optInt("RelationOrdinal", 0);
            recording.seasonNumber = SeriesMapper.seasonNumberFromParent(seriesObject);
            recording.episodeName = titles.optString("EpisodeName");
        }
        JSONObject contents = Extractor.first(jsonRecording, JSON_KEY_CONTENTS);
        // contentId is the id of the first Contents entry, or null when it has none.
        recording.contentId = contents.optString(JSON_KEY_REC_ID, null);

        //Map the events associated with the recording
        JSONArray eventArray = Extractor.array(jsonRecording, JSON_KEY_EVENTS);
        for (int i = 0; i < eventArray.length(); i++) {
            // Events that the media mapper returns as null are skipped, so the events list may
            // hold fewer entries than the JSON array.
            Media event = MediaMapper.fromJSONEvent(eventArray.getJSONObject(i));
            if (event != null)
                recording.events.add(event);
        }

        // Not every response contains the ChildRecordings array
        recording.numberOfChildRecordings = Extractor.resultCount(jsonRecording, JSON_KEY_CHILD_RECS);
        // The bookmark defaults to 0 when the first title has no PersonalBookmark.
        if(jsonRecording.optJSONObject(JSON_KEY_TITLES)!=null){
            //bookmark of the first title
            recording.bookmark = jsonRecording.optJSONObject(JSON_KEY_TITLES).optJSONArray("Title").optJSONObject(0).optInt("PersonalBookmark",0);
        }

        // Reset before the loop; it turns true as soon as any child reaches state 3, Complete.
        recording.hasCompletedChildRecordings = false;

        JSONArray childRecordingsArray = Extractor.array(jsonRecording, JSON_KEY_CHILD_RECS);
        for (int i = 0; i < childRecordingsArray.length(); i++) {

            JSONObject childRecording = childRecordingsArray.getJSONObject(i);
            // Each child is mapped with this same method, so its own children, events and series
            // data are handled recursively.
            Recording childRecordingObject = fromJSON(childRecording);
            childRecordingObject.isChildRecording = true;

            // 0: unknown type, 3: time based, 4: recurring time based
            if (childRecordingObject.type == 0) {
                // A child whose type is unknown becomes time based (3) only when the parent is
                // recurring (4); under any other parent it stays 0.
                if (recording.type != 4) {
                    childRecordingObject.type = 0;
                } else {
                    childRecordingObject.type = 3;
                }
            }

            // Children always take the parent's profile id, profile name and privacy flag,
            // replacing whatever their own JSON held.
            childRecordingObject.profileId = recording.profileId;
            childRecordingObject.profileName = recording.profileName;
            childRecordingObject.isPrivate = recording.isPrivate;
            recording.childRecordings.add(childRecordingObject);

            // 3: complete
            if (childRecordingObject.state == 3) {
                recording.hasCompletedChildRecordings = true;
            }

        }

        // Recurring recordings derive their times from the interval; this runs after the child
        // loop because the start-date fallback reads the children's start times.
        if (recording.type == 4) {

            // Combines today's date with the time of day from the interval in the device default
            // zone, and the end adds the duration in seconds; a 20:15 interval with duration 3600
            // gives today 20:15 to 21:15.
            LocalTime startTimeUTC = CronUtils.getTimeFromInterval(recording.interval, DateTimeZone.getDefault());
            recording.startTime = startTimeUTC.toDateTimeToday();
            recording.endTime = recording.startTime.plusSeconds(recording.duration);

            recording.startDate = Extractor.dateTime(jsonRecording, JSON_KEY_START_TIME);

            // Without an explicit StartTime, the start date is the earliest child start time, or
            // today's computed start time when there are no children.
            if (recording.startDate == null) {
                if ((recording.childRecordings != null) && (recording.childRecordings.size() > 0)) {
                    DateTime earliestTimeCRs = recording.childRecordings.get(0).startTime;
                    for (Recording childRecording : recording.childRecordings) {
                        if (childRecording.startTime.isBefore(earliestTimeCRs)) {
                            earliestTimeCRs = childRecording.startTime;
                        }
                    }
                    recording.startDate = earliestTimeCRs;
                } else {
                    recording.startDate = recording.startTime;
                }
            }

            recording.endDate = Extractor.dateTime(jsonRecording, JSON_KEY_END_TIME);

            // The weekdays come from the same interval string as the time of day.
            recording.weekdays = CronUtils.getWeekdaysFromInterval(recording.interval);
        } else {
            // Every other type, including unknown 0, reads its times straight from StartTime and
            // EndTime and leaves startDate, endDate and weekdays unset.
            recording.startTime = Extractor.dateTime(jsonRecording, JSON_KEY_START_TIME);
            recording.endTime = Extractor.dateTime(jsonRecording, JSON_KEY_END_TIME);
        }

        return recording;
    }

    /**
     * Maps a state name to codes 1 to 9 in the order of the REC_STATE constants; null, empty or
     * unknown names give 0. fromJSON relies on 3 meaning Complete.
     */
    public static int recordingStateFromString(String state) {
        if (REC_STATE_EVENT_GONE.equals(state)) {
            return 1;
        } else if (REC_STATE_RECORDING.equals(state)) {
            return 2;
        } else if (REC_STATE_COMPLETE.equals(state)) {
            return 3;
        } else if (REC_STATE_SCHEDULED.equals(state)) {
            return 4;
        } else if (REC_STATE_NOT_YET_RECORDING.equals(state)) {
            return 5;
        } else if (REC_STATE_PARTIALLY_RECORDING.equals(state)) {
            return 6;
        } else if (REC_STATE_FAILED.equals(state)) {
            return 7;
        } else if (REC_STATE_PARTIAL.equals(state)) {
            return 8;
        } else if (REC_STATE_DELETED.equals(state)) {
            return 9;
        }
        return 0;
    }

    /**
     * Viewed gives 1 and PartiallyViewed 2; NotYetViewed is not checked and shares 0 with null and
     * unknown values.
     */
    public static int viewStateFromString(String state) {
        if (VIEW_STATE_VIEWED.equals(state)) {
            return 1;
        } else if (VIEW_STATE_PARTIAL.equals(state)) {
            return 2;
        }
        return 0;
    }

    /**
     * Event, Series, TimeBased and RecurringTimeBased map to 1 to 4 and anything else to 0;
     * fromJSON depends on 3 and 4 for child types and interval handling.
     */
    public static int recordingTypeFromString(String type) {
        if (REC_TYPE_EVENT.equals(type)) {
            return 1;
        } else if (REC_TYPE_SERIES.equals(type)) {
            return 2;
        } else if (REC_TYPE_TIME_BASED.equals(type)) {
            return 3;
        } else if (REC_TYPE_RECURRING.equals(type)) {
            return 4;
        }
        return 0;
    }
}
