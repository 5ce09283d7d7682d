/*
 * Stand-in for the SSO sign-in service the app talks to (base path /V00/00): one account read from
 * sso-account.properties, the tokens it issues and checks (subscriber, profile, management; expires_in in
 * minutes; refresh, verify, log-off), the account's profiles kept in memory (list, read, create, update,
 * delete, PIN check with lockout, PIN-reset notice), and the home items and movies of sso-catalogue.json.
 */
package stubs.sso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import stubs.server.HttpsStandIn;

public class SsoStandIn extends HttpsStandIn {

    private static final String BASE = "/V00/00";

    /** The words the app looks for in error_description. */
    public static final String WRONG_PIN = "Falscher PIN. Bitte versuchen Sie es erneut.";
    public static final String LOCKED = "too_many_login_trys";
    public static final String INVALID_CREDENTIALS = "invalid_credentials";
    public static final String TOO_MANY_PROFILES = "ErrorTooManyProfiles";

    private static final long MINUTE = 60_000L;

    /** A profile as the server keeps it. */
    public static final class Profile {
        public final String id;
        public String nickname;
        public boolean isChild;
        public final boolean isMain;
        public String email;
        public String mobile;
        public String pin;
        public String language;
        public boolean pinProtected;
        public boolean adultPinProtected = true;
        public String purchaseAuthentication = "ProfilePinRequired";
        int failedPins;
        long lockedUntil;

        Profile(String id, String nickname, boolean isChild, boolean isMain) {
            this.id = id;
            this.nickname = nickname;
            this.isChild = isChild;
            this.isMain = isMain;
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("ProfileIdentificationGuid", id);
            json.put("Nickname", nickname);
            json.put("IsChildProfile", isChild);
            json.put("IsMainProfile", isMain);
            json.put("ProfileAuthentication", pinProtected ? "ProfilePinRequired" : "NoPinRequired");
            json.put("ManagementAuthentication", isChild ? "AdultAuthenticationRequired" : "ProfilePinRequired");
            json.put("AdultAuthentication", isChild ? "NotAllowed" : adultPinProtected ? "ProfilePinRequired" : "NoPinRequired");
            json.put("PurchaseAuthentication", purchaseAuthentication);
            if (email != null) {
                json.put("EMail", email);
            }
            if (mobile != null) {
                json.put("MobileNumber", mobile);
            }
            if (language != null) {
                json.put("Language", language);
            }
            return json;
        }
    }

    /** A token the server issued. */
    public static final class Token {
        public final String type;
        public final String profileId;
        public final String accessToken = UUID.randomUUID().toString();
        public final String refreshToken = UUID.randomUUID().toString();
        public final long expiresAt;

        Token(String type, String profileId, long expiresAt) {
            this.type = type;
            this.profileId = profileId;
            this.expiresAt = expiresAt;
        }
    }

    private final String username;
    private final String password;
    private final int tokenMinutes;
    private final int maxProfiles;
    private final int pinAttempts;
    private final int lockMinutes;
    private final JSONObject catalogue;

    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final List<String> pinResets = new ArrayList<>();

    /** The account of sso-account.properties and the data of sso-catalogue.json. */
    public SsoStandIn() throws IOException {
        this(load("/sso-account.properties"));
    }

    public SsoStandIn(Properties account) throws IOException {
        username = account.getProperty("username");
        password = account.getProperty("password");
        tokenMinutes = Integer.parseInt(account.getProperty("token.minutes", "60"));
        maxProfiles = Integer.parseInt(account.getProperty("profiles.max", "5"));
        pinAttempts = Integer.parseInt(account.getProperty("pin.attempts", "3"));
        lockMinutes = Integer.parseInt(account.getProperty("pin.lockMinutes", "5"));
        Profile main = new Profile(account.getProperty("main.id"), account.getProperty("main.nickname"), false, true);
        main.email = account.getProperty("main.email");
        main.mobile = account.getProperty("main.mobile");
        main.pin = account.getProperty("main.pin");
        main.language = account.getProperty("main.language");
        main.pinProtected = Boolean.parseBoolean(account.getProperty("main.pinProtected", "false"));
        profiles.put(main.id, main);
        try (InputStream in = SsoStandIn.class.getResourceAsStream("/sso-catalogue.json")) {
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("sso-catalogue.json", e);
        }
    }

