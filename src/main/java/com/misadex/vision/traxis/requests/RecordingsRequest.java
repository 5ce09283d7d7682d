/*
 * Builds a filtered, sorted and paginated query for the user's recordings and parses the reply
 * into a list. The nested Builder collects integer codes for the state, time, owner, watched and
 * sort choices, plus genres, offset and limit; build copies them into a new request.
 * getTemplateContext translates each code into the variables of the get_recordings template and
 * throws IllegalArgumentException for a code it does not know. parseJSONResponse maps each entry
 * with RecordingsMapper and drops entries that have no events and no child recordings. The integer
 * settings are copied, so later builder calls leave a built request unchanged, but the genres
 * collection is shared rather than copied.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Joiner;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching a list of user recordings from Traxis.
 */
public class RecordingsRequest extends TraxisRequest<List<Recording>> {

    /**
     * Codes: 1 planned, 2 recorded, 3 failed; any other value throws when the context is built.
     */
    private int stateFilter;
    private int sortBy;
    /**
     * 0 means no time filter; 10, 11 and 12 select last month, last year and older than one year.
     */
    private int timeFilter;
    /**
     * Must not be null, because getTemplateContext calls isEmpty on it.
     */
    private Collection<String> genres;
    /**
     * Either 0 or 13 (mine only); any other value throws when the context is built.
     */
    private int ownerFilter;
    /**
     * Either 0 or 14 (watched completely); any other value throws the same way.
     */
    private int watchedFilter;
    private int offset;
    private int limit;

    /**
     * Utility class constructing a recording request.
     * By default, returns only recorded programs, sorted by name.
     */
    public static class Builder {
        Response.Listener<List<Recording>> listener;
        Response.ErrorListener errorListener;
        final AuthContext<Profile> authContext;
        int stateFilter;
        int sortBy;
        int timeFilter;
        Collection<String> genres;
        int ownerFilter;
        int watchedFilter;
        int offset;
        int limit;

        /**
         * Defaults: recorded state, sort by name, no time, owner or watched filter, no genres, and
         * the first page of 100.
         */
        public Builder(AuthContext<Profile> authContext) {
            this.authContext = authContext;
            stateFilter = 2;
            sortBy = 7;
            timeFilter = 0;
            genres = new ArrayList<String>();
            offset = 0;
            limit = 100;
            ownerFilter = 0;
            watchedFilter = 0;
        }

        /** Only return planned recordings */
        public RecordingsRequest.Builder planned() {
            stateFilter = 1;
            return this;
        }

        /** Only return successfully recorded recordings */
        public RecordingsRequest.Builder recorded() {
            stateFilter = 2;
            return this;
        }

        /** Only return recordings that failed */
        public RecordingsRequest.Builder failed() {
            stateFilter = 3;
            return this;
        }

        /** Only return recordings from the last month */
        public RecordingsRequest.Builder lastMonth() {
            timeFilter = 10;
            return this;
        }

        /** Only return recordings from the last year */
        public RecordingsRequest.Builder lastYear() {
            timeFilter = 11;
            return this;
        }

        /**
         * Keeps recordings that started more than one year ago, the opposite of lastYear.
         */
        public RecordingsRequest.Builder olderThanOneYear() {
            timeFilter = 12;
            return this;
        }

        /** Only return recordings with any of the give genres */
        public RecordingsRequest.Builder genres(Collection<String> genres) {
            // The collection is stored as given, not copied; passing null makes getTemplateContext
            // throw NullPointerException.
            this.genres = genres;
            return this;
        }

        /** Show only recordings owned by the user */
        public RecordingsRequest.Builder mineOnly() {
            ownerFilter = 13;
            return this;
        }

        /** Show only recordings that have been watched completely. */
        public RecordingsRequest.Builder watchedOnly(){
            watchedFilter = 14;
            return this;
        }

        /** Sort recordings by name */
        public RecordingsRequest.Builder sortByName() {
            sortBy = 7;
            return this;
        }

        /** Sort recordings by start time */
        public RecordingsRequest.Builder sortByTime() {
            // With the recorded state this sort runs in descending order, otherwise in ascending
            // order; see the default branch in getTemplateContext.
            sortBy = 8;
            return this;
        }

        /** Sort recordings by availability start */
        public RecordingsRequest.Builder sortByAvailability() {
            sortBy = 9;
            return this;
        }

        /** Start offset for paginating recordings */
        public RecordingsRequest.Builder offset(int offset) {
            // Offset and limit go into the template unchanged; no range check is made, so negative
            // values reach the server as they are.
            this.offset = offset;
            return this;
        }

        /** Maximum number of recordings to return for pagination. */
        public RecordingsRequest.Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        /** Set a listener which will receive the recording list. */
        public RecordingsRequest.Builder listener(Response.Listener<List<Recording>> listener) {
            this.listener = listener;
            return this;
        }

