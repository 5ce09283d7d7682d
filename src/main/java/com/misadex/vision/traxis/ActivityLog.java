/*
 * Collects viewing and search-click actions per profile and posts them in batches.
 * broadcastEventViewed and searchResultClicked build actions, and add files them into the log of
 * the current profile, held in a map whose monitor guards sends, removals and request callbacks.
 * send starts one request per profile log. Each callback trims the sent actions and then either
 * resends at once or counts the log as done; the last log done rearms the timer. init must run
 * first: until then the interval and the minimum are both zero, so every action is sent as soon as
 * it is added and every view passes the filter.
 */
package com.misadex.vision.traxis;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.xml.XmlEscapers;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.requests.ActivityLogRequest;
import com.misadex.vision.traxis.requests.RequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * An activity log which tracks user activity and batches send it to the Traxis server on a regular
 * basis.
 *
 * Actions are reported using the broadcastEventViewed and searchResultClicked methods. The log
 * request will be sent immediately using those methods or using the scheduled timer depending on
 * the value of mSendIntervalMillis.
 *
 * Since the user profile may change while watching events, multiple profile logs may exist at the
 * same time.
 *
 * The initial send timer schedule is randomized between the [0,mSendIntervalMillis] range.
 * Subsequent send timer schedules are set to mSendIntervalMillis after every profile log has
 * been sent.
 */
public class ActivityLog {
    private static final String TAG = "ActivityLog";

    /**
     * Stored as a string of seconds and read through getInt, so a missing or non-numeric value
     * falls back to 1200 s (20 minutes).
     */
    private static final String PREF_SEND_INTERVAL_SECONDS = "pref_key_activity_log_send_interval_seconds";
    private static final int DEFAULT_SEND_INTERVAL_SECONDS = 1200;

    /**
     * Views shorter than this many seconds (default 600, i.e. 10 minutes) are dropped by
     * broadcastEventViewed.
     */
    private static final String PREF_MIN_BROADCAST_VIEWED_SECONDS = "pref_key_activity_log_min_broadcast_viewed_seconds";
    private static final int DEFAULT_MIN_BROADCAST_VIEWED_SECONDS = 600;

    // Private constructor, this is a static class
    private ActivityLog() {}

    public static final String EVENT = "event";
    public static final String TITLE = "title";

    /**
     * Holds the pending actions of one profile in insertion order; mSending keeps at most one
     * request per profile in flight.
     */
    private static class ProfileActivityLog {
        /**
         * Caps the size of one request; a longer list goes out in successive batches driven by
         * handleSent.
         */
        public static final int MAX_ACTIONS_TO_SEND = 1024;

        private final List<Action> mActions = new ArrayList<>();
        private final String mProfileId;
        private final String mCustomerId;
        private boolean mSending;

        public ProfileActivityLog(String profileId) {
            // The customer id is captured once, at creation, and reused for every request of this
            // log.
            mCustomerId = AuthManager.getInstance().getCustomerLongId();
            mProfileId = profileId;
        }

        public synchronized void add(Action action) {
            mActions.add(action);

            // If the send interval is 0 seconds, we send every action directly
            if (mSendIntervalMillis == 0) {
                ActivityLog.send();
            }
        }

        private synchronized List<Action> getActionsToSend() {
            // Copies the head of the list, so the request keeps a stable snapshot while new
            // actions are appended; for example, 1500 pending actions yield a batch of the first
            // 1024.
            return new ArrayList<>(mActions.subList(0, Math.min(mActions.size(), MAX_ACTIONS_TO_SEND)));
        }

        /**
         * Runs on both success and error, so a batch leaves the list whatever the outcome.
         * Example: with 1500 pending, 1024 are sent and 476 remain; because the count equals the
         * cap, they are sent at once. That next call sends 476 of 476, so the log is removed. If
         * 10 were sent while 3 more arrived, the 3 wait for the next timer run.
         */
        private synchronized void handleSent(List<Action> sentActions) {
            mSending = false;
            int sentActionsCount = sentActions.size();
            // Equal sizes mean nothing was added during the send, so the whole log can be dropped
            // from the map.
            if (sentActionsCount == mActions.size()) {
                removeLog(mProfileId);
                profileLogSent();
            } else {
                // Only the sent prefix is cleared; actions appended in the meantime sit after it.
                mActions.subList(0, sentActionsCount).clear();
                if (sentActionsCount == MAX_ACTIONS_TO_SEND || mSendIntervalMillis == 0) {
                    // There are still actions to send we do it right away without going through
                    // the send timer
                    send();
                } else {
                    profileLogSent();
                }
            }
        }

