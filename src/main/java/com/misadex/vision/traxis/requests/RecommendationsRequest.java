/*
 * Builds recommendation, search, top-list and learn-action requests and turns their JSON results
 * into lists of Media. Each static factory creates an instance with a raw template resource, then
 * calls private setters that store named values in mContext. getTemplateContext later copies those
 * values over the base context so they fill that template. The constructor sets low priority and
 * turns marketing bias and previous recommendations off, and factories override these where they
 * need to. Parsing branches on whether each result holds an Event, Content or Recording; search
 * results use the query, sources and fields saved by search() to pick a matching recorded episode.
 */
package com.misadex.vision.traxis.requests;

import android.net.Uri;
import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Credits;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.json.ChannelMapper;
import com.misadex.vision.traxis.json.CreditsMapper;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MediaMapper;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsRequest extends TraxisRequest<List<Media>> {

    private static final String ADULT_FILTER_ADULT_ONLY = "Adultonly";
    private static final String ADULT_FILTER_NO_ADULT = "Noadult";
    private static final String ADULT_FILTER_ANY = "Any";
    private static final String GENRE_KIDS = "5";
    private static final String GENRE_SERIES = "e";
    /**
     * Top-list ids sent as topListId; the yesterday list pairs with a one-day window and the
     * last-week list with a seven-day window.
     */
    private static final String TOPLIST_MOST_WATCHED_YESTERDAY = "PPL_MV_LIN";
    private static final String TOPLIST_MOST_WATCHED_LAST_WEEK = "PPL_MV_LIN_6";

    private static final String METHOD_PREFERENCE = "getPreferenceRecommendation";
    private static final String METHOD_RELATED = "getRelatedContentRecommendation";
    private static final String METHOD_SEARCH = "search";
    private static final String METHOD_LEARN_ACTION = "learnAction";
    private static final String METHOD_TOPLIST = "getTopListAsContent";

    /**
     * Values sent as clientType; each factory picks exactly one, and the learn types pair with the
     * ACTION_ ids below.
     */
    private static final int CLIENT_PREFERENCES = 101;
    private static final int CLIENT_RELATED = 111;
    private static final int CLIENT_MY_CHANNEL_NOW = 201;
    private static final int CLIENT_MY_CHANNEL_FUTURE = 211;
    private static final int CLIENT_SEARCH = 701;

    private static final int CLIENT_MOST_WATCHED_YESTERDAY = 171;
    private static final int CLIENT_MOST_WATCHED_LAST_WEEK = 181;
    private static final int CLIENT_ALIKE_MOVIES = 321;
    private static final int CLIENT_MOVIE_RECOMMENDATIONS = 301;
    private static final int CLIENT_KIDS_RECOMMENDATIONS = 401;
    private static final int CLIENT_LEARN_WATCHED = 501;
    private static final int CLIENT_LEARN_SEARCHED = 541;

    /**
     * Sent as actionId by learnWatched and learnSearched respectively.
     */
    private static final int ACTION_LEARN_WATCHED = 3;
    private static final int ACTION_LEARN_SEARCHED = 12;

    public static final String SOURCE_TV = "1";
    public static final String SOURCE_VOD = "2";
    public static final String SOURCE_PVR = "3";
    /**
     * Default sources for the short search overload; order matters because setSourceIds also sends
     * the first entry alone as contentSourceId.
     */
    public static final String[] SEARCH_SOURCES = new String[]{SOURCE_TV, SOURCE_VOD, SOURCE_PVR};

    public static final String AVAILABILITY_NOW = "availabilityNow";

    public static final String SEARCH_DESCRIPTION = "description";
    public static final String SEARCH_TITLE = "title";
    public static final String SEARCH_DIRECTOR = "director";
    public static final String SEARCH_SERIES = "seriestitle";
    public static final String SEARCH_ACTOR = "actor";
    /**
     * Default search fields; SEARCH_DESCRIPTION is not among them, so episode matching ignores
     * synopses unless a caller passes it explicitly.
     */
    public static final String[] SEARCH_FIELDS = new String[]{SEARCH_TITLE, SEARCH_SERIES, SEARCH_ACTOR, SEARCH_DIRECTOR};

    /**
     * Offsets from the clock time: the now window runs from 7 days back to 5 minutes ahead, the
     * future window from 1 to 7 days ahead.
     */
    private static final Duration MY_CHANNEL_NOW_START = Duration.standardDays(7);
    private static final Duration MY_CHANNEL_NOW_END = Duration.standardMinutes(5);
    private static final Duration MY_CHANNEL_FUTURE_START = Duration.standardDays(1);
    private static final Duration MY_CHANNEL_FUTURE_END = Duration.standardDays(7);
    private static final Duration SEARCH_NOW_START = Duration.standardMinutes(15);
    private static final Duration SEARCH_NOW_END = Duration.standardMinutes(15);

    /**
     * Every setter writes here, and a later put on the same key replaces the earlier value, so
     * factories may override constructor defaults.
     */
    private final Map<String, Object> mContext = new HashMap<>();
    /**
     * These three are set only by search(); parsing reads them only when the method is search, so
     * other requests leave them null safely unread.
     */
    private List<String> mFields;
    private String mQuery;
    private List<String> mSources;

    private RecommendationsRequest(int resource,
                                   AuthContext<Profile> authContext,
                                   Response.Listener<List<Media>> listener) {
        // Passes a null error listener to the full constructor.
        this(resource, authContext, listener, null);
    }

    private RecommendationsRequest(int resource,
                                   AuthContext<Profile> authContext,
                                   Response.Listener<List<Media>> listener,
                                   Response.ErrorListener errorListener) {
        super(resource, authContext, listener, errorListener);
        // Defaults shared by every factory; factories that care set these again explicitly.
        setPriority(Request.Priority.LOW);
        setApplyMarketingBias(false);
        setAllowPreviousRecommendations(false);
    }

    public static RecommendationsRequest mostWatchedYesterday(AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener, errorListener);
        // Takes yesterday at 23:59:59.000; for example, a clock time of Wednesday 10:00 gives
        // Tuesday 23:59:59.
        DateTime yesterday = TraxisClock.getInstance().getDateTime().minusDays(1).withTime(23, 59, 59, 0);

        request.setMethod(METHOD_TOPLIST);
        request.setClientType(CLIENT_MOST_WATCHED_YESTERDAY);
        request.setSourceIds(SOURCE_TV);
        request.setTopList(TOPLIST_MOST_WATCHED_YESTERDAY);
        request.setAllowPreviousRecommendations(false);
        request.setApplyMarketingBias(false);
        // Spans the one day ending at yesterday's last second, e.g. Monday 23:59:59 to Tuesday
        // 23:59:59, before setTimeWindow clamps the start.
        request.setTimeWindow(yesterday.minusDays(1), yesterday);

        // We just want the first result
        request.setMaxResults(1);

        return request;
    }

    public static RecommendationsRequest mostWatchedLastWeek(AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener, errorListener);
        DateTime yesterday = TraxisClock.getInstance().getDateTime().minusDays(1).withTime(23, 59, 59, 0);

        request.setMethod(METHOD_TOPLIST);
        request.setClientType(CLIENT_MOST_WATCHED_LAST_WEEK);
        request.setSourceIds(SOURCE_TV);
        request.setTopList(TOPLIST_MOST_WATCHED_LAST_WEEK);
        request.setAllowPreviousRecommendations(false);
        request.setApplyMarketingBias(false);
        // Spans seven days ending at yesterday's last second, so today is never included.
        request.setTimeWindow(yesterday.minusDays(7), yesterday);

        // We just want the first result
        request.setMaxResults(1);

        return request;
    }

    /**
     * Same as the overload below but without an error listener.
     */
    public static RecommendationsRequest preferenceRecommendations(int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener);

        request.setMethod(METHOD_PREFERENCE);
        request.setClientType(CLIENT_PREFERENCES);
        request.setSourceIds(SOURCE_TV, SOURCE_VOD);
        request.setApplyMarketingBias(true);
        request.setAllowPreviousRecommendations(false);
        request.setLimit(max);

        return request;
    }

    public static RecommendationsRequest preferenceRecommendations(int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener, errorListener);

        request.setMethod(METHOD_PREFERENCE);
        request.setClientType(CLIENT_PREFERENCES);
        request.setSourceIds(SOURCE_TV, SOURCE_VOD);
        request.setApplyMarketingBias(true);
        request.setAllowPreviousRecommendations(false);
        request.setLimit(max);

        return request;
    }

    /**
     * Preference recommendations restricted to the VOD source.
     */
    public static RecommendationsRequest movieRecommendations(int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener, errorListener);

        request.setMethod(METHOD_PREFERENCE);
        request.setClientType(CLIENT_MOVIE_RECOMMENDATIONS);
        request.setSourceIds(SOURCE_VOD);
        request.setApplyMarketingBias(true);
        request.setAllowPreviousRecommendations(false);
        request.setLimit(max);

        return request;
    }

    /**
     * setContent adds the title id and, when present, the instance id of the given media as the
     * item to relate to.
     */
    public static RecommendationsRequest relatedRecommendations(Media media, int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener, errorListener);

        request.setMethod(METHOD_RELATED);
        request.setClientType(CLIENT_RELATED);
        request.setSourceIds(SOURCE_TV, SOURCE_VOD);
        request.setApplyMarketingBias(true);
        request.setAllowPreviousRecommendations(false);
        request.setLimit(max);
        request.setContent(media);

        return request;
    }

    /**
     * Clock time is read before the request is built; the window runs from seven days ago to five
     * minutes from now.
     */
    public static RecommendationsRequest myChannelNowRecommendations(int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        DateTime now = TraxisClock.getInstance().getDateTime();
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener, errorListener);

        request.setMethod(METHOD_PREFERENCE);
        request.setClientType(CLIENT_MY_CHANNEL_NOW);
        request.setSourceIds(SOURCE_TV, SOURCE_VOD, SOURCE_PVR);
        request.setApplyMarketingBias(false);
        request.setAllowPreviousRecommendations(false);
        request.setLimit(max);
        // setTimeWindow may move the start later, to the recording opt-in point.
        request.setTimeWindow(now.minus(MY_CHANNEL_NOW_START), now.plus(MY_CHANNEL_NOW_END));

        return request;
    }

    public static RecommendationsRequest myChannelFutureRecommendations(int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener) {
        // Delegates with a null error listener.
        return myChannelFutureRecommendations(max, authContext, listener, null);
    }

    public static RecommendationsRequest myChannelFutureRecommendations(int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        DateTime now = TraxisClock.getInstance().getDateTime();
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_recommendations, authContext, listener, errorListener);

        request.setMethod(METHOD_PREFERENCE);
        request.setClientType(CLIENT_MY_CHANNEL_FUTURE);
        request.setSourceIds(SOURCE_TV);
        request.setApplyMarketingBias(false);
        request.setAllowPreviousRecommendations(false);
        request.setLimit(max);
        // Both bounds lie in the future: one day ahead to seven days ahead.
        request.setTimeWindow(now.plus(MY_CHANNEL_FUTURE_START), now.plus(MY_CHANNEL_FUTURE_END));

        return request;
    }

    public static RecommendationsRequest search(String query, int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener) {
        // Uses all three sources and the title, series, actor and director fields.
        return search(query, max, authContext, SEARCH_SOURCES, SEARCH_FIELDS, listener);
    }

    public static RecommendationsRequest search(String query, int max, AuthContext<Profile> authContext, String[] sources, String[] fields, Response.Listener<List<Media>> listener) {
        // Uses the search_query template and has no error listener; allowPreviousRecommendations
        // keeps the constructor's false.
        RecommendationsRequest request = new RecommendationsRequest(R.raw.search_query, authContext, listener);

        request.setMethod(METHOD_SEARCH);
        request.setClientType(CLIENT_SEARCH);
        request.setApplyMarketingBias(true);

        request.setSourceIds(sources);
        request.setSearchFields(fields);
        request.setFilterTrailers(true);
        request.setMaxResults(max);
        // query must not be null because replace runs before setQuery's null check; "star wars"
        // becomes "star AND wars", then setQuery encodes it.
        request.setQuery(query.replace(" ", " AND "));
        // Adult content is always excluded from search results.
        request.setFilterAdult(ADULT_FILTER_NO_ADULT);

        request.setSortMode();

        // Kept for matching recorded episodes while parsing the results
        request.mQuery = query.toLowerCase();
        // Copies of the caller's arrays, so later changes to those arrays do not affect episode
        // matching.
        request.mSources = new ArrayList<>(Arrays.asList(sources));
        request.mFields = new ArrayList<>(Arrays.asList(fields));

        return request;
    }

    public static RecommendationsRequest similarToEventTitle(String id, int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener) {
        return similarToEventTitle(id, max, authContext, listener, null);
    }

    /**
     * The id is sent unchanged, without the bracketed source prefix that setContent builds.
     */
    public static RecommendationsRequest similarToEventTitle(String id, int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener, Response.ErrorListener errorListener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_title_recommendations, authContext, listener, errorListener);

        request.setRawTitleId(id);
        request.setMethod(METHOD_RELATED);
        request.setClientType(CLIENT_ALIKE_MOVIES);
        request.setSourceIds(SOURCE_TV);
        request.setApplyMarketingBias(true);
        request.setAllowPreviousRecommendations(true);
        request.setLimit(max);

        return request;
    }

    public static RecommendationsRequest similarToVODTitle(String id, int max, AuthContext<Profile> authContext, Response.Listener<List<Media>> listener) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.get_title_recommendations, authContext, listener);

        request.setRawTitleId(id);
        request.setMethod(METHOD_RELATED);
        request.setClientType(CLIENT_ALIKE_MOVIES);
        request.setSourceIds(SOURCE_VOD);
        request.setApplyMarketingBias(true);
        request.setFilterTrailers(true);
        request.setAllowPreviousRecommendations(true);
        request.setLimit(max);

        return request;
    }

    public static RecommendationsRequest learnWatched(Media media, AuthContext<Profile> authContext) {
        // A learn action has no listener; it only reports the action.
        RecommendationsRequest request = new RecommendationsRequest(R.raw.create_learn_action, authContext, null);

        request.setMethod(METHOD_LEARN_ACTION);
        request.setClientType(CLIENT_LEARN_WATCHED);
        request.setActionId(ACTION_LEARN_WATCHED);
        request.setSourceIds(SOURCE_TV);
        request.setContent(media);
        // Epoch seconds: a clock reading of 1500 ms yields 1, and zero or negative values are
        // dropped by setActionTime.
        request.setActionTime(TraxisClock.getInstance().getMillis() / 1000);

        return request;
    }

    public static RecommendationsRequest learnSearched(Media media, AuthContext<Profile> authContext) {
        RecommendationsRequest request = new RecommendationsRequest(R.raw.create_learn_action, authContext, null);

        request.setMethod(METHOD_LEARN_ACTION);
        request.setClientType(CLIENT_LEARN_SEARCHED);
        request.setActionId(ACTION_LEARN_SEARCHED);
        request.setContent(media);
        // media must be non-null here because its type is read directly; type 1 maps to the TV
        // source, any other type to VOD.
        request.setSourceIds(media.type == 1 ? SOURCE_TV : SOURCE_VOD);
        request.setActionTime(TraxisClock.getInstance().getMillis() / 1000);

        return request;
    }

    /**
     * A null or empty argument leaves any earlier searchFields value in place.
     */
    public void setSearchFields(String... fields) {
        if (fields != null && fields.length > 0) {
            mContext.put("searchFields", fields);
        }
    }

    private void setMethod(String method) {
        mContext.put("method", method);
    }

    private void setClientType(int clientType) {
        mContext.put("clientType", clientType);
    }

    private void setActionId(int actionId) {
        mContext.put("actionId", actionId);
    }

    /**
     * The first id is also sent alone as contentSourceId; an empty or null call removes only the
     * list key.
     */
    private void setSourceIds(String... sourceIds) {
        if (sourceIds != null && sourceIds.length > 0) {
            mContext.put("contentSourceIds", sourceIds);
            mContext.put("contentSourceId", sourceIds[0]);
        } else {
            mContext.remove("contentSourceIds");
        }
    }

    private void setTopList(String topListId) {
        mContext.put("topListId", topListId);
    }

    /**
     * Booleans are stored as the strings "true" or "false", not as Boolean objects.
     */
    private void setAllowPreviousRecommendations(boolean allowPreviousRecommendations) {
        mContext.put("allowPreviousRecommendations", String.valueOf(allowPreviousRecommendations));
    }

    private void setApplyMarketingBias(boolean applyMarketingBias) {
        mContext.put("applyMarketingBias", String.valueOf(applyMarketingBias));
    }

    /**
     * Only positive times are stored, so the key is absent otherwise.
     */
    private void setActionTime(long actionTime) {
        if (actionTime > 0) {
            mContext.put("actionTime", actionTime);
        }
    }

    private void setLimit(int limit) {
        mContext.put("numRecommendations", limit);
    }

    private void setMaxResults(int maxResults) {
        mContext.put("maxResults", maxResults);
    }

    private void setFilterTrailers(boolean filterTrailers) {
        mContext.put("filterTrailers", String.valueOf(filterTrailers));
    }

    private void setFilterAdult(String filterAdult) {
        mContext.put("filterAdult", filterAdult);
    }

    private void setFilterGenres(String... filterGenres) {
        if (filterGenres != null && filterGenres.length > 0) {
            mContext.put("filterGenres", filterGenres);
        } else {
            mContext.remove("filterGenres");
        }
    }

    private void setSortMode() {
        mContext.put("sortMode", "relevance");
    }

    /**
     * Null media adds nothing; otherwise sends a prefixed title id and, if the id contains "imi:",
     * the instance id from that marker onward.
     */
    private void setContent(Media media) {
        if (media != null) {

            String type = media.type == 1 ? SOURCE_TV : SOURCE_VOD;
            // pos must be greater than zero, so an id that starts with "imi:" adds no instanceId.
            int pos = media.id.indexOf("imi:");

            setTitleId(type, media.titleId);

            if (pos > 0) {
                mContext.put("instanceId", media.id.substring(pos));
            }
        }
    }

    private void setTitleId(String type, String titleId) {
        // For type "2" and title "T42" this stores "[2]T42".
        setRawTitleId(String.format("[%s]%s", type, titleId));
    }

    private void setRawTitleId(String id) {
        mContext.put("titleId", id);
    }

    private void setQuery(String query) {
        // Null or empty becomes an empty string; otherwise the text is percent-encoded, so spaces
        // become %20.
        query = Strings.isNullOrEmpty(query) ? "" : Uri.encode(query);
        mContext.put("query", query);
    }

    /**
     * Sends a start and end in epoch seconds, with the start clamped to the recording opt-in
     * point.
     */
    private void setTimeWindow(DateTime startTime, DateTime endTime) {
        DateTime localOpt = null;
        // Without an AuthManager instance the fallback point, 7197 seconds before the clock time,
        // is used.
        AuthManager authManager = AuthManager.getInstance();
        if (authManager == null) {
            localOpt = getLocalOpt();
        } else {
            localOpt = authManager.getCustomerRecordingOptInDate();
            // With no opt-in date, or when the clock's isAfterNow reports true for the opt-in date
            // plus 7197 seconds, the same fallback replaces it.
            if (localOpt == null || TraxisClock.getInstance().isAfterNow(localOpt.plusSeconds(7197))) {
                localOpt = getLocalOpt();
            }
        }
        // The window never starts before the recording opt-in date
        long startWindowSec = (localOpt.isAfter(startTime) ? localOpt.getMillis() : startTime.getMillis()) /
                1000;
        // The end is never clamped; both bounds are truncated to whole seconds.
        long endWindowSec = endTime.getMillis() / 1000;

        // Sent as a two-element string array: start, then end.
        mContext.put("filterTimeWindow", new String[]{String.valueOf(startWindowSec), String.valueOf(endWindowSec)});
    }

    private DateTime getLocalOpt() {
        return TraxisClock.getInstance().getDateTime()
                .minusSeconds(7197);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        // Base values come first, so any key also set in mContext replaces the base entry.
        Map<String, Object> context = super.getTemplateContext();

        for (String key : mContext.keySet()) {
            context.put(key, mContext.get(key));
        }

        return context;
    }

    @Override
    protected Response<List<Media>> parseJSONResponse(NetworkResponse response, JSONObject data) {
        JSONArray results;
        JSONObject result;

        try {

            // A JSONException while reading Results fails the whole response with a ParseError.
            results = Extractor.array(data, "Results");

            List<Media> mediaList = new ArrayList<Media>();
            int count = results.length();

            for (int i = 0; i < count; i++) {
                try {
                    result = results.getJSONObject(i);
                    Media media = null;

                    // An Event counts only when it has both availability fields; otherwise the
                    // item falls through to the Content and Recording checks.
                    if (result.has("Event") && result.getJSONObject("Event").has("AvailabilityStart") && result.getJSONObject("Event").has("AvailabilityEnd")) {
                        media = MediaMapper.fromJSONEvent(result.getJSONObject("Event"));
                        if (media != null) {
                            // The channel is taken from the first entry of the event's Channels.
                            media.channel = ChannelMapper.fromJSON(Extractor.first(result.getJSONObject("Event"), "Channels"));
                        }
                    } else if (result.has("Content")) {
                        media = MediaMapper.fromJSONContent(result.getJSONObject("Content"));
                    } else if (result.has("Recording")) {
                        // The method key is set by every factory, so this lookup is never null.
                        if (mContext.get("method").equals(METHOD_SEARCH)) {
                            // Search results may swap a series recording for a matching episode.
                            media = parseSearchResultRecordingJSON(result);
                        } else {
                            media = MediaMapper.fromJSONEvent(result.getJSONObject("Recording"));
                            if (media != null) {
                                media.channel = ChannelMapper.fromJSON(Extractor.first(result.getJSONObject("Recording"), "Channels"));
                                media.recording = RecordingsMapper.fromJSON(result.getJSONObject("Recording"));
                            }
                        }
                    }

                    // Items with none of the three keys, or whose mapper returns null, are
                    // skipped.
                    if (media != null) {
                        mediaList.add(media);
                    }

                } catch (JSONException e) {
                    // A malformed item is logged and skipped; the remaining items are still
                    // parsed.
                    Log.e("TraxisRequest", "Error parsing JSON media data", e);
                }
            }

            // Cache headers from the HTTP response are attached to the successful result.
            return Response.success(mediaList, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Returns the recording mapped as an event, or the first of its episodes that matches the
     * saved query, with the channel set in both cases.
     */
    private Media parseSearchResultRecordingJSON(JSONObject item) throws JSONException {
        Media media = MediaMapper.fromJSONEvent(item.getJSONObject("Recording"));
        Recording recording = RecordingsMapper.fromJSON(item.getJSONObject("Recording"));

        // Episode matching applies only when the search included the PVR source and the recording
        // mapped successfully.
        if (recording != null && mSources.contains(SOURCE_PVR)) {
            if (recording.type == 3 && recording.events != null) {
                boolean found = false;
                // Each flag reflects whether that field was requested, so only requested fields
                // are matched against the lowercased query.
                boolean title = mFields.contains(SEARCH_TITLE);
                boolean description = mFields.contains(SEARCH_DESCRIPTION);
                boolean actor = mFields.contains(SEARCH_ACTOR);
                boolean director = mFields.contains(SEARCH_DIRECTOR);

                // Use the first episode matching the query instead of the series recording
                for (Media event : recording.events) {
                    if (title) {
                        found = event.name.toLowerCase().contains(mQuery);
                    }
                    if (description) {
                        found = event.synopsis.toLowerCase().contains(mQuery) || found;
                    }
                    // Credits are checked only when both actor and director fields were requested,
                    // which the default SEARCH_FIELDS satisfies.
                    if (actor && director) {
                        if (event.credits != null) {
                            found = found || isCreditsContainsQuery(event.credits, mQuery);
                        }
                    }
                    if (found) {
                        // The first matching episode wins; it keeps the parent recording id and
                        // gets flag 1048576 set before the loop stops.
                        media = event;
                        media.timeBasedRecordingId = recording.id;
                        media.setFlag(1048576, true);
                        break;
                    }
                }
            }
        }
        // The channel always comes from the Recording object, even when an episode was chosen.
        if (media != null) {
            media.channel = ChannelMapper.fromJSON(Extractor.first(item.getJSONObject("Recording"), "Channels"));
        }
        return media;
    }

    /**
     * Tests actors first, then directors only if no actor matched, stopping at the first name
     * containing the query.
     */
    private boolean isCreditsContainsQuery(Credits credits, String query) {
        boolean result = false;
        for (String actor : credits.actors) {
            result = actor.toLowerCase().contains(query);
            if (result) {
                break;
            }
        }
        if (result == false) {
            for (String director : credits.directors) {
                result = director.toLowerCase().contains(query);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }
}
