/*
 * Static helpers that turn Recording and Media objects into display strings for the recordings
 * screens. They build titles from season and episode numbers, episode and programme names, start
 * and end times, repeat patterns and child-recording counts, and they also build sort keys. Most
 * methods read only their arguments; the Context is used only for string and plural resources, and
 * some formatters ignore it. The two profile wrappers also compare the recording's owner with the
 * active profile held by AuthManager. formatRecordingForSorting reuses the series and time-based
 * title formatters, so changing those also changes sort order.
 */
package com.misadex.vision.ui.recordings;

import android.content.Context;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

import java.text.DateFormatSymbols;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;

public final class RecordingsTextUtils {

    /**
     * Throwing keeps the class from being instantiated, even through reflection.
     */
    private RecordingsTextUtils() {
        throw new AssertionError();
    }

    /**
     * Builds episodeTitle first and then picks a format from the season and episode numbers, where
     * 0 means absent. For example, a non-child recording with season 2, episode 5, episodeName
     * "Pilot" and name "Show" yields "S2 E5, Pilot - Show". A child recording with no episode
     * name, season 0 and episode 3 yields just "E3". The Context argument is not used.
     */
    public static String formatEventRecording(Recording recording, Context context) {
        // Determine available informations
        final boolean hasSeasonAndEpisode = (recording.seasonNumber != 0 && recording.episodeNumber != 0);
        // A season without an episode number matches neither flag, so such a recording skips the
        // numbered formats and goes to the fallbacks.
        final boolean hasEpisodeOnly = (recording.seasonNumber == 0 && recording.episodeNumber != 0);
        final boolean hasEpisodeName;

        // Drop series info for child recordings
        String episodeTitle;
        // A child recording that has an episode name keeps only that name; the programme name is
        // not appended.
        if (recording.isChildRecording && !isNullOrEmpty(recording.episodeName)) {
            episodeTitle = recording.episodeName;
            hasEpisodeName = true;
        } else {
            hasEpisodeName = !isNullOrEmpty(recording.episodeName);
            episodeTitle = hasEpisodeName
                    ? recording.episodeName
                    : "";

            // The programme name is appended after " - " when an episode name exists, or used
            // alone otherwise: "Pilot" and "Show" give "Pilot - Show", while an empty episode name
            // gives "Show".
            if (!isNullOrEmpty(recording.name)) {
                String name = episodeTitle;

                if (!isNullOrEmpty(name)) {
                    name += " - ";
                }
                name += recording.name;

                episodeTitle = name;
            }
        }

        // Format event recording
        if (recording.isChildRecording && !hasEpisodeName) {
            // A child without an episode name shows only the numbers, dropping any programme name
            // placed in episodeTitle; with no usable numbers it falls through to the fallbacks.
            if (hasEpisodeOnly) {
                return String.format("E%d", recording.episodeNumber);
            } else if (hasSeasonAndEpisode) {
                return String.format("S%d E%d", recording.seasonNumber, recording.episodeNumber);
            }
        } else {
            if (hasEpisodeOnly) {
                return String.format("E%d, %s", recording.episodeNumber, episodeTitle);
            } else if (hasSeasonAndEpisode) {
                return String.format("S%d E%d, %s", recording.seasonNumber, recording.episodeNumber, episodeTitle);
            }
        }

        // If none of the above worked, reuse information we might have
        if (!isNullOrEmpty(episodeTitle)) {
            return episodeTitle;
        } else if (recording.seriesName != null && recording.seriesName.length() > 0) {
            return recording.seriesName;
        } else {
            // Last option: Return start and end time
            return formatStartAndEndTime(recording.startTime, recording.endTime);
        }
    }

    /**
     * A null series name becomes "" so callers always get a non-null string.
     */
    public static String formatSeriesRecording(Recording recording, Context context) {
        return nullToEmpty(recording.seriesName);
    }

    public static String formatTimeBasedRecording(Recording recording, Context context) {
        // The string resource is used as a Joda-Time pattern, not as a format string, so it must
        // hold a valid date pattern.
        return recording.startTime.toString(context.getString(R.string.recording_time_based_title));
    }

    /**
     * The resource receives the start and end dates, both as dd.MM.yy, as its two format
     * arguments.
     */
    public static String formatRecurringTimeBasedRecording(Recording recording, Context context) {
        return context.getString(R.string.recording_title_recurring,
                recording.startDate.toString("dd.MM.yy"),
                recording.endDate.toString("dd.MM.yy"));
    }

    /**
     * Checks run in order and the first match wins; every branch passes the start and end times as
     * HH:mm.
     */
    public static String formatRecurringTimeBasedRecordingMeta(Recording recording, Context context) {
        final String start = recording.startTime.toString("HH:mm");
        final String end = recording.endTime.toString("HH:mm");

        if (recording.repeatsDaily() && recording.repeatsOnAllDays()) {
            return context.getString(R.string.recording_title_on_all_days, start, end);
        } else if (recording.repeatsDaily() && recording.repeatsOnWeekends()) {
            return context.getString(R.string.recording_title_on_weekends, start, end);
        } else if (recording.repeatsDaily() && recording.repeatsOnWeekdays()) {
            return context.getString(R.string.recording_title_on_weekdays, start, end);
        } else if (recording.repeatsWeekly()) {
            // getWeekdays() is indexed by Calendar constants, with Sunday at 1 and index 0 empty.
            // Adding 1 maps a stored 0 to Sunday and 1 to Monday. Only the first entry of
            // recording.weekdays is shown, and an empty array throws.
            final String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
            final String weekday = weekdays[recording.weekdays[0] + 1];
            return context.getString(R.string.recording_title_weekly, weekday, start, end);
        } else {
            return context.getString(R.string.recording_title_malformed, start, end);
        }
    }

