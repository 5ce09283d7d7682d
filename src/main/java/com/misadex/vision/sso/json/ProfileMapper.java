/*
 * Converts SSO profile JSON into Profile objects and translates authentication-type strings to and
 * from the AuthType enum. profilesFromJSON maps each array element through profileFromJSON. That
 * method reads the required identity and flags, then the four auth-type fields through
 * authTypeFromString, then the optional contact and language fields. Both directions of the
 * auth-type translation share the same four string constants and throw IllegalArgumentException
 * for any other value. So an unknown value from the server aborts the whole profile and, with it,
 * the whole list.
 */
package com.misadex.vision.sso.json;

import ch.brironex.tv.data.authentication.model.AuthType;
import ch.brironex.tv.data.authentication.model.Profile;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMapper {

    private static final String TAG = ProfileMapper.class.getSimpleName();

    /**
     * These are the key names exactly as they appear in the server's profile JSON.
     */
    private static final String FIELD_PROFILE_ID = "ProfileIdentificationGuid";
    private static final String FIELD_NICKNAME = "Nickname";
    private static final String FIELD_IS_CHILD_PROFILE = "IsChildProfile";
    private static final String FIELD_IS_MAIN_PROFILE = "IsMainProfile";
    /**
     * EMail and MobileNumber are public because they are reused as form parameter names when a
     * profile is created.
     */
    public static final String FIELD_EMAIL = "EMail";
    public static final String FIELD_MOBILE = "MobileNumber";

    private static final String FIELD_LANGUAGE = "Language";

    public static final String FIELD_PROFILE_AUTH = "ProfileAuthentication";
    private static final String FIELD_MANAGEMENT_AUTH = "ManagementAuthentication";
    public static final String FIELD_ADULT_AUTH = "AdultAuthentication";
    public static final String FIELD_PURCHASE_AUTH = "PurchaseAuthentication";

    /**
     * These are the wire values of the four auth types, and authTypeFromString and
     * authTypeToString must stay symmetric over them.
     */
    private static final String AUTH_TYPE_NO_PIN = "NoPinRequired";
    private static final String AUTH_TYPE_PROFILE_PIN = "ProfilePinRequired";
    private static final String AUTH_TYPE_ADULT = "AdultAuthenticationRequired";
    private static final String AUTH_TYPE_NOT_ALLOWED = "NotAllowed";

    public static List<Profile> profilesFromJSON(JSONArray response) throws JSONException {
        final List<Profile> profiles = new ArrayList<>();
        // The result keeps the array order, and an empty array yields an empty list. The first
        // malformed element throws, which discards the profiles already parsed.
        for (int i = 0; i < response.length(); i++) {
            JSONObject profileObject = response.getJSONObject(i);
            Profile profile = profileFromJSON(profileObject);
            profiles.add(profile);
        }
        return profiles;
    }

    public static Profile profileFromJSON(JSONObject response) throws JSONException {
        // getString and getBoolean throw JSONException when a key is missing, so the id, the
        // nickname and both flags are mandatory.
        String profileId = response.getString(FIELD_PROFILE_ID);
        String nickname = response.getString(FIELD_NICKNAME);
        boolean childProfile = response.getBoolean(FIELD_IS_CHILD_PROFILE);
        boolean mainProfile = response.getBoolean(FIELD_IS_MAIN_PROFILE);

        Profile profile = new Profile(profileId, nickname, childProfile, mainProfile);

        // The four auth types are mandatory too. An unrecognised string raises
        // IllegalArgumentException here rather than JSONException.
        profile.profileAuthType = authTypeFromString(response.getString(FIELD_PROFILE_AUTH));
        profile.managementAuthType = authTypeFromString(response.getString(FIELD_MANAGEMENT_AUTH));
        profile.adultAuthType = authTypeFromString(response.getString(FIELD_ADULT_AUTH));
        profile.purchaseAuthType = authTypeFromString(response.getString(FIELD_PURCHASE_AUTH));
        // optString returns an empty string for an absent key, so email and mobile come out empty
        // rather than null when the server omits them.
        profile.email = response.optString(FIELD_EMAIL);
        profile.mobile = response.optString(FIELD_MOBILE);

        // language is optional
        if (response.has(FIELD_LANGUAGE)){
            // The value is lower-cased before it is stored, so for example "DE" is kept as "de".
            profile.setLanguage(response.getString(FIELD_LANGUAGE).toLowerCase());
        }

        return profile;
    }

    /**
     * The constants are compared first, so a null input falls through to the exception instead of
     * a NullPointerException. nullToEmpty then shows it in the message as empty quotes.
     */
    public static AuthType authTypeFromString(String authType) {
        if (AUTH_TYPE_PROFILE_PIN.equals(authType)) {
            return AuthType.ProfilePinRequired;
        } else if (AUTH_TYPE_ADULT.equals(authType)) {
            return AuthType.AdultPinRequired;
        } else if (AUTH_TYPE_NO_PIN.equals(authType)) {
            return AuthType.NoPinRequired;
        } else if (AUTH_TYPE_NOT_ALLOWED.equals(authType)) {
            return AuthType.NotAllowed;
        } else {
            throw new IllegalArgumentException("authType \"" + Strings.nullToEmpty(authType) + "\" is undefined!");
        }
    }

    /**
     * This is the reverse mapping, using identity comparison on the enum. Any value outside the
     * four known constants throws IllegalArgumentException.
     */
    public static String authTypeToString(AuthType authType) {
        if (authType == AuthType.ProfilePinRequired) {
            return AUTH_TYPE_PROFILE_PIN;
        } else if (authType == AuthType.AdultPinRequired) {
            return AUTH_TYPE_ADULT;
        } else if (authType == AuthType.NoPinRequired) {
            return AUTH_TYPE_NO_PIN;
        } else if (authType == AuthType.NotAllowed) {
            return AUTH_TYPE_NOT_ALLOWED;
        } else {
            throw new IllegalArgumentException("authType \"" + authType.toString() + "\" is undefined!");
        }
    }

}