        /** Set an error listener. */
        public RecordingsRequest.Builder errorListener(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        /**
         * Returns a request instance but does NOT start the request!
         */
        public RecordingsRequest build() {
            // The builder's current settings are copied at this point, so the same builder can go
            // on to build further requests.
            return new RecordingsRequest(this);
        }
    }

    /**
     * Constructs a recording request.
     */
    public RecordingsRequest(RecordingsRequest.Builder builder) {
        super(R.raw.get_recordings, builder.authContext, builder.listener, builder.errorListener);
        this.stateFilter = builder.stateFilter;
        this.sortBy = builder.sortBy;
        this.timeFilter = builder.timeFilter;
        this.genres = builder.genres;
        this.ownerFilter = builder.ownerFilter;
        this.watchedFilter = builder.watchedFilter;
        this.offset = builder.offset;
        this.limit = builder.limit;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> map = super.getTemplateContext();

        // Terms gathered here, the genre group and the watched condition, are joined with && into
        // titleFilter at the end.
        List<String> terms = new ArrayList<String>();

        // state filter
        switch (this.stateFilter) {
            case 1:
                // The planned and recorded expressions both include failed recordings; only code 3
                // selects failed recordings alone.
                map.put("stateFilter", "(State==Scheduled||State==Failed)");
                break;
            case 2:
                map.put("stateFilter", "(State==Complete||State==Failed)");
                break;
            case 3:
                map.put("stateFilter", "(State==Failed)");
                break;
            default:
                throw new IllegalArgumentException("Unknown Recording State: " + stateFilter);
        }

        // time filter
        if (this.timeFilter != 0) {
            switch (this.timeFilter) {
                case 10:
                    map.put("timeFilter", "StartTime>now(-P1M)");
                    break;
                case 11:
                    map.put("timeFilter", "StartTime>now(-P1Y)");
                    break;
                case 12:
                    map.put("timeFilter", "StartTime<now(-P1Y)");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown recording time filter: " + this.timeFilter);
            }
        }

        // sort by
        switch (this.sortBy) {
            case 7:
                map.put("sortBy", "Name");
                break;
            // Code 8 (sortByTime) has no case of its own and falls into the default branch.
            case 9:
                map.put("sortBy", "AvailabilityStart");
                break;
            default:
                if (this.stateFilter == 2) {
                    // Show recorded programs in descending rather than ascending order:
                    map.put("sortBy", "~StartTime");
                } else {
                    map.put("sortBy", "StartTime");
                }
                break;
        }

        // genres
        if (!this.genres.isEmpty()) {
            // Example: genres [a, b] give the term "(a||b)".
            terms.add("(" + Joiner.on("||").join(this.genres) + ")");

            // exclude empty recordings
            map.put("excludeEmpty", "true");
        }

        // add qualifiers for asset
        if (stateFilter == 2 || stateFilter == 1 || !genres.isEmpty() ||
                map.containsKey("timeFilter")) {
            map.put("exclusive", "true");
        }

        // mine only
        switch (this.ownerFilter) {
            case 13:
                map.put("mineOnly", "true");
                break;
            case 0:
                break;
            default:
                throw new IllegalArgumentException("Unknown recordings owner filter: " + this.ownerFilter);
        }

        // watched only
        switch (this.watchedFilter) {
            case 14:
                terms.add("IsPersonallyViewedCompletely==true");
                // excludeEmpty may already be set by the genre branch; putting it again has no
                // further effect.
                map.put("excludeEmpty", "true");
                break;
            case 0:
                break;
            default:
                throw new IllegalArgumentException("Unknown recordings watched filter: " + this.watchedFilter);
        }

        // other non-operator filters
        if (!terms.isEmpty()) {
            // Example: genres [a, b] together with watchedOnly give
            // "(a||b)&&IsPersonallyViewedCompletely==true"; with no terms, titleFilter stays
            // absent.
            map.put("titleFilter", Joiner.on("&&").join(terms));
        }

        // Offset and limit are put as Integers, whereas every other value in the map is a string.
        map.put("offset", offset);
        map.put("limit", limit);

        Log.d("TraxisRequest", "timeFilter: " + map.get("timeFilter") +
                ", titleFilter: "+ map.get("titleFilter") +
                ", mineOnly: "+ map.get("mineOnly") +
                ", excludeEmpty: "+ map.get("excludeEmpty"));

        return map;
    }

    @Override
    protected Response<List<Recording>> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            List<Recording> recordings = new ArrayList<Recording>();
            JSONArray jsonArray = Extractor.array(json, "Recordings");

            int n = jsonArray.length();

            for (int i = 0; i < n; i++) {
                JSONObject j = jsonArray.getJSONObject(i);
                Recording recording = RecordingsMapper.fromJSON(j);
                // Null mappings and recordings with neither events nor child recordings are
                // dropped, so the list can be shorter than the number of entries the server
                // returned.
                if (recording != null && (recording.events.size() > 0 || recording.childRecordings.size() > 0)) {
                    recordings.add(recording);
                }
            }
            return Response.success(recordings, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // Any JSONException, including one from a single malformed entry, fails the whole list
            // as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
