/*
 * Loads the user's profile settings and writes them into the Profile held by the auth context,
 * then returns that same instance as the result. The constructor requires a token and userInfo.
 * Parsing reads the Profile object, collects its NamedProperties into a map, and copies languages,
 * personalization, color, first-install flag, viewing periods, pin, club, channel-hiding flag and
 * day-pass purchase date onto the profile. Because the object is modified in place, changes are
 * visible through the context even before the listener runs.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRequest extends TraxisRequest<Profile> {

    private static final String TAG = ProfileRequest.class.getSimpleName();
    /**
     * Only the color and first-install keys carry this prefix; the club, channel-hiding and
     * purchase-date keys are read without it.
     */
    private static final String NAMED_PROPERTY_PREFIX = "ATP.";
    private static final String KEY_COLOR = NAMED_PROPERTY_PREFIX + "Color";
    private static final String KEY_FIRST_INSTALL = NAMED_PROPERTY_PREFIX + "FirstInstallationDone";
    private static final String KEY_MY_CLUB = "favclub";
    private static final String KEY_HIDE_UNSUBSCRIBED_CHANNELS = "HideUnsubscribedChannels";
    private static final String KEY_DAY_PASS_PURCHASE_DATE = "PurchaseDate";
    /**
     * The index just past the seconds in an ISO timestamp of the form yyyy-MM-ddTHH:mm:ss, which
     * is 19 characters long; a '.' there starts fractional seconds.
     */
    private static final int SECONDS_AND_MILLISECONDS_SEPARATOR_INDEX = 19;

    private final Profile mProfile;

    public ProfileRequest(AuthContext<Profile> profileContext,
                          Response.Listener<Profile> listener,
                          Response.ErrorListener errorListener) {
        super(R.raw.get_profile, profileContext, listener, errorListener);
        Preconditions.checkNotNull(profileContext.token);
        Preconditions.checkNotNull(profileContext.userInfo);
        mProfile = profileContext.userInfo;
    }

    /**
     * Builds a name-to-value map. A repeated name keeps its last value, and an entry missing
     * "name" or "Value" throws, which fails the whole response.
     */
    private static Map<String, String> namedProps(JSONObject data) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONArray nameValues = Extractor.array(data, "NamedProperties");
        for (int i = 0, numberOfNamedProperties = nameValues.length(); i < numberOfNamedProperties; i++) {
            JSONObject namedValue = nameValues.getJSONObject(i);
            map.put(namedValue.getString("name"), namedValue.getString("Value"));
        }
        return map;
    }

    /**
     * True for null, empty, "false" and "0"; any other text, such as "true", "1" or "no", counts
     * as set.
     */
    private static boolean isFalsey(String s) {
        return Strings.isNullOrEmpty(s) || s.equals("false") || s.equals("0");
    }

    @Override
    protected Response<Profile> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            JSONObject raw = data.getJSONObject("Profile");
            Map<String, String> props = namedProps(raw);

            String[] audioLanguages = Extractor.arrayOfStrings(raw, "AudioLanguagePreferences");
            // Only the first preference is kept. A missing or empty array gives an empty string,
            // not null, and the same applies to subtitles below.
            if (audioLanguages != null && audioLanguages.length > 0) {
                mProfile.audioLanguage = audioLanguages[0];
            } else {
                mProfile.audioLanguage = "";
            }

            String[] subtitleLanguages = Extractor.arrayOfStrings(raw, "SubtitleLanguagePreferences");
            if (subtitleLanguages != null && subtitleLanguages.length > 0) {
                mProfile.subtitleLanguage = subtitleLanguages[0];
            } else {
                mProfile.subtitleLanguage = "";
            }

            mProfile.recommendationsEnabled = raw.optBoolean("PersonalizationOptIn", false);
            mProfile.color = props.get(KEY_COLOR);

            // Updated only while false, so once set to true it is never reset by a later response.
            if (!mProfile.isFirstInstallDone)
                mProfile.isFirstInstallDone = !isFalsey(props.get(KEY_FIRST_INSTALL));

            mProfile.viewingPeriods = raw.optString("ViewingPeriods", null);
            // optString with no default gives an empty string when Pin is absent, whereas
            // ViewingPeriods above falls back to null.
            mProfile.pin = raw.optString("Pin");
            mProfile.myClub = props.get(KEY_MY_CLUB);
            // parseBoolean is true only for "true", ignoring case; a missing key gives false.
            mProfile.hideUnsubscribedChannels = Boolean.parseBoolean(props.get(KEY_HIDE_UNSUBSCRIBED_CHANNELS));
            if (props.containsKey(KEY_DAY_PASS_PURCHASE_DATE)) {
                try {
                    String purchaseDateString = props.get(KEY_DAY_PASS_PURCHASE_DATE);
                    DateTimeFormatter formatter;
                    // A '.' at index 19 selects the parser with milliseconds. A shorter string
                    // makes charAt throw, which the first catch below handles.
                    if (purchaseDateString.charAt(SECONDS_AND_MILLISECONDS_SEPARATOR_INDEX) == '.') {
                        formatter = ISODateTimeFormat.dateTime();
                    } else {
                        formatter = ISODateTimeFormat.dateTimeNoMillis();
                    }
                    mProfile.dayPassPurchaseDate = DateTime.parse(purchaseDateString, formatter);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "Incorrect day pass purchase date format" + props.get(KEY_DAY_PASS_PURCHASE_DATE));
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }

            return Response.success(mProfile, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