    public static Properties load(String resource) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = SsoStandIn.class.getResourceAsStream(resource)) {
            properties.load(in);
        }
        return properties;
    }

    /** The account's profiles, main profile first. */
    public synchronized List<Profile> profiles() {
        return new ArrayList<>(profiles.values());
    }

    /** Adds a profile to the account, as the operator's back office would; its PIN opens it. */
    public synchronized Profile addProfile(String nickname, boolean isChild, String pin) {
        Profile profile = new Profile(UUID.randomUUID().toString(), nickname, isChild, false);
        profile.pin = pin;
        profiles.put(profile.id, profile);
        return profile;
    }

    /** Removes a profile from the account (no-op if it is gone already). */
    public synchronized void removeProfile(String id) {
        profiles.remove(id);
    }

    /** The access token string's token, or null if it was never issued or is revoked. */
    public synchronized Token token(String accessToken) {
        return tokens.get(accessToken);
    }

    /** The profile ids a PIN-reset notice was asked for, in order. */
    public synchronized List<String> pinResets() {
        return new ArrayList<>(pinResets);
    }

    @Override
    protected synchronized Reply respond(Request request) throws Exception {
        if (!request.path.startsWith(BASE + "/")) {
            return error(404, "not_found", request.path);
        }
        String path = request.path.substring(BASE.length());
        Map<String, String> form = "GET".equals(request.method) ? request.query : request.form;
        switch (path) {
            case "/Authorisation/GetToken":
                return getToken(form);
            case "/ManageToken/Token":
                return manageToken(form);
            case "/Subscriber/GetProfiles":
                return getProfiles(form);
            case "/UserProfile/GetProfile":
                return getProfile(form);
            case "/UserProfile/Create":
                return createProfile(form);
            case "/UserProfile/Update":
                return updateProfile(form);
            case "/UserProfile/Delete":
                return deleteProfile(form);
            case "/UserProfile/ResetPin":
                return resetPin(form);
            case "/Home/Items":
                return Reply.json(200, catalogue.getJSONArray("homeItems"));
            case "/Movies":
                return movies();
            default:
                if (path.startsWith("/Movies/")) {
                    return movie(path.substring("/Movies/".length()));
                }
                return error(404, "not_found", path);
        }
    }

    private Reply getToken(Map<String, String> form) throws Exception {
        String grant = String.valueOf(form.get("grant_type"));
        switch (grant) {
            case "password":
                if (username.equals(form.get("username")) && password.equals(form.get("password"))) {
                    return issue("subscriber", null);
                }
                return error(400, "invalid_grant", INVALID_CREDENTIALS);
            case "profile": {
                Token token = valid(form.get("token"));
                if (token == null || !("subscriber".equals(token.type) || "profile".equals(token.type))) {
                    return error(401, "invalid_token", "invalid_token");
                }
                Profile profile = profiles.get(form.get("profile_identification"));
                if (profile == null) {
                    return error(400, "invalid_request", "unknown_profile");
                }
                if (profile.pinProtected) {
                    Reply refused = checkPin(profile, form.get("pin_code"));
                    if (refused != null) {
                        return refused;
                    }
                }
                return issue("profile", profile.id);
            }
            case "profile_management": {
                Token token = valid(form.get("token"));
                if (token == null || !"profile".equals(token.type)) {
                    return error(401, "invalid_token", "invalid_token");
                }
                Profile profile = profiles.get(token.profileId);
                // A child profile is managed with the PIN of an adult profile.
                Profile pinOwner = profile.isChild ? profiles.get(form.get("adult_identification")) : profile;
                if (pinOwner == null || pinOwner.isChild) {
                    return error(400, "invalid_grant", INVALID_CREDENTIALS);
                }
                Reply refused = checkPin(pinOwner, form.get("pin_code"));
                if (refused != null) {
                    return refused;
                }
                return issue("management", profile.id);
            }
            case "refresh_token": {
                Token old = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                if (old == null) {
                    return error(400, "invalid_grant", "invalid_refresh_token");
                }
                tokens.remove(old.accessToken);
                return issue(old.type, old.profileId);
            }
            default:
                return error(400, "unsupported_grant_type", grant);
        }
    }

    private Reply manageToken(Map<String, String> form) throws Exception {
        String grant = String.valueOf(form.get("grant_type"));
        if ("verify_token".equals(grant)) {
            return valid(form.get("access_token")) != null
                    ? Reply.json(200, new JSONObject())
                    : error(401, "invalid_token", "invalid_token");
        } else if ("log_off".equals(grant)) {
            Token token = tokens.remove(String.valueOf(form.get("access_token")));
            if (token != null) {
                refreshTokens.remove(token.refreshToken);
            }
            return Reply.json(200, new JSONObject());
        }
        return error(400, "unsupported_grant_type", grant);
    }

    private Reply getProfiles(Map<String, String> query) throws Exception {
        Token token = valid(query.get("access_token"));
        if (token == null) {
            return error(401, "invalid_token", "invalid_token");
        }
        JSONArray array = new JSONArray();
        for (Profile profile : profiles.values()) {
            array.put(profile.toJson());
        }
        return Reply.json(200, array);
    }

    private Reply getProfile(Map<String, String> query) throws Exception {
        Token token = valid(query.get("access_token"));
        if (token == null || token.profileId == null) {
            return error(401, "invalid_token", "invalid_token");
        }
        return Reply.json(200, profiles.get(token.profileId).toJson());
    }

    private Reply createProfile(Map<String, String> form) throws Exception {
        if (management(form) == null) {
            return error(401, "invalid_token", "invalid_token");
        }
        if (profiles.size() >= maxProfiles) {
            return error(400, "invalid_request", TOO_MANY_PROFILES);
        }
        Profile profile = new Profile(UUID.randomUUID().toString(), form.get("Nickname"),
                Boolean.parseBoolean(form.get("IsChildProfile")), false);
        profile.email = form.get("EMail");
        profile.mobile = form.get("MobileNumber");
        profile.pin = form.get("PinCode");
        profile.pinProtected = Boolean.parseBoolean(form.get("IsProfilePinProtectionEnabled"));
        profiles.put(profile.id, profile);
        return Reply.json(200, profile.toJson());
    }

    private Reply updateProfile(Map<String, String> form) throws Exception {
        Token token = management(form);
        if (token == null) {
            return error(401, "invalid_token", "invalid_token");
        }
        Profile profile = profiles.get(token.profileId);
        for (Map.Entry<String, String> field : form.entrySet()) {
            String value = field.getValue();
            switch (field.getKey()) {
                case "Nickname": profile.nickname = value; break;
                case "EMail": profile.email = value; break;
                case "MobileNumber": profile.mobile = value; break;
                case "IsChildProfile": profile.isChild = Boolean.parseBoolean(value); break;
                case "PinCode": profile.pin = value; break;
                case "IsProfilePinProtectionEnabled": profile.pinProtected = Boolean.parseBoolean(value); break;
                case "IsAdultPinProtectionEnabled": profile.adultPinProtected = Boolean.parseBoolean(value); break;
                case "PurchasePinProtection": profile.purchaseAuthentication = value; break;
                default: break;
            }
        }
        return Reply.json(200, new JSONObject());
    }

    private Reply deleteProfile(Map<String, String> form) throws Exception {
        Token token = management(form);
        if (token == null) {
            return error(401, "invalid_token", "invalid_token");
        }
        profiles.remove(token.profileId);
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
            Token issued = it.next();
            if (token.profileId.equals(issued.profileId)) {
                refreshTokens.remove(issued.refreshToken);
                it.remove();
            }
        }
        return Reply.json(200, new JSONObject());
    }

    private Reply resetPin(Map<String, String> form) throws Exception {
        if (valid(form.get("access_token")) == null) {
            return error(401, "invalid_token", "invalid_token");
        }
        String profileId = form.get("profile_identification");
        if (profileId != null && !profiles.containsKey(profileId)) {
            return error(400, "invalid_request", "unknown_profile");
        }
        pinResets.add(profileId);
        JSONObject reply = new JSONObject();
        reply.put("notification_type", form.containsKey("notification_type") ? form.get("notification_type") : "EMail");
        return Reply.json(200, reply);
    }

    private Reply movies() throws Exception {
        JSONArray list = new JSONArray();
        JSONArray movies = catalogue.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            JSONObject movie = movies.getJSONObject(i);
            list.put(new JSONObject().put("id", movie.getInt("id")).put("title", movie.getString("title")));
        }
        return Reply.json(200, list);
    }

    private Reply movie(String id) throws Exception {
        JSONArray movies = catalogue.getJSONArray("movies");
        for (int i = 0; i < movies.length(); i++) {
            if (String.valueOf(movies.getJSONObject(i).getInt("id")).equals(id)) {
                return Reply.json(200, movies.getJSONObject(i));
            }
        }
        return error(404, "not_found", "movie " + id);
    }

    /** Null if the PIN opens the profile; else the wrong-PIN or locked reply. */
    private Reply checkPin(Profile profile, String pin) throws Exception {
        long now = System.currentTimeMillis();
        if (profile.lockedUntil > now) {
            return error(400, "invalid_grant", LOCKED);
        }
        if (profile.pin != null && profile.pin.equals(pin)) {
            profile.failedPins = 0;
            return null;
        }
        if (++profile.failedPins >= pinAttempts) {
            profile.failedPins = 0;
            profile.lockedUntil = now + lockMinutes * MINUTE;
            return error(400, "invalid_grant", LOCKED);
        }
        return error(400, "invalid_grant", WRONG_PIN);
    }

    private Token management(Map<String, String> form) {
        Token token = valid(form.get("access_token"));
        return token != null && "management".equals(token.type) ? token : null;
    }

    private Token valid(String accessToken) {
        Token token = tokens.get(accessToken);
        return token != null && token.expiresAt > System.currentTimeMillis() ? token : null;
    }

    private Reply issue(String type, String profileId) throws Exception {
        Token token = new Token(type, profileId, System.currentTimeMillis() + tokenMinutes * MINUTE);
        tokens.put(token.accessToken, token);
        refreshTokens.put(token.refreshToken, token);
        JSONObject json = new JSONObject();
        json.put("access_token", token.accessToken);
        json.put("token_type", type);
        json.put("refresh_token", token.refreshToken);
        json.put("expires_in", tokenMinutes);
        return Reply.json(200, json);
    }

    private static Reply error(int status, String error, String description) throws Exception {
        JSONObject json = new JSONObject();
        json.put("error", error);
        json.put("error_description", description);
        return Reply.json(status, json);
    }
}
