/*
 * Holds server-supplied client settings: emulator logging, the minimum log level, which condition
 * categories to collect, whether uploads use the v2 API, video bitrate, image compression quality
 * and whether to show the tutorial. fromJSONObject reads each setting with a default for a missing
 * key, and returns getDefault() when the whole object is null. toJson writes the same keys, with
 * condition filters written as an object of true flags. ApiAdapter reads isApiV2Upload through the
 * injector to choose its upload route.
 */
package com.norvavo.android.protocol.model;

import com.norvavo.android.util.Protocol;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapConfiguration {
    public static final String TAG = "BootstrapConfiguration";

    boolean logEmulator;
    Protocol.MC.LogLevel logLevel;
    /**
     * Both factories build this as a LinkedHashSet, so toJson writes keys in Filter declaration
     * order for parsed data and in insertion order for defaults.
     */
    Set<BootstrapConfiguration.Filter> conditionFilter;

    static final boolean DEFAULT_API_V2_UPLOAD=false;
    static final int DEFAULT_ENCODING_BIT_RATE=0;
    static final int DEFAULT_IMAGE_COMPRESS_QUALITY=80;

    /**
     * The only constructor assigns every field, so these initializers are always overwritten; the
     * constants matter only as the values the factories pass in.
     */
    boolean apiV2Upload = DEFAULT_API_V2_UPLOAD;
    int videoBitrate = DEFAULT_ENCODING_BIT_RATE;
    int imageQuality = DEFAULT_IMAGE_COMPRESS_QUALITY;
    boolean showTutorial;

    public BootstrapConfiguration(boolean logEmulator, Protocol.MC.LogLevel logLevel, Set<BootstrapConfiguration.Filter> conditionFilter, boolean apiV2Upload,int videoBitrate,int imageQuality, boolean showTutorial) {
        this.logEmulator = logEmulator;
        this.logLevel = logLevel;
        this.conditionFilter = conditionFilter;
        this.apiV2Upload=apiV2Upload;
        this.videoBitrate=videoBitrate;
        this.imageQuality=imageQuality;
        this.showTutorial = showTutorial;
    }

    public static BootstrapConfiguration fromJSONObject(JSONObject jsonObject) {
        // No configuration data: fall back to defaults
        if (jsonObject == null) {
            return getDefault();
        }
        boolean logEmulator = jsonObject.optBoolean("log_emulator", DEFAULT_LOG_EMULATOR);
        // The null fallback leaves the missing-key case to LogLevel.fromString; unlike the other
        // settings, no explicit default is given here.
        Protocol.MC.LogLevel logLevel = Protocol.MC.LogLevel.fromString(jsonObject.optString("logging_level", null));
        // A missing condition_filter gives an empty set, not the three filters that getDefault
        // enables.
        Set<BootstrapConfiguration.Filter> conditionFilter = parseFilters(jsonObject.optJSONObject("condition_filter"));
        boolean apiV2Upload = jsonObject.optBoolean("api_v2_uploads", DEFAULT_API_V2_UPLOAD);
        int videoBitrate = jsonObject.optInt("video_bitrate",DEFAULT_ENCODING_BIT_RATE);
        int imageQuality = jsonObject.optInt("image_quality",DEFAULT_IMAGE_COMPRESS_QUALITY);
        boolean showTutorial = jsonObject.optBoolean("show_tutorial", DEFAULT_SHOW_TUTORIAL);
        return new BootstrapConfiguration(logEmulator, logLevel, conditionFilter, apiV2Upload,videoBitrate,imageQuality,showTutorial);
    }

    /**
     * Only keys whose value is true turn a filter on: {"screen": true, "power": false, "foo":
     * true} gives [SCREEN], and unknown keys are ignored.
     */
    static Set<BootstrapConfiguration.Filter> parseFilters(JSONObject json) {
        Set<BootstrapConfiguration.Filter> set = new LinkedHashSet<>();
        if (json == null) return set;
        for (Filter filter : Filter.values()) {
            if (json.optBoolean(filter.getKey(), false)) {
                set.add(filter);
            }
        }
        return set;
    }

    /**
     * These are compile-time constants, so it does not matter that they are declared below
     * fromJSONObject, which uses them.
     */
    static final boolean DEFAULT_LOG_EMULATOR = true;
    static final boolean DEFAULT_SHOW_TUTORIAL = true;

    public static BootstrapConfiguration getDefault() {
        boolean logEmulator = DEFAULT_LOG_EMULATOR;

        // The default collects screen, location and networking conditions; POWER, TELEPHONY,
        // SYSTEM and CUSTOM stay off.
        Set<Filter> conditionFilter = new LinkedHashSet<>();
        conditionFilter.add(Filter.SCREEN);
        conditionFilter.add(Filter.LOCATION);
        conditionFilter.add(Filter.NETWORK);

        Protocol.MC.LogLevel logLevel = Protocol.MC.LogLevel.INFO;

        return new BootstrapConfiguration(logEmulator, logLevel, conditionFilter, DEFAULT_API_V2_UPLOAD,DEFAULT_ENCODING_BIT_RATE,DEFAULT_IMAGE_COMPRESS_QUALITY, DEFAULT_SHOW_TUTORIAL);
    }

    public enum Filter {
        SCREEN("screen"),
        POWER("power"),
        LOCATION("location"),
        /**
         * The JSON key differs from the constant name; parseFilters and toJson both use getKey, so
         * "networking" is the key read and written.
         */
        NETWORK("networking"),
        TELEPHONY("telephony"),
        SYSTEM("system"),
        CUSTOM("custom");

        private String jsonKey;

        Filter(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getKey() {
            return jsonKey;
        }
    }

    /**
     * True when the parsed level's ordinal is at or before target's in LogLevel declaration order,
     * so what "at least" means depends on how LogLevel orders its constants.
     */
    public static boolean isLevelAtLeast(String levelString, Protocol.MC.LogLevel target) {
        return Protocol.MC.LogLevel.fromString(levelString).ordinal() <= target.ordinal();
    }

    public Protocol.MC.LogLevel getMinLogLevel() {
        return logLevel;
    }

    public Set<Filter> getConditionFilter() {
        return conditionFilter;
    }

    public boolean isApiV2Upload() {
        return apiV2Upload;
    }
    public int getImageQuality() {
        return imageQuality;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public boolean getShowTutorial() {
        return showTutorial;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("log_emulator", logEmulator);
            // logLevel must be non-null here, or a NullPointerException escapes the JSONException
            // catch.
            json.put("logging_level", logLevel.level);
            JSONObject conditionFilterJson = new JSONObject();

            // Only enabled filters are written, each with the value true, and parseFilters reads
            // them back into the same set.
            for (Filter filter : conditionFilter) {
                conditionFilterJson.put(filter.getKey(), true);
            }

            json.put("condition_filter", conditionFilterJson);
            json.put("api_v2_uploads", apiV2Upload);
            json.put("video_bitrate", videoBitrate);
            json.put("image_quality", imageQuality);
            json.put("show_tutorial", showTutorial);

        } catch (JSONException ignored) {
            // Return whatever was written so far
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance is never equal, whereas Bootstrap uses
        // instanceof.
        if (o == null || getClass() != o.getClass()) return false;

        BootstrapConfiguration that = (BootstrapConfiguration) o;

        if (logEmulator != that.logEmulator) return false;
        if (apiV2Upload != that.apiV2Upload) return false;
        if (videoBitrate != that.videoBitrate) return false;
        if (imageQuality != that.imageQuality) return false;
        if (logLevel != that.logLevel) return false;
        if(showTutorial != that.showTutorial) return false;
        // Set equality ignores order, so configurations with the same filters inserted in a
        // different order are equal.
        return conditionFilter.equals(that.conditionFilter);

    }

    @Override
    public int hashCode() {
        int result = (logEmulator ? 1 : 0);
        result = 31 * result + logLevel.hashCode();
        // A Set's hash is the sum of its element hashes, so it is also independent of order, which
        // keeps it consistent with equals.
        result = 31 * result + conditionFilter.hashCode();
        result = 31 * result + (apiV2Upload ? 1 : 0);
        result = 31 * result + videoBitrate;
        result = 31 * result + imageQuality;
        result = 31 * result + (showTutorial ? 1 : 0);
        return result;
    }
}