    /**
     * numberOfChildRecordings both selects the plural form and fills the format argument; planned
     * picks the planned or recorded wording.
     */
    public static String formatNumberOfRecordings(Recording recording, boolean planned, Context context) {
        return context.getResources().getQuantityString(planned ? R.plurals.recording_planned : R.plurals.recording_recorded,
                recording.numberOfChildRecordings, recording.numberOfChildRecordings);
    }

    public static String formatNumberOfEpisodes(Recording recording, boolean planned, Context context) {
        return context.getResources().getQuantityString(planned ? R.plurals.recording_episodes_planned : R.plurals.recording_episodes_recorded,
                recording.numberOfChildRecordings, recording.numberOfChildRecordings);
    }

    /**
     * Shows times only, in 24-hour form, for example "20:15 - 21:00", with no date.
     */
    public static String formatStartAndEndTime(DateTime start, DateTime end) {
        return String.format("%s - %s",
                start.toString("HH:mm"),
                end.toString("HH:mm"));
    }

    /**
     * EEE gives the abbreviated weekday in the default locale; the time part uses both arguments,
     * the date part only start.
     */
    public static String formatDateWithTime(DateTime start, DateTime end) {
        return String.format("%s, %s - %s",
                start.toString("EEE, dd.MM.yy"),
                start.toString("HH:mm"),
                end.toString("HH:mm"));
    }

    /**
     * Minutes are truncated: 90 seconds gives "1 Min., " before the date, and 45 seconds gives 0,
     * so only the date remains.
     */
    public static String formatDateWithDuration(DateTime date, Duration duration) {
        String minutesText = "";
        long minutes = duration.getStandardMinutes();
        if (minutes > 0) {
            minutesText = minutes + " Min., ";
        }
        return minutesText + date.toString("dd.MM.yy");
    }

    public static String formatEvent(Media media) {
        if (media.isEpisode()) {
            return media.getEpisodeMeta();
        }

        return media.name;
    }

    /**
     * Applies only to non-child recordings. Another profile's recording with a known profile name
     * gets that name added; the active profile's private recording gets the private wrapper;
     * anything else is returned unchanged. It needs a profile context from AuthManager.
     */
    public static String wrapProfileName(String text, Recording recording, Context context) {
        final boolean belongsToActiveProfile = recording.belongsTo(
                AuthManager.getInstance().getProfileContext().id);
        final boolean isPrivate = recording.isPrivate;

        final boolean hasProfileName = !isNullOrEmpty(recording.profileName);

        if (!recording.isChildRecording) {
            if (!belongsToActiveProfile && hasProfileName) {
                return context.getString(R.string.recording_wrap_profile_name, text, recording.profileName);
            } else if (belongsToActiveProfile && isPrivate) {
                return context.getString(R.string.recording_wrap_private, text);
            }
        }

        return text;
    }

    /**
     * Uses the same decision as wrapProfileName, with the no-delimiter string resources.
     */
    public static String wrapProfileNameNoDelimiter(String text, Recording recording, Context context) {
        final boolean belongsToActiveProfile = recording.belongsTo(
                AuthManager.getInstance().getProfileContext().id);
        final boolean isPrivate = recording.isPrivate;

        final boolean hasProfileName = !isNullOrEmpty(recording.profileName);

        if (!recording.isChildRecording) {
            if (!belongsToActiveProfile && hasProfileName) {
                return context.getString(R.string.recording_wrap_profile_name_no_delimiter, text, recording.profileName);
            } else if (belongsToActiveProfile && isPrivate) {
                return context.getString(R.string.recording_wrap_private_no_delimiter, text);
            }
        }

        return text;
    }

    /**
     * Type codes 1 to 4 select the key; type 1 returns the raw field, which can be null when it is
     * unset.
     */
    public static String formatRecordingForSorting(Recording recording, Context context) {
        switch (recording.type) {
            case 1:
                return recording.isChildRecording ? recording.episodeName : recording.name;
            case 2: {
                return formatSeriesRecording(recording, context);
            }
            case 3:
                return formatTimeBasedRecording(recording, context);
            case 4:
                return formatRecurringTimeBasedRecording(recording, context);
            default: {
                return recording.name;
            }
        }
    }

    /**
     * Episodes sort by episode name, or by the programme name when the episode name is empty.
     */
    public static String formatEventForSorting(Media media) {
        if (media.isEpisode()) {
            return isNullOrEmpty(media.episodeName) ? media.name : media.episodeName;
        }
        return media.name;
    }
}