        public void send() {
            final List<Action> actions;
            synchronized (this) {
                // When a request is already in flight for this profile the call does nothing;
                // actions added meanwhile are picked up later by handleSent or by the timer.
                if (mSending) {
                    return;
                }
                mSending = true;
                actions = getActionsToSend();
            }
            // The request is built and queued outside this log's lock. Both callbacks take the map
            // lock before handleSent, which may remove this log from the map.
            ActivityLogRequest request = new ActivityLogRequest(mCustomerId, mProfileId, actions,
                                                                new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    synchronized (mLogsByProfile) {
                        handleSent(actions);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    synchronized (mLogsByProfile) {
                        handleSent(actions);
                    }
                }
            });
            // TAG is applied by Traxis only if the request carries no tag yet.
            Traxis.add(request, TAG);
        }

    }

    private abstract static class Action {
        /**
         * The timestamp is taken when the action is reported, not when it is sent.
         */
        protected final DateTime mTimestamp = new DateTime();
        protected final String mResourceId;

        protected Action(String resourceId) {
            mResourceId = resourceId;
        }
    }

    private static class BroadcastEventViewedAction extends Action {
        private final Duration mDuration;

        public BroadcastEventViewedAction(String resourceId, long durationMillis) {
            super(resourceId);
            mDuration = new Duration(durationMillis);
        }

        /**
         * Serializes to one XML element with the id attribute-escaped; the duration uses Joda's
         * ISO-8601 form, e.g. PT600S for 600000 ms.
         */
        public String toString() {
            return "<BroadcastEventViewedAction"
                   + " timestamp=\"" + RequestUtils.formatUTCDate(mTimestamp) + "\""
                   + " eventId=\"" + XmlEscapers.xmlAttributeEscaper().escape(mResourceId) + "\""
                   + " duration=\"" + mDuration + "\" />";
        }
    }

    private static class SearchResultClickedAction extends Action {
        private final String mResourceType;

        public SearchResultClickedAction(String resourceId, String resourceType) {
            super(resourceId);
            mResourceType = resourceType;
        }

        /**
         * Same element form as the viewed action; resourceType is written as given, and
         * learningContext is constant.
         */
        public String toString() {
            return "<SearchResultClickedAction"
                   + " timestamp=\"" + RequestUtils.formatUTCDate(mTimestamp) + "\""
                   + " resourceId=\"" + XmlEscapers.xmlAttributeEscaper().escape(mResourceId) + "\""
                   + " resourceType=\"" + mResourceType + "\""
                   + " learningContext=\"clientType=541\""
                   + " />";
        }
    }

    /**
     * Both stay zero until init runs.
     */
    private static int mSendIntervalMillis;
    private static int mMinBroadcastViewedMillis;

    /**
     * Maps each profile id to its pending log; its monitor also serializes send, removeLog and the
     * request callbacks.
     */
    private static final Map<String, ProfileActivityLog> mLogsByProfile = new HashMap<>();
    /**
     * A single Timer thread runs all scheduled sends.
     */
    private static final Timer mTimer = new Timer();
    /**
     * Set to the number of logs at the start of each send cycle and counted down by
     * profileLogSent.
     */
    private static int mProfileLogsToSend = 0; // This is used to know when every profile log is sent.

    private static void add(Action action) {
        // Actions go to the profile active at the time of the call, so a profile switch starts a
        // second log.
        String profileId = AuthManager.getInstance().getProfileContext().id;
        String customerId = AuthManager.getInstance().getCustomerLongId();

        ProfileActivityLog log;
        synchronized (mLogsByProfile) {
            log = mLogsByProfile.get(profileId);
            if (log == null) {
                // Without a customer id no new log is created and the action is dropped; an
                // existing log for the profile still accepts it.
                if (customerId == null) {
                    android.util.Log.e(TAG, "Missing customer id");
                    return;
                }
                log = new ProfileActivityLog(profileId);
                mLogsByProfile.put(profileId, log);
            }
            log.add(action);
        }
    }

    public static void broadcastEventViewed(Media media, long durationMillis) {
        // With the default 600 s, a view of 599999 ms is ignored and one of 600000 ms is logged.
        if (durationMillis >= mMinBroadcastViewedMillis) {
            add(new BroadcastEventViewedAction(media.id, durationMillis));
        }
    }

    public static void searchResultClicked(Media media, String resourceType) {
        add(new SearchResultClickedAction(media.id, resourceType));
    }

    /**
     * Starts one request per profile log; a log that is already sending ignores the call.
     */
    private static void send() {
        synchronized (mLogsByProfile) {
            mProfileLogsToSend = mLogsByProfile.size();
            android.util.Log.d(TAG, "sending " + mProfileLogsToSend + " profile log(s)");
            if (mProfileLogsToSend == 0) {
                // Nothing to send, only reschedule the send timer
                scheduleSend(mSendIntervalMillis);
            } else {
                for (ProfileActivityLog profileLog : mLogsByProfile.values()) {
                    profileLog.send();
                }
            }
        }
    }

    private static void removeLog(String profileId) {
        synchronized (mLogsByProfile) {
            mLogsByProfile.remove(profileId);
        }
    }

    private static void scheduleSend(long sendDelay) {
        android.util.Log.d(TAG, "scheduling send in " + sendDelay / 1000 + " seconds");
        mTimer.schedule(new TimerTask() {
            public void run() {
                send();
            }
        }, sendDelay);
    }

    private static synchronized void profileLogSent() {
        // Each finished profile log counts down, and the last one rearms the timer when the
        // interval is positive.
        --mProfileLogsToSend;
        if (mProfileLogsToSend == 0 && mSendIntervalMillis > 0) {
            scheduleSend(mSendIntervalMillis);
        }
    }

    private static int getInt(SharedPreferences prefs, String key, int defValue) {
        try {
            // A missing key returns null, which Integer.parseInt rejects with
            // NumberFormatException, so that case also yields the default.
            String value = prefs.getString(key, null);
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Ignored
        }
        return defValue;
    }

    public static void init(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        mMinBroadcastViewedMillis = 1000 * getInt(prefs, PREF_MIN_BROADCAST_VIEWED_SECONDS, DEFAULT_MIN_BROADCAST_VIEWED_SECONDS);

        // Converts seconds to milliseconds; a preference of 0 schedules no timer, so actions are
        // sent as they are added.
        mSendIntervalMillis = 1000 * getInt(prefs, PREF_SEND_INTERVAL_SECONDS, DEFAULT_SEND_INTERVAL_SECONDS);
        if (mSendIntervalMillis > 0) {
            Random prng = new Random();
            // The first delay is random in [0, interval): with the default of 1200000 ms, the
            // first send happens within 20 minutes.
            scheduleSend(prng.nextInt(mSendIntervalMillis));
        }
    }
}
