/*
 * Turns one event JSON object into a MySportsEvent, or into a MySportsMatch wrapping it when the
 * first title carries a custom property that marks it as a sport event, and can reject the event
 * against a selector string. fromJSONEvent first reads the common fields from the event and its
 * first title. If the title has custom properties, it tests each selector predicate through
 * checkCondition. It then scans those properties for the match flag, team, sport, league, stage
 * and round values, and takes team and league images from the title's picture list.
 * extractSynopsisFromJSON and extractAgeFromJSONTitle are standalone helpers over a title object.
 */
package com.misadex.vision.traxis.json;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.traxis.model.MySportsEvent;
import ch.brironex.tv.traxis.model.MySportsMatch;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.util.MediaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MySportsEventMapper {
    /**
     * Every custom property href this class matches is this prefix plus a property name;
     * checkCondition builds its href the same way from a selector's left-hand side, so a selector
     * naming League is compared against the League href.
     */
    private static final String HREF_PREFIX = "urn:misadex:mysportsCS:2017:";
    private static final String MATCH_EVENT_HREF = HREF_PREFIX + "ProgType";
    /**
     * The Value of the ProgType property that turns an event into a match.
     */
    private static final String MATCH_EVENT_HREF_VALUE = "Sport Event";

    private static final String MATCH_EVENT_TEAM1_NAME_HREF = HREF_PREFIX + "HomeTeam";
    private static final String MATCH_EVENT_TEAM2_NAME_HREF = HREF_PREFIX + "VisitorTeam";
    private static final String MATCH_EVENT_TEAM1_CODE_HREF = HREF_PREFIX + "HomeTeamCode";
    private static final String MATCH_EVENT_TEAM2_CODE_HREF = HREF_PREFIX + "VisitorTeamCode";
    private static final String MATCH_EVENT_SPORT_HREF = HREF_PREFIX + "MySportsGenre";
    private static final String MATCH_EVENT_LEAGUE_HREF = HREF_PREFIX + "League";
    private static final String MATCH_EVENT_STAGE_HREF = HREF_PREFIX + "Stage";
    private static final String MATCH_EVENT_ROUND_HREF = HREF_PREFIX + "Round";
    /**
     * Picture type names compared with each picture's type field when the match images are
     * collected; league supplies the background image.
     */
    private static final String MATCH_EVENT_BACKGROUND_PICTURE_TYPE_NAME = "league";
    private static final String MATCH_EVENT_TEAM1_PICTURE_TYPE_NAME = "hometeam";
    private static final String MATCH_EVENT_TEAM2_PICTURE_TYPE_NAME = "visitorteam";

    /**
     * Passes a null selector, so no custom-property filtering happens and an event without custom
     * properties is still returned.
     */
    public static MySportsEvent fromJSONEvent(final JSONObject jsonEvent) throws JSONException {
        return fromJSONEvent(jsonEvent, null);
    }

    /**
     * Returns null when the object has no id key or when a non-empty selector rejects it;
     * otherwise returns a MySportsEvent, or a MySportsMatch that wraps it. JSON errors from
     * required values are thrown to the caller, while errors inside selector checks only reject
     * the event.
     */
    public static MySportsEvent fromJSONEvent(final JSONObject jsonEvent, final String searchSelector) throws JSONException {
        Preconditions.checkNotNull(jsonEvent);
        MySportsEvent mySportsEvent = null;

        // The id key must be present even though EventId, when present, supplies the actual id
        // below; an object with only EventId yields null.
        if (!jsonEvent.has(JSONKeys.KEY_ID)) {
            return null;
        }

        String eventId;

        // Prefer the EventId key over the plain id
        boolean hasEventIdKey = jsonEvent.has(JSONKeys.KEY_EVENT_ID);
        if (hasEventIdKey) {
            eventId = jsonEvent.getString(JSONKeys.KEY_EVENT_ID);
        } else {
            eventId = jsonEvent.getString(JSONKeys.KEY_ID);
        }

        DateTime from = Extractor.dateTime(jsonEvent, JSONKeys.KEY_AVAILABILITY_START);
        DateTime to = Extractor.dateTime(jsonEvent, JSONKeys.KEY_AVAILABILITY_END);


        // Only the first entry of Titles supplies the name, picture, synopsis, languages, genres
        // and custom properties.
        JSONObject title = Extractor.first(jsonEvent, JSONKeys.KEY_TITLES);

        String titleId;
        if (jsonEvent.has(JSONKeys.KEY_TITLE_ID)) {
            // The title id may be set directly on the event object,
            // otherwise it is taken from the title's "id" key.
            titleId = jsonEvent.getString(JSONKeys.KEY_TITLE_ID);
        } else if (title.has(JSONKeys.KEY_ID)) {
            titleId = title.getString(JSONKeys.KEY_ID);
        } else {
            titleId = null;
        }

        // Falls back to Untitled when the title has no Name.
        String name = title.optString(JSONKeys.KEY_NAME, "Untitled");

        // Percent-encodes the first picture URL but leaves colons and slashes alone, so the scheme
        // and path separators stay intact while characters such as spaces are escaped.
        String poster = Uri.encode(Extractor.firstPicture(title), ":/");
        String synopsis = extractSynopsisFromJSON(title);
        // optInt yields 0 when ProductionDate is absent or not numeric.
        int productionDate = title.optInt(JSONKeys.KEY_PRODUCTION_DATE);

        JSONArray languageArray = Extractor.array(title, JSONKeys.KEY_PRODUCTION_LOCATION);
        // Only the first production location is used; optString gives an empty string when the
        // array is empty.
        String originCountry = languageArray.optString(0);

        String[] originalLanguageCodes = Extractor.arrayOfStrings(title, JSONKeys.KEY_ORIGINAL_LANGUAGES);
        String[] dubbedLanguageCodes = Extractor.arrayOfStrings(title, JSONKeys.KEY_DUBBED_LANGUAGES);

        // Builds an ordered merge: original codes first in their given order, then each dubbed
        // code not seen yet. For original [dut, eng] and dubbed [eng, fra] the result is [dut,
        // eng, fra]. Duplicates inside the original array itself are kept, since only dubbed codes
        // are checked against the list.
        List<String> languageCodes = new ArrayList<>();
        if ((originalLanguageCodes != null) && originalLanguageCodes.length > 0) {
            languageCodes = new ArrayList<>(Arrays.asList(originalLanguageCodes));
        }

        if ((dubbedLanguageCodes != null) && dubbedLanguageCodes.length > 0) {
            for (final String dubbedLangauge : dubbedLanguageCodes) {
                if (!languageCodes.contains(dubbedLangauge)) {
                    languageCodes.add(dubbedLangauge);
                }
            }
        }

        // The merged codes are turned into display names in the same order.
        List<String> languages = MediaUtil.languageCodesToNames(languageCodes);
        HashMap<String, Pair<String, String>> genres = GenreMapper.fromJSON(title);
        // The category is the first element of the pair stored under category, or null when the
        // genre mapping has none.
        String category = (genres.get("category")) != null ? genres.get("category").first : null;

        // Both flags default to false when their keys are missing.
        boolean isLiveNow = jsonEvent.optBoolean(JSONKeys.KEY_IS_LIVE, false);

        boolean isRecorded = jsonEvent.optBoolean(JSONKeys.KEY_IS_RECORDED, false);

        // A complete or failed recording state also marks the event as recorded
        if (!isRecorded && (jsonEvent.has(JSONKeys.KEY_RECORDING_STATE))) {
            // The comparison is case-sensitive, so only the exact values Complete and Failed
            // count; any other state leaves isRecorded false.
            String recordingState = jsonEvent.getString(JSONKeys.KEY_RECORDING_STATE);
            if (recordingState.equals("Complete") ||
                    recordingState.equals("Failed")) {
                isRecorded = true;
            }
        }


        // The base event is built before any custom-property work so the match branch can reuse
        // its fields and wrap it.
        mySportsEvent = new MySportsEvent(eventId, name, titleId, originCountry,
                productionDate, from,to, null, poster, synopsis, category, languages, isLiveNow, isRecorded);

        // Filtering and match detection only happen when the title has CustomProperties; its
        // CustomProperty array is then required, and getJSONArray throws without it.
        if (title.has(JSONKeys.KEY_CUSTOM_PROPERTIES)) {
            JSONArray custoProps = title.getJSONObject(JSONKeys.KEY_CUSTOM_PROPERTIES)
                    .getJSONArray(JSONKeys.KEY_CUSTOM_PROPERTY);

            boolean matches = true;
            if (!Strings.isNullOrEmpty(searchSelector)) {
                // The selector is a list of predicates joined by &, each written as Name=value or
                // Name!=value with optional quotes around the value, for example
                // League="A"&Stage!="Final". All predicates must hold.
                String selectors[] = searchSelector.split("&");
                for (int i = 0; i < selectors.length; i++) {
                    final String onePredicate = selectors[i];
                    // After a failed predicate, the next iteration stops the loop, so later
                    // predicates are never evaluated.
                    if (!matches)
                        break;
                    // The != test must come first because every != predicate also contains =; a
                    // predicate with neither operator is skipped and leaves matches unchanged.
                    if (onePredicate.contains("!=")) {
                        matches = checkCondition(custoProps, onePredicate, false);
                    } else if (onePredicate.contains("=")) {
                        matches = checkCondition(custoProps, onePredicate, true);
                    }
                }
            }

            // An empty or null selector leaves matches true, so every event with custom properties
            // reaches this branch.
            if (matches) {
                // Scans for the ProgType property and stops at the first one whose Value is Sport
                // Event; a ProgType with another value does not stop the scan, so a later one can
                // still flag the match.
                for (int i = 0; i < custoProps.length(); i++) {
                    JSONObject jo = custoProps.getJSONObject(i);
                    if (jo.has("href")) {
                        String href = jo.getString("href");
                        if (href.equals(MATCH_EVENT_HREF)) {
                            //If the event has the href property with value: "Sport Event",
                            //it is a Match Event, otherwise it isn't
                            if (jo.getString("Value").equals(MATCH_EVENT_HREF_VALUE)) {
                                mySportsEvent.setIsMatchEvent(true);
                                break;
                            }
                        }
                    }
                }
                // Only a flagged match gets the extra parsing and is replaced by a MySportsMatch;
                // other events pass through as a plain MySportsEvent.
                if (mySportsEvent.isMatchEvent()) {
                    String team1Name = null;
                    String team2Name = null;
                    String team1Code = null;
                    String team2Code = null;
                    String sport = null;
                    String league = null;
                    String stage = null;
                    String round = null;

                    MySportsTeam matchTeam1;
                    MySportsTeam matchTeam2;

                    //If this event is a match event, parse extra data:
                    for (int i = 0; i < custoProps.length(); i++) {
                        JSONObject jo = custoProps.getJSONObject(i);
                        if (jo.has("href")) {
                            String hrefString = jo.getString("href");
                            // Every property with an href must carry a Value, or getString throws
                            // and the whole mapping fails. Each href fills at most one field, and
                            // when an href appears twice the later value wins.
                            String valueString = jo.getString("Value");
                            if (hrefString.equals(MATCH_EVENT_TEAM1_NAME_HREF))
                                team1Name = valueString;
                            else if (hrefString.equals(MATCH_EVENT_TEAM2_NAME_HREF))
                                team2Name = valueString;

                            if (hrefString.equals(MATCH_EVENT_TEAM1_CODE_HREF))
                                team1Code = valueString;
                            else if (hrefString.equals(MATCH_EVENT_TEAM2_CODE_HREF))
                                team2Code = valueString;

                            if (hrefString.equals(MATCH_EVENT_SPORT_HREF))
                                sport = valueString;
                            else if (hrefString.equals(MATCH_EVENT_LEAGUE_HREF))
                                league = valueString;
                            else if (hrefString.equals(MATCH_EVENT_STAGE_HREF))
                                stage = valueString;
                            else if (hrefString.equals(MATCH_EVENT_ROUND_HREF))
                                round = valueString;
                        }
                    }

                    String matchName = mySportsEvent.getTitle();
                    // Both names must be non-empty; with home A and visitor B the name becomes A :
                    // B, otherwise the base event's title is kept.
                    if (!Strings.isNullOrEmpty(team1Name) && !Strings.isNullOrEmpty(team2Name)) {
                        //When both team names are known, they replace the event title
                        matchName = team1Name + " : " + team2Name;
                    }

                    String team1PictureUrl = null;
                    String team2PictureUrl = null;
                    String backgroundImageUrl = null;
                    // Pictures are optional; when they are absent, all three image URLs stay null.
                    // A later picture of the same type overwrites an earlier one, and pictures
                    // without a type are ignored.
                    if (title.has(JSONKeys.KEY_PICTURES) && title.getJSONObject(JSONKeys.KEY_PICTURES).has(JSONKeys.KEY_PICTURE)) {
                        JSONArray pictures = title.getJSONObject(JSONKeys.KEY_PICTURES).getJSONArray(JSONKeys.KEY_PICTURE);
                        for (int i = 0; i < pictures.length(); i++) {
                            JSONObject picture = pictures.getJSONObject(i);

                            if (picture.has("type")) {
                                String pictureType = picture.getString("type");
                                if (pictureType.equals(MATCH_EVENT_BACKGROUND_PICTURE_TYPE_NAME)) {
                                    backgroundImageUrl = picture.getString(JSONKeys.KEY_VALUE);
                                } else if (pictureType.equals(MATCH_EVENT_TEAM1_PICTURE_TYPE_NAME)) {
                                    team1PictureUrl = picture.getString(JSONKeys.KEY_VALUE);
                                } else if (pictureType.equals(MATCH_EVENT_TEAM2_PICTURE_TYPE_NAME)) {
                                    team2PictureUrl = picture.getString(JSONKeys.KEY_VALUE);
                                }
                            }
                        }
                    }

                    // Null codes become empty strings, while names and picture URLs may stay null.
                    matchTeam1 = new MySportsTeam(team1Name, team1PictureUrl, Strings.nullToEmpty(team1Code));
                    matchTeam2 = new MySportsTeam(team2Name, team2PictureUrl, Strings.nullToEmpty(team2Code));

                    // The match replaces the plain event as the returned value, taking the base
                    // event's fields plus the teams and match details.
                    mySportsEvent = new MySportsMatch(matchName, mySportsEvent, matchTeam1, matchTeam2,
                            backgroundImageUrl, sport, league, stage, round);
                }
            } else {
                // A rejected selector discards the event even though it was fully built.
                mySportsEvent = null;
            }
        } else if (!Strings.isNullOrEmpty(searchSelector)) {
            // With a non-empty selector, an event whose title has no custom properties cannot
            // satisfy it and is dropped.
            mySportsEvent = null;
        }
        return mySportsEvent;
    }

    /**
     * Splits one predicate at its operator into a property name and a value, then checks every
     * custom property whose href is the prefix plus that name. The XOR lets one test serve both
     * operators: for = it fails on any differing value, for != on any equal value. For League="A",
     * a League property valued B returns false. If no property has that href, the predicate
     * passes; any JSON error makes it fail.
     */
    private static boolean checkCondition(JSONArray custoProps, String condition, boolean equalsTest) {
        String propertyId = condition.substring(0, condition.indexOf(equalsTest ? "=" : "!="));
        // The value starts one character after = or two after !=; all double quotes are stripped,
        // not only the surrounding ones.
        String id = condition.substring(condition.indexOf(equalsTest ? "=" : "!=") + (equalsTest ? 1 : 2)).replace("\"", "");
        try {
            for (int i = 0; i < custoProps.length(); i++) {
                JSONObject jo = custoProps.getJSONObject(i);
                if (jo.has("href")) {
                    String href = jo.getString("href");
                    if (href.equals(HREF_PREFIX + propertyId)) {
                        if (jo.getString(JSONKeys.KEY_VALUE).equals(id) ^ equalsTest) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Picks the long synopsis, falls back to the medium one when it is empty and then to the short
     * one, and renders the chosen text as HTML to return its plain text, so <b>Final</b> becomes
     * Final. optString yields an empty string for missing keys.
     */
    public static String extractSynopsisFromJSON(JSONObject jsonObject) throws JSONException {
        String synopsisLong = jsonObject.optString(JSONKeys.KEY_SYNOPSIS_LONG);
        String synopsisMed = Strings.isNullOrEmpty(synopsisLong) ? jsonObject.optString(JSONKeys.KEY_SYNOPSIS_MEDIUM) : synopsisLong;
        String synopsisShort = Strings.isNullOrEmpty(synopsisMed) ? jsonObject.optString(JSONKeys.KEY_SYNOPSIS_SHORT) : synopsisMed;
        Spanned synopsisSpanned = Html.fromHtml(synopsisShort);
        return synopsisSpanned.toString();
    }

    /**
     * Reads inferredMinimumAge from the first Ratings entry of a title, defaulting to 0 when it is
     * absent.
     */
    public static int extractAgeFromJSONTitle(JSONObject titleJSON) throws JSONException {
        JSONObject jsonRatings = Extractor.first(titleJSON, JSONKeys.KEY_RATINGS_JSON);
        return jsonRatings.optInt(JSONKeys.KEY_INFERRED_MIN_AGE, 0);
    }

    /**
     * Key names used by this mapper; the abstract class only groups constants.
     */
    private static abstract class JSONKeys {

        /**
         * The main selector key. Eg {"id" : "I5409800485542"}
         */
        public static final String KEY_ID = "id";

        /**
         * Description of content
         */
        public static final String KEY_CUSTOM_PROPERTIES = "CustomProperties";

        /**
         * The list of custom properties
         */
        public static final String KEY_CUSTOM_PROPERTY = "CustomProperty";

        /**
         * Whether the event is live
         */
        public static final String KEY_IS_LIVE = "IsLive";

        /**
         * Whether the event is available as recording
         */
        public static final String KEY_IS_RECORDED = "IsRecorded";

        /**
         * Event id
         */
        public static final String KEY_EVENT_ID = "EventId";

        /**
         * Title id
         */
        public static final String KEY_TITLE_ID = "TitleId";

        /**
         * Recording state of event
         */
        public static final String KEY_RECORDING_STATE = "State";

        /**
         * An array, contains the titles
         */
        private static final String KEY_TITLES = "Titles";

        /**
         * Start and end of the event's availability, read as date-times from the event object.
         */
        private static final String KEY_AVAILABILITY_START = "AvailabilityStart";
        private static final String KEY_AVAILABILITY_END = "AvailabilityEnd";

        /**
         * The name key. Describes movie title, tv show name, season name or episode name
         * of the programme content. Eg {"Name" : "Star Wars"}
         */
        private static final String KEY_NAME = "Name";

        /**
         * The list of pictures (poster and logos)
         */
        private static final String KEY_PICTURES = "Pictures";

        /**
         * The array of pictures inside the Pictures object
         */
        private static final String KEY_PICTURE = "Picture";

        /**
         * The value of a picture (its url) or of a custom property
         */
        private static final String KEY_VALUE = "Value";

        /**
         * Different synopsis length of the event. Eg {"LongSynopsis" : "..."}
         */
        private static final String KEY_SYNOPSIS_LONG = "LongSynopsis";
        /**
         * Fallbacks used, in this order, when the long synopsis is empty.
         */
        private static final String KEY_SYNOPSIS_MEDIUM = "MediumSynopsis";
        private static final String KEY_SYNOPSIS_SHORT = "ShortSynopsis";

        /**
         * Indicates production country of the event. Eg {"ProductionLocations": {"ProductionLocation": "US"}}
         */
        private static final String KEY_PRODUCTION_LOCATION = "ProductionLocations";

        /**
         * The list of ratings of the content. eg.
         * {"Ratings": {"inferredMinimumAge": 12,"source": "ProgRate","systemOfMeasurement": "BBFC", "ProgMaturityRating": "original", "value": "12"}
         */
        private static final String KEY_RATINGS_JSON = "Ratings";

        /**
         * Age rating of the event in a structured format. eg. {"inferredMinimumAge": 18}
         */
        private static final String KEY_INFERRED_MIN_AGE = "inferredMinimumAge";

        /**
         * The production year of the event in a structured format. Eg {"ProductionDate": 1997}
         */
        private static final String KEY_PRODUCTION_DATE = "ProductionDate";

        /**
         * The array containing the language codes of the found language the audio contained in
         * this programme can be found in. Eg {"OriginalLanguages": ["dut","eng"]}.
         */
        private static final String KEY_ORIGINAL_LANGUAGES = "OriginalLanguages";

        /**
         * Dubbed language codes, appended after the original ones when they are not already
         * present.
         */
        private static final String KEY_DUBBED_LANGUAGES = "DubbedLanguages";

    }
}
