/*
 * Stand-in for the Traxis TV data server (channels, programmes, titles, categories, recordings,
 * profiles...). It reads the XML bodies the app renders from its res/raw templates
 * (<Request op="..."> with one element per value) and answers in the JSON the app's mappers read,
 * from the data file traxis-data.json: programmes are laid out from the channels' schedules around
 * the current time, and the writes (recordings, reminders, wishlist, channel lists, blocked
 * channels, recording opt-in list, bookmarks, ratings, playing sessions, profile settings) change
 * its state. Entitlements come from the customer's subscriptions in the data; nothing is ever sold.
 * Posters and logos are a plain placeholder image, and a playing session's URL leads to a tiny HLS
 * playlist on this server: a channel's and its rolling buffer's are live (no end), a content's is as
 * long as its title (a recording's one 10 s segment); each lists the audio and subtitle languages its
 * channel or title has in the data (AudioTracks, SubtitleTracks).
 */
package stubs.traxis;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.server.HttpsStandIn;

public class TraxisStandIn extends HttpsStandIn {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter BASIC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssXX").withZone(ZoneOffset.UTC);
    private static final Pattern GENRE = Pattern.compile("MisadexDvbContentNibblesCS:2014:([0-9A-Za-z.]+)");
    private static final Pattern STATE = Pattern.compile("State(==|!=)(\\w+)");
    private static final String NOT_FOUND = "ERestServiceResourceNotFound";

    /** One programme: a title shown on a channel from start to end. */
    static final class Event {
        final String id, channelId, titleId;
        final Instant start, end;

        Event(String channelId, String titleId, Instant start, Instant end) {
            // as Traxis names an event: its programme, then after a comma its instance ("imi:")
            this.id = "ev_" + channelId + "_" + start.getEpochSecond() + ",imi:" + start.getEpochSecond();
            this.channelId = channelId;
            this.titleId = titleId;
            this.start = start;
            this.end = end;
        }
    }

    /** A recording the customer asked for: of an event, of a series, or of a channel's time span. */
    static final class Recording {
        String id, type, profileId, channelId, eventId, seriesId, interval;
        Instant start, end;
        /** How long each recording of a repeating time-based recording lasts. */
        Duration length;
        String guardStart = "PT0M", guardEnd = "PT0M";
        boolean personal, viewed;
        final List<Recording> children = new ArrayList<>();
    }

    /** A playing session opened by a playlist request. */
    static final class Session {
        String id, action = "Create";
        double offset;
        long seconds;
        boolean live;
        /** The channel or title played, whose tracks the playlist lists. */
        JSONObject source;
    }

    /** What each profile keeps. */
    static final class ProfileState {
        final Map<String, String> properties = new LinkedHashMap<>();
        final List<String> audio = new ArrayList<>(), subtitles = new ArrayList<>();
        String viewingPeriods, pin;
        boolean personalized;
        final Set<String> reminders = new LinkedHashSet<>(), wishlist = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Map<String, Long> bookmarks = new LinkedHashMap<>();
        final Map<String, Integer> ratings = new HashMap<>();
        final List<String> learned = new ArrayList<>();
    }

    private final JSONObject data;
    private final JSONObject customer;
    private final Map<String, JSONObject> titles = new LinkedHashMap<>();
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();
    private final Map<String, JSONObject> series = new LinkedHashMap<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();
    /** title id -> {series, season, episode ordinal} */
    private final Map<String, Object[]> episodes = new HashMap<>();
    private final Map<String, List<Event>> schedule = new LinkedHashMap<>();
    private final Map<String, Event> events = new HashMap<>();

    private final Map<String, Recording> recordings = new LinkedHashMap<>();
    private final Map<String, JSONObject> channelLists = new LinkedHashMap<>();
    private final Set<String> optInChannels = new LinkedHashSet<>();
    private final Set<String> devices = new LinkedHashSet<>();
    private final Map<String, ProfileState> profiles = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JSONObject> userActivity = new ArrayList<>();
    private final Map<String, Integer> handled = new HashMap<>();
    private Instant recordingOptInDate;
    private int nextId = 1;

    public TraxisStandIn() {
        this(TraxisStandIn.class.getResourceAsStream("/traxis-data.json"));
    }

    public TraxisStandIn(InputStream dataFile) {
        try (InputStream in = dataFile) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            customer = data.getJSONObject("customer");
            index(data.getJSONArray("titles"), titles);
            index(data.getJSONArray("channels"), channels);
            index(data.getJSONArray("series"), series);
            indexCategories(data.getJSONArray("categories"));
            for (JSONObject s : series.values()) {
                JSONArray seasons = s.getJSONArray("seasons");
                for (int i = 0; i < seasons.length(); i++) {
                    JSONArray eps = seasons.getJSONObject(i).getJSONArray("titles");
                    for (int e = 0; e < eps.length(); e++) {
                        episodes.put(eps.getString(e), new Object[]{s, seasons.getJSONObject(i), e + 1});
                    }
                }
            }
            if (customer.has("recordingOptInDaysAgo")) {
                recordingOptInDate = now().truncatedTo(ChronoUnit.DAYS).minus(Duration.ofDays(customer.getInt("recordingOptInDaysAgo")));
            }
            JSONArray lists = data.getJSONArray("channelLists");
            for (int i = 0; i < lists.length(); i++) {
                JSONObject list = lists.getJSONObject(i);
                channelLists.put(list.getString("id"), new JSONObject(list.toString()));
            }
            layOutProgrammes();
        } catch (Exception e) {
            throw new IllegalStateException("traxis-data.json: " + e, e);
        }
    }

    private static void index(JSONArray array, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
    }

    private void indexCategories(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject category = array.getJSONObject(i);
            categories.put(category.getString("id"), category);
            if (category.has("children")) {
                indexCategories(category.getJSONArray("children"));
            }
        }
    }

    /** Each channel's schedule repeats from eight days back to fifteen days ahead (the EPG shows -7..+14 days). */
    private void layOutProgrammes() throws JSONException {
        Instant from = now().truncatedTo(ChronoUnit.DAYS).minus(Duration.ofDays(8));
        Instant until = now().plus(Duration.ofDays(15));
        for (JSONObject channel : channels.values()) {
            JSONArray slots = channel.getJSONArray("schedule");
            List<Event> list = new ArrayList<>();
            Instant t = from;
            for (int i = 0; t.isBefore(until); i++) {
                String titleId = slots.getString(i % slots.length());
                Instant end = t.plusSeconds(titles.get(titleId).getInt("DurationInSeconds"));
                Event event = new Event(channel.getString("id"), titleId, t, end);
                list.add(event);
                events.put(event.id, event);
                t = end;
            }
            schedule.put(channel.getString("id"), list);
        }
    }

    protected Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    // ---- HTTP ----

    @Override
    protected synchronized Reply respond(Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/traxis/web")) {
            return query(request);
        } else if (path.startsWith("/traxis/logUserActivity")) {
            return query(request);
        } else if (path.startsWith("/images/")) {
            return new Reply(200, "image/png", placeholder());
        } else if (path.startsWith("/stream/") || path.startsWith("/_RB_")) {
            // a content's stream lasts as long as its title; a channel's goes on (live); any other is one 10 s segment
            Session session = sessions.get(path.startsWith("/_RB_")
                    ? new String(Base64.getDecoder().decode(path.substring(5)), StandardCharsets.UTF_8).split("#")[2]
                    : path.replaceFirst("^/stream/([^.]*).*", "$1"));
            long seconds = session != null && session.seconds > 0 ? session.seconds : 10;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (String kind : new String[] {"AUDIO", "SUBTITLES"}) {
                JSONArray languages = session == null || session.source == null ? null
                        : session.source.optJSONArray(kind.equals("AUDIO") ? "AudioTracks" : "SubtitleTracks");
                for (int i = 0; languages != null && i < languages.length(); i++) {
                    playlist.append("#EXT-X-MEDIA:TYPE=").append(kind).append(",GROUP-ID=\"").append(kind.toLowerCase())
                            .append("\",NAME=\"").append(languages.getString(i)).append("\",LANGUAGE=\"").append(languages.getString(i)).append("\"\n");
                }
            }
            playlist.append("#EXTINF:").append(seconds).append(".0,\n/segment/0.ts\n").append(session != null && session.live ? "" : "#EXT-X-ENDLIST\n");
            return new Reply(200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/segment/")) {
            // Each segment is a single 188-byte MPEG-TS packet that holds only the 0x47 sync byte
            // and zeros, so a player gets no picture or sound from this stub, unlike a real
            // streaming server, whose segments carry encoded media.
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            return new Reply(200, "video/mp2t", packet);
        }
        return error(404, NOT_FOUND, "No resource at " + path);
    }

    private static byte[] placeholder() throws Exception {
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 9; y++) {
                image.setRGB(x, y, new Color(0x55, 0x66, 0x77).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Reply json(Object body) {
        return Reply.json(200, body);
    }

    /** What the server answers to a write that returns nothing: the app's Void requests read no body. */
    static Reply empty() {
        return new Reply(204, null, new byte[0]);
    }

    static Reply error(int status, String internalError, String message) throws JSONException {
        return Reply.json(status, new JSONObject().put("Error",
                new JSONObject().put("InternalError", internalError).put("Message", message)));
    }

    /** The values of one rendered template: each child element's text, repeated elements in order. */
    static final class Params {
        final String op;
        final Map<String, List<String>> values = new LinkedHashMap<>();
        final Element root;

        Params(String xml) throws Exception {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            op = root.getAttribute("op");
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i) instanceof Element) {
                    Element e = (Element) nodes.item(i);
                    values.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add(e.getTextContent().trim());
                }
            }
        }

        String get(String key) {
            List<String> list = values.get(key);
            return list == null ? null : list.get(0);
        }

        List<String> all(String key) {
            return values.getOrDefault(key, new ArrayList<>());
        }

        boolean flag(String key) {
            return "true".equals(get(key));
        }

        int number(String key, int otherwise) {
            return get(key) == null ? otherwise : Integer.parseInt(get(key));
        }

        Instant date(String key) {
            return get(key) == null ? null : DATE.parse(get(key), Instant::from);
        }
    }

    /** Writes whose replies carry nothing (the app reads them as empty: VoidTraxisRequest). */
    private static final Set<String> NO_CONTENT = Set.of("add_all_channels_to_recording_optin_channel_list",
            "add_multiple_channels_to_recording_optin_channel_list", "delete_multiple_channels_from_recording_optin_channel_list",
            "clear_recording_opt_in_date", "update_blocked_channel", "update_multiple_blocked_channels", "create_bookmark",
            "delete_bookmark", "delete_multiple_recordings", "create_private_recording", "delete_private_recording",
            "delete_multiple_event_reminders", "create_title_on_wishlist", "delete_title_on_wishlist",
            "delete_multiple_titles_on_wishlist", "create_like", "create_dislike", "update_profile", "update_named_property",
            "update_languages", "delete_languages", "update_viewing_periods");

    private Reply query(Request request) throws Exception {
        Reply reply = answer(request);
        return reply.status == 200 && NO_CONTENT.contains(new Params(request.body).op) ? new Reply(204, null, new byte[0]) : reply;
    }

    private Reply answer(Request request) throws Exception {
        if (request.body == null || request.body.isEmpty()) {
            return error(400, "EInvalidRequest", "Empty request body");
        }
        Params p = new Params(request.body);
        handled.merge(p.op, 1, Integer::sum);
        String profileId = p.get("profileId");
        ProfileState profile = profile(profileId);
        switch (p.op) {
            // ---- channels and programmes ----
            case "get_channels": {
                JSONArray list = new JSONArray();
                for (JSONObject c : channels.values()) {
                    boolean blocked = profile.blocked.contains(c.getString("id"));
                    if ((p.flag("excludeBlocked") && blocked) || (p.flag("excludeAdult") && c.optBoolean("IsAdult"))) {
                        continue;
                    }
                    list.put(channel(c, profile));
                }
                return json(wrap("Channels", "Channel", list));
            }
            case "get_my_sports_channels": {
                JSONArray list = new JSONArray();
                for (JSONObject c : channels.values()) {
                    if (nameMatches(c, "Name^mysport")) {
                        list.put(channel(c, profile));
                    }
                }
                return json(wrap("Channels", "Channel", list));
            }
            case "get_channels_with_events":
            case "get_my_sports_channels_with_events": {
                Instant start = p.date("startDate"), end = p.date("endDate");
                int perChannel = p.number("numberOfItemsPerChannel", Integer.MAX_VALUE);
                String nameFilter = p.get("channelNameFilter"), team = p.get("teamCode");
                JSONArray list = new JSONArray();
                for (JSONObject c : channels.values()) {
                    if (nameFilter != null && !nameMatches(c, nameFilter)) {
                        continue;
                    }
                    JSONArray evs = new JSONArray();
                    for (Event e : between(c.getString("id"), start, end)) {
                        if (evs.length() >= perChannel) {
                            break;
                        }
                        if ((team == null || playsIn(e, team)) && (!p.flag("onlyLiveEvents") || isLive(e))) {
                            evs.put(event(e, profile, false));
                        }
                    }
                    JSONObject ch = nameFilter != null ? channel(c, profile) : new JSONObject().put("id", c.getString("id"));
                    list.put(ch.put("Events", list(evs).put("Event", evs)));
                }
                return json(wrap("Channels", "Channel", list));
            }
            case "get_channel_with_events": {
                JSONArray evs = new JSONArray();
                for (Event e : between(p.get("channelId"), p.date("startDate"), p.date("endDate"))) {
                    if (genreMatches(e.titleId, p.get("filter"))) {
                        evs.put(event(e, profile, false));
                    }
                }
                return json(wrap("Events", "Event", evs));
            }
            case "get_events": {
                Instant start = p.date("startDate"), end = p.date("endDate");
                List<Event> found = new ArrayList<>();
                for (String channelId : channels.keySet()) {
                    for (Event e : between(channelId, start, end)) {
                        if (genreMatches(e.titleId, p.get("filter"))) {
                            found.add(e);
                        }
                    }
                }
                found.sort(Comparator.comparing((Event e) -> e.start));
                JSONArray evs = new JSONArray();
                for (Event e : found) {
                    evs.put(event(e, profile, false));
                }
                return json(wrap("Events", "Event", evs));
            }
            case "get_current_event":
            case "get_my_sports_channel_with_current_event": {
                JSONObject c = channels.get(p.get("channelId"));
                if (c == null) {
                    return error(404, NOT_FOUND, "Channel " + p.get("channelId"));
                }
                JSONArray pf = new JSONArray();
                for (Event e : between(c.getString("id"), now(), now().plus(Duration.ofHours(12)))) {
                    if (pf.length() < 2) {
                        pf.put(event(e, profile, false));
                    }
                }
                return json(new JSONObject().put("Channel", channel(c, profile).put("Pf", new JSONObject().put("Event", pf))));
            }
            case "get_event":
            case "get_my_sports_event": {
                Event e = events.get(p.get("eventId"));
                if (e == null) {
                    return error(404, NOT_FOUND, "Event " + p.get("eventId"));
                }
                return json(new JSONObject().put("Event", event(e, profile, true)));
            }
            case "get_events_by_ids": {
                JSONArray evs = new JSONArray();
                for (String id : p.all("eventIds")) {
                    if (events.containsKey(id)) {
                        evs.put(event(events.get(id), profile, true));
                    }
                }
                return json(wrap("Events", "Event", evs));
            }

            // ---- titles, series, categories ----
            case "get_title_with_contents_and_products":
            case "get_title_metadata": {
                JSONObject t = titles.get(p.get("titleId"));
                if (t == null) {
                    return error(404, NOT_FOUND, "Title " + p.get("titleId"));
                }
                return json(new JSONObject().put("Title", title(t, profile, true)));
            }
            case "get_last_viewed_title": {
                JSONArray list = new JSONArray();
                List<String> viewed = new ArrayList<>(profile.bookmarks.keySet());
                if (!viewed.isEmpty()) {
                    list.put(title(titles.get(viewed.get(viewed.size() - 1)), profile, true));
                }
                return json(wrap("Titles", "Title", list));
            }
            case "get_series_with_titles_contents_and_products": {
                JSONObject s = seriesJson(p.get("seriesId"), profile);
                return s == null ? error(404, NOT_FOUND, "Series " + p.get("seriesId")) : json(new JSONObject().put("Series", s));
            }
            case "get_category_with_titles_contents_and_products": {
                JSONObject c = category(p.get("categoryId"));
                if (c == null) {
                    return error(404, NOT_FOUND, "Category " + p.get("categoryId"));
                }
                List<JSONObject> found = new ArrayList<>();
                for (String id : ids(c, "titles")) {
                    if (genreMatches(id, p.get("filter")) && !(p.flag("excludeAdult") && titles.get(id).optBoolean("IsAdult"))) {
                        found.add(titles.get(id));
                    }
                }
                if ("Name".equals(p.get("sortBy"))) {
                    found.sort(Comparator.comparing((JSONObject t) -> t.optString("Name")));
                }
                int offset = p.number("offset", 0), limit = Math.min(p.number("limit", 100), p.number("maxResults", 100));
                JSONArray page = new JSONArray();
                for (int i = offset; i < found.size() && page.length() < limit; i++) {
                    page.put(title(found.get(i), profile, true));
                }
                JSONObject body = categoryHead(c).put("Titles", new JSONObject().put("resultCount", found.size()).put("Title", page));
                return json(new JSONObject().put("Category", body));
            }
            case "get_category_with_series_and_titles": {
                JSONObject c = category(p.get("categoryId"));
                return c == null ? error(404, NOT_FOUND, "Category " + p.get("categoryId"))
                        : json(new JSONObject().put("Category", categoryWithSeries(c, profile)));
            }
            case "get_category_with_child_categories_and_series": {
                JSONObject c = category(p.get("categoryId"));
                if (c == null) {
                    return error(404, NOT_FOUND, "Category " + p.get("categoryId"));
                }
                JSONArray children = new JSONArray();
                for (JSONObject child : children(c)) {
                    children.put(categoryWithSeries(child, profile));
                }
                return json(new JSONObject().put("Category", categoryHead(c).put("ChildCategories", list(children).put("Category", children))));
            }
            case "get_child_categories_with_count": {
                JSONObject c = category(p.get("categoryId"));
                if (c == null) {
                    return error(404, NOT_FOUND, "Category " + p.get("categoryId"));
                }
                JSONArray groups = new JSONArray();
                for (JSONObject group : children(c)) {
                    if (p.get("categoryType") != null && !hasProperty(group, p.get("categoryType"))) {
                        continue;
                    }
                    JSONArray counted = new JSONArray();
                    for (JSONObject child : children(group)) {
                        int count = 0;
                        for (String id : ids(child, "titles")) {
                            count += genreMatches(id, p.get("filter")) ? 1 : 0;
                        }
                        counted.put(categoryHead(child).put("Titles", new JSONObject().put("resultCount", count)));
                    }
                    groups.put(categoryHead(group).put("ChildCategories", list(counted).put("Category", counted)));
                }
                return json(new JSONObject().put("Category", categoryHead(c).put("ChildCategories", list(groups).put("Category", groups))));
            }
            case "get_landing_category_with_titles_contents_and_products":
            case "get_personal_page_categories":
            case "get_my_sports_category": {
                JSONObject c = category(p.get("categoryId"));
                return c == null ? error(404, NOT_FOUND, "Category " + p.get("categoryId"))
                        : json(new JSONObject().put("Category", categoryTree(c, profile, 2)));
            }
            case "get_category_softlinks": {
                JSONArray links = data.getJSONArray("softLinks");
                JSONObject holder = new JSONObject().put("SoftLinks", list(links).put("SoftLink", links));
                return json(wrap("Categories", "Category", new JSONArray().put(holder)));
            }

            // ---- search and recommendations ----
            case "search_query":
                return json(results(search(p, profile), p, profile));
            case "get_recommendations":
            case "get_title_recommendations":
                return json(results(recommend(p, profile), p, profile));
            case "create_learn_action": {
                String titleId = stripSource(p.get("titleId"));
                if (titleId != null) {
                    profile.learned.add(titleId);
                }
                return json(new JSONObject());
            }
            case "create_like":
            case "create_dislike":
                profile.ratings.put(p.get("resourceId"), p.op.equals("create_like") ? 1 : -1);
                return json(new JSONObject());

            // ---- customer, device, profile ----
            case "get_customer": {
                JSONObject c = new JSONObject().put("id", customer.getString("id"))
                        .put("IsBarred", customer.getBoolean("IsBarred"))
                        .put("NpvrQuota", customer.getInt("NpvrQuota"))
                        .put("NpvrQuotaRemaining", quotaRemaining())
                        .put("Aliases", new JSONObject().put("Alias", new JSONArray().put(new JSONObject()
                                .put("type", "IngestId").put("authority", "Traxis").put("Value", customer.getString("crmId")))));
                if (recordingOptInDate != null) {
                    c.put("RecordingOptInDate", DATE.format(recordingOptInDate));
                }
                return json(wrap("Customers", "Customer", new JSONArray().put(c)));
            }
            case "clear_recording_opt_in_date":
                recordingOptInDate = null;
                return empty();
            case "get_cpe":
                return devices.contains(p.get("deviceId"))
                        ? json(new JSONObject().put("Cpe", new JSONObject().put("id", p.get("deviceId"))))
                        : error(404, NOT_FOUND, "Cpe " + p.get("deviceId"));
            case "create_cpe":
                if (!devices.contains(p.get("deviceId")) && devices.size() >= customer.getInt("maxDevices")) {
                    return error(400, "EPolicyDenied", "Maximum number of not back-office managed devices reached");
                }
                devices.add(p.get("deviceId"));
                return json(new JSONObject().put("Cpe", new JSONObject().put("id", p.get("deviceId")).put("Name", p.get("name"))));
            case "get_linked_profiles": {
                JSONArray linked = data.getJSONObject("linkedProfiles").optJSONArray(p.get("linkType"));
                JSONArray list = new JSONArray();
                for (int i = 0; linked != null && i < linked.length(); i++) {
                    list.put(new JSONObject().put("id", linked.getString(i)));
                }
                return json(wrap("Profiles", "Profile", list));
            }
            case "get_profile":
                return json(new JSONObject().put("Profile", profileJson(profileId, profile)));
            case "update_profile":
                profile.personalized = p.flag("personalized");
                return json(new JSONObject().put("Profile", new JSONObject().put("id", profileId)));
            case "update_named_property":
                if (p.get("value") == null) {
                    profile.properties.remove(p.get("property"));
                } else {
                    profile.properties.put(p.get("property"), p.get("value"));
                }
                return json(new JSONObject().put("Profile", new JSONObject().put("id", profileId)));
            case "update_languages":
            case "delete_languages": {
                List<String> target = "Audio".equals(p.get("type")) ? profile.audio : profile.subtitles;
                target.clear();
                target.addAll(p.all("Audio".equals(p.get("type")) ? "audioLanguages" : "subtitleLanguages"));
                return json(new JSONObject().put("Profile", new JSONObject().put("id", profileId)));
            }
            case "update_viewing_periods":
                profile.viewingPeriods = p.get("viewingPeriods");
                return json(new JSONObject().put("Profile", new JSONObject().put("id", profileId)));

            // ---- channel lists, blocked channels, recording opt-in list ----
            case "get_channel_lists": {
                JSONArray list = new JSONArray();
                for (JSONObject cl : channelLists.values()) {
                    if (visible(cl, profileId) && !(p.flag("excludeEmpty") && cl.getJSONArray("channels").length() == 0)) {
                        list.put(channelList(cl, profileId));
                    }
                }
                return json(wrap("ChannelLists", "ChannelList", list));
            }
            case "get_channel_list": {
                JSONObject cl = channelLists.get(p.get("channelListId"));
                return cl == null || !visible(cl, profileId) ? error(404, NOT_FOUND, "ChannelList " + p.get("channelListId"))
                        : json(new JSONObject().put("ChannelList", channelList(cl, profileId)));
            }
            case "create_channel_list": {
                String id = "cl" + nextId++;
                channelLists.put(id, new JSONObject().put("id", id).put("Name", p.get("name"))
                        .put("ProfileId", profileId).put("channels", new JSONArray()));
                return json(new JSONObject().put("ChannelList", new JSONObject().put("id", id)));
            }
            case "update_channel_list":
            case "delete_channel_list":
            case "create_channel_in_channel_list":
            case "delete_channel_from_channel_list":
            case "create_private_channel_list":
            case "delete_private_channel_list":
                return changeChannelList(p, profileId);
            case "update_blocked_channel":
            case "update_multiple_blocked_channels": {
                List<String> ids = p.op.equals("update_blocked_channel") ? p.all("channelId") : p.all("channel_ids");
                for (String id : ids) {
                    if ("AddToPersonalBlockedChannelList".equals(p.get("action"))) {
                        profile.blocked.add(id);
                    } else {
                        profile.blocked.remove(id);
                    }
                }
                return empty();
            }
            case "add_all_channels_to_recording_optin_channel_list":
                optInChannels.addAll(channels.keySet());
                return empty();
            case "add_multiple_channels_to_recording_optin_channel_list":
                optInChannels.addAll(p.all("channel_ids"));
                return empty();
            case "delete_all_channels_from_recording_optin_channel_list":
                optInChannels.clear();
                return empty();
            case "delete_multiple_channels_from_recording_optin_channel_list":
                optInChannels.removeAll(p.all("channel_ids"));
                return empty();

            // ---- reminders, wishlist, bookmarks ----
            case "create_event_reminder":
                if (!events.containsKey(p.get("eventId"))) {
                    return error(404, NOT_FOUND, "Event " + p.get("eventId"));
                }
                profile.reminders.add(p.get("eventId"));
                return json(new JSONObject());
            case "delete_event_reminder":
                profile.reminders.remove(p.get("eventId"));
                return json(new JSONObject());
            case "delete_multiple_event_reminders":
                profile.reminders.removeAll(p.all("eventIds"));
                return json(new JSONObject());
            case "get_reminders": {
                JSONArray list = new JSONArray();
                for (String id : profile.reminders) {
                    list.put(event(events.get(id), profile, true));
                }
                return json(wrap("Events", "Event", list));
            }
            case "create_title_on_wishlist":
                if (!titles.containsKey(p.get("titleId"))) {
                    return error(404, NOT_FOUND, "Title " + p.get("titleId"));
                }
                profile.wishlist.add(p.get("titleId"));
                return json(new JSONObject());
            case "delete_title_on_wishlist":
                profile.wishlist.remove(p.get("titleId"));
                return json(new JSONObject());
            case "delete_multiple_titles_on_wishlist":
                profile.wishlist.removeAll(p.all("titleIds"));
                return json(new JSONObject());
            case "get_wishlist": {
                List<JSONObject> list = new ArrayList<>();
                for (String id : profile.wishlist) {
                    list.add(titles.get(id));
                }
                if ("Name".equals(p.get("sortBy"))) {
                    list.sort(Comparator.comparing((JSONObject t) -> t.optString("Name")));
                }
                JSONArray out = new JSONArray();
                for (JSONObject t : list.subList(0, Math.min(list.size(), p.number("limit", list.size())))) {
                    out.put(title(t, profile, true));
                }
                return json(wrap("Titles", "Title", out));
            }
            case "get_wishlist_epg": {
                // the EPG wishlist: the programmes with a reminder that have not ended
                JSONArray out = new JSONArray();
                for (String id : profile.reminders) {
                    Event e = events.get(id);
                    if (e.end.isAfter(now()) && out.length() < p.number("limit", 100)) {
                        out.put(event(e, profile, true));
                    }
                }
                return json(wrap("Events", "Event", out));
            }
            case "create_bookmark":
                profile.bookmarks.remove(p.get("resourceId"));
                profile.bookmarks.put(p.get("resourceId"), Long.parseLong(p.get("time")));
                return json(new JSONObject());
            case "delete_bookmark":
                profile.bookmarks.remove(p.get("resourceId"));
                return json(new JSONObject());

            // ---- recordings ----
            case "create_event_recording":
            case "create_series_recording":
            case "create_time_based_recording":
                return createRecording(p, profileId);
            case "get_recordings":
            case "get_private_recordings":
            case "get_recording_latest":
            case "get_recordings_for_event":
            case "get_recordings_for_series":
            case "get_recordings_indication":
                return json(wrap("Recordings", "Recording", listRecordings(p, profileId, profile)));
            case "get_child_recordings": {
                Recording r = recordings.get(p.get("recordingId"));
                if (r == null) {
                    return error(404, NOT_FOUND, "Recording " + p.get("recordingId"));
                }
                List<Recording> children = new ArrayList<>();
                for (Recording child : children(r)) {
                    if (stateMatches(child, p.get("stateFilter")) && (!p.flag("watchedOnly") || child.viewed)) {
                        children.add(child);
                    }
                }
                children.sort(Comparator.comparing((Recording c) -> c.start));
                if (p.get("sortBy") != null && p.get("sortBy").startsWith("~")) {
                    java.util.Collections.reverse(children);
                }
                return json(new JSONObject().put("Recording", recording(r, profile, children)));
            }
            case "cancel_recording":
            case "delete_recording": {
                Recording r = recordings.remove(p.get("recordingId"));
                return r == null ? error(404, NOT_FOUND, "Recording " + p.get("recordingId")) : json(new JSONObject());
            }
            case "delete_multiple_recordings":
                recordings.keySet().removeAll(p.all("recording_ids"));
                return empty();
            case "delete_all_recordings":
                recordings.values().removeIf(r -> profileId == null || profileId.equals(r.profileId));
                return json(new JSONObject());
            case "create_private_recording":
            case "delete_private_recording": {
                Recording r = recordings.get(p.get("recordingId"));
                if (r == null) {
                    return error(404, NOT_FOUND, "Recording " + p.get("recordingId"));
                }
                r.personal = p.op.startsWith("create");
                return json(new JSONObject());
            }

            // ---- playing ----
            case "create_channel_playlist":
            case "create_rolling_playlist":
            case "create_content_playlist":
                return playlist(p);
            case "update_session": {
                Session s = sessions.get(p.get("sessionId"));
                if (s == null) {
                    return error(404, NOT_FOUND, "Session " + p.get("sessionId"));
                }
                s.action = p.get("action");
                s.offset = Double.parseDouble(p.get("timeOffset"));
                if ("Delete".equals(s.action)) {
                    sessions.remove(s.id);
                }
                return json(new JSONObject().put("Session", new JSONObject().put("id", s.id)));
            }
            case "activity_log":
                userActivity.add(userActivity(p));
                return empty();
            default:
                return error(400, "EInvalidRequest", "Unknown request " + p.op);
        }
    }

    // ---- JSON building ----

    static JSONObject list(JSONArray items) throws JSONException {
        return new JSONObject().put("resultCount", items.length());
    }

    static JSONObject wrap(String outer, String inner, JSONArray items) throws JSONException {
        return new JSONObject().put(outer, list(items).put(inner, items));
    }

    private String url(String path) {
        return "https://" + host() + path;
    }

    private JSONObject pictures(String kind, String id) throws JSONException {
        return new JSONObject().put("Picture", new JSONArray().put(new JSONObject().put("Value", url("/images/" + kind + "/" + id + ".png"))));
    }

    /** The customer of the data file; a test may change its fields (IsBarred, NpvrQuota). */
    public synchronized JSONObject customer() {
        return customer;
    }

    /** A profile's state; requests sent without a profile share one. */
    private ProfileState profile(String id) throws JSONException {
        ProfileState state = profiles.get(String.valueOf(id));
        if (state == null) {
            state = new ProfileState();
            JSONObject defaults = data.getJSONObject("profileDefaults");
            JSONObject props = defaults.getJSONObject("NamedProperties");
            for (String key : props.keySet()) {
                state.properties.put(key, props.getString(key));
            }
            JSONArray audio = defaults.getJSONArray("AudioLanguages"), subtitles = defaults.getJSONArray("SubtitleLanguages");
            for (int i = 0; i < audio.length(); i++) {
                state.audio.add(audio.getString(i));
            }
            for (int i = 0; i < subtitles.length(); i++) {
                state.subtitles.add(subtitles.getString(i));
            }
            state.viewingPeriods = defaults.getString("ViewingPeriods");
            state.pin = defaults.getString("Pin");
            state.personalized = defaults.getBoolean("PersonalizationOptIn");
            profiles.put(String.valueOf(id), state);
        }
        return state;
    }

    private JSONObject profileJson(String id, ProfileState state) throws JSONException {
        JSONArray props = new JSONArray();
        for (Map.Entry<String, String> e : state.properties.entrySet()) {
            props.put(new JSONObject().put("name", e.getKey()).put("Value", e.getValue()));
        }
        return new JSONObject().put("id", id)
                .put("NamedProperties", list(props).put("Property", props))
                .put("AudioLanguagePreferences", new JSONObject().put("AudioLanguagePreference", new JSONArray(state.audio)))
                .put("SubtitleLanguagePreferences", new JSONObject().put("SubtitleLanguagePreference", new JSONArray(state.subtitles)))
                .put("PersonalizationOptIn", state.personalized)
                .put("ViewingPeriods", state.viewingPeriods)
                .put("Pin", state.pin);
    }

    private boolean subscribed(String productId) throws JSONException {
        JSONArray subscriptions = customer.getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            if (subscriptions.getString(i).equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /** A channel as the mappers read it; only the products the customer subscribes to are listed. */
    private JSONObject channel(JSONObject c, ProfileState profile) throws JSONException {
        String id = c.getString("id");
        JSONObject out = new JSONObject().put("id", id).put("Name", c.getString("Name"))
                .put("LogicalChannelNumber", c.getInt("LogicalChannelNumber"))
                .put("IsAdult", c.optBoolean("IsAdult"))
                .put("IsViewableOnCpe", true)
                .put("IsNetworkRecordingAllowed", c.optBoolean("IsNetworkRecordingAllowed", true))
                .put("IsOnRecordingOptinList", optInChannels.contains(id))
                .put("Blocked", profile.blocked.contains(id))
                .put("Pictures", pictures("logo", id));
        JSONArray products = new JSONArray();
        JSONArray offered = c.getJSONArray("products");
        for (int i = 0; i < offered.length(); i++) {
            JSONObject product = offered.getJSONObject(i);
            if (subscribed(product.getString("id"))) {
                products.put(new JSONObject(product.toString()).put("EntitlementState", "Entitled")
                        .put("EntitlementStart", DATE.format(now().truncatedTo(ChronoUnit.DAYS).minus(Duration.ofDays(30))))
                        .put("EntitlementEnd", DATE.format(now().truncatedTo(ChronoUnit.DAYS).plus(Duration.ofDays(365)))));
            }
        }
        out.put("Products", list(products).put("Product", products));
        if (c.has("rollingBuffer")) {
            JSONArray buffers = new JSONArray().put(new JSONObject().put("id", "rb_" + id).put("Products", new JSONObject()
                    .put("Product", new JSONArray().put(new JSONObject().put("RelationDurationIntoPast", c.getString("rollingBuffer"))))));
            out.put("RollingBuffers", list(buffers).put("RollingBuffer", buffers));
        }
        return out;
    }

    /** The title's episode data, personal fields, poster and, when asked, its contents with their entitlement. */
    private JSONObject title(JSONObject t, ProfileState profile, boolean withContents) throws JSONException {
        String id = t.getString("id");
        JSONObject out = new JSONObject(t.toString());
        out.remove("Contents");
        out.remove("popularity");
        out.remove("liveBroadcast");
        out.put("Pictures", pictures("poster", id))
                .put("OnWishList", profile.wishlist.contains(id))
                .put("PersonalBookmark", profile.bookmarks.getOrDefault(id, 0L))
                .put("PersonalRating", profile.ratings.getOrDefault(id, 0));
        Object[] episode = episodes.get(id);
        if (episode != null) {
            JSONObject s = (JSONObject) episode[0], season = (JSONObject) episode[1];
            JSONObject parent = new JSONObject().put("id", s.getString("id")).put("Name", s.getString("Name"))
                    .put("RelationOrdinal", season.getInt("ordinal"));
            JSONObject seasonJson = new JSONObject().put("id", season.getString("id")).put("Type", "Series")
                    .put("Name", s.getString("Name")).put("RelationOrdinal", episode[2])
                    .put("ParentSeriesCollection", new JSONObject().put("Series", new JSONArray().put(parent)));
            out.put("SeriesCollection", new JSONObject().put("resultCount", 1).put("Series", new JSONArray().put(seasonJson)));
        }
        if (withContents && t.has("Contents")) {
            JSONArray contents = new JSONArray();
            JSONArray given = t.getJSONArray("Contents");
            for (int i = 0; i < given.length(); i++) {
                JSONObject content = new JSONObject(given.getJSONObject(i).toString());
                JSONArray products = content.getJSONArray("Products");
                for (int j = 0; j < products.length(); j++) {
                    JSONObject product = products.getJSONObject(j);
                    boolean entitled = "Free".equals(product.optString("Type")) || subscribed(product.getString("id"));
                    product.put("EntitlementState", entitled ? "Entitled" : "NotEntitled");
                }
                content.put("Products", list(products).put("Product", products));
                contents.put(content);
            }
            out.put("Contents", list(contents).put("Content", contents));
        }
        return out;
    }

    private JSONObject event(Event e, ProfileState profile, boolean withChannel) throws JSONException {
        JSONObject c = channels.get(e.channelId);
        Recording recording = recordingOf(e);
        JSONObject out = new JSONObject().put("id", e.id).put("TitleId", e.titleId).put("ChannelId", e.channelId)
                .put("AvailabilityStart", DATE.format(e.start)).put("AvailabilityEnd", DATE.format(e.end))
                .put("IsHD", c.optBoolean("IsHD")).put("AspectRatio", "16:9")
                .put("IsNetworkRecordingAllowed", c.optBoolean("IsNetworkRecordingAllowed", true))
                .put("IsNetworkRecordingViewableOnCpe", true)
                .put("IsLive", isLive(e))
                .put("OnReminders", profile.reminders.contains(e.id))
                .put("IsRecorded", recording != null)
                .put("Titles", wrap("Titles", "Title", new JSONArray().put(title(titles.get(e.titleId), profile, false))).getJSONObject("Titles"));
        if (recording != null) {
            out.put("State", state(recording));
        }
        if (withChannel) {
            out.put("Channels", wrap("Channels", "Channel", new JSONArray().put(channel(c, profile))).getJSONObject("Channels"));
        }
        return out;
    }

    private JSONObject category(String id) {
        return id == null ? null : categories.get(id);
    }

    private static List<String> ids(JSONObject c, String key) throws JSONException {
        List<String> ids = new ArrayList<>();
        JSONArray array = c.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getString(i));
        }
        return ids;
    }

    private static List<JSONObject> children(JSONObject c) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = c.optJSONArray("children");
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static boolean hasProperty(JSONObject c, String href) throws JSONException {
        JSONArray props = c.has("CustomProperties") ? c.getJSONObject("CustomProperties").getJSONArray("CustomProperty") : new JSONArray();
        for (int i = 0; i < props.length(); i++) {
            if (href.equals(props.getJSONObject(i).getString("href"))) {
                return true;
            }
        }
        return false;
    }

    /** The category's own fields: everything in the data but its lists, and a picture (a banner list is a plain array of addresses). */
    private JSONObject categoryHead(JSONObject c) throws JSONException {
        JSONObject out = new JSONObject(c.toString());
        out.remove("children");
        out.remove("titles");
        out.remove("series");
        JSONArray links = new JSONArray();
        for (int i = 0; c.has("SoftLinks") && i < c.getJSONArray("SoftLinks").length(); i++) {
            // a link to a file of this server (a banner) carries its full address
            JSONObject link = new JSONObject(c.getJSONArray("SoftLinks").getJSONObject(i).toString());
            links.put(link.getString("id").startsWith("/") ? link.put("id", url(link.getString("id"))) : link);
        }
        // an editorial category links the next airing of each of its titles on each channel
        out.remove("eventTitles");
        for (String titleId : ids(c, "eventTitles")) {
            for (List<Event> list : schedule.values()) {
                for (Event e : list) {
                    if (e.titleId.equals(titleId) && e.end.isAfter(now())) {
                        links.put(new JSONObject().put("id", e.id).put("idType", "Event").put("type", "ToEvent"));
                        break;
                    }
                }
            }
        }
        if (links.length() > 0) {
            out.put("SoftLinks", new JSONObject().put("SoftLink", links));
        }
        if (out.opt("Pictures") instanceof JSONArray) {
            out.put("Pictures", new JSONArray().put(url("/images/banner/" + c.getString("id") + ".png")));
        } else if (!out.has("Pictures")) {
            out.put("Pictures", pictures("category", c.getString("id")));
        }
        return out;
    }

    private JSONObject categoryWithSeries(JSONObject c, ProfileState profile) throws JSONException {
        JSONArray seriesList = new JSONArray(), tiles = new JSONArray();
        for (String id : ids(c, "series")) {
            seriesList.put(seriesJson(id, profile));
        }
        for (String id : ids(c, "titles")) {
            tiles.put(title(titles.get(id), profile, true));
        }
        return categoryHead(c).put("Titles", list(tiles))
                .put("SeriesCollection", list(seriesList).put("Series", seriesList))
                .put("Tiles", list(tiles).put("Tile", tiles));
    }

    private JSONObject categoryTree(JSONObject c, ProfileState profile, int depth) throws JSONException {
        JSONObject out = categoryHead(c);
        // a category whose dynamic query is the wish list lists the profile's wish list
        List<String> titleIds = hasProperty(c, "urn:eventis:metadata:cs:PropertyCS:2010:DynamicQuery.TitlesBRS")
                ? new ArrayList<>(profile.wishlist) : ids(c, "titles");
        if (!titleIds.isEmpty()) {
            JSONArray list = new JSONArray();
            for (String id : titleIds) {
                list.put(title(titles.get(id), profile, true));
            }
            out.put("Titles", list(list).put("Title", list));
        }
        if (depth > 0 && c.has("children")) {
            JSONArray children = new JSONArray();
            for (JSONObject child : children(c)) {
                children.put(categoryTree(child, profile, depth - 1));
            }
            out.put("ChildCategories", list(children).put("Category", children));
        }
        return out;
    }

    /** A series with its seasons, or a season with its parent and episodes. */
    private JSONObject seriesJson(String id, ProfileState profile) throws JSONException {
        JSONObject s = series.get(id);
        if (s != null) {
            JSONArray seasons = new JSONArray();
            int episodeCount = 0;
            for (int i = 0; i < s.getJSONArray("seasons").length(); i++) {
                JSONObject season = seasonJson(s, s.getJSONArray("seasons").getJSONObject(i), profile);
                episodeCount += season.getInt("NumberOfEpisodes");
                seasons.put(season);
            }
            return new JSONObject().put("id", id).put("Name", s.getString("Name")).put("Type", "Series")
                    .put("NumberOfEpisodes", episodeCount).put("PersonalRating", profile.ratings.getOrDefault(id, 0))
                    .put("Pictures", pictures("poster", id)).put("Genres", s.optJSONObject("Genres"))
                    .put("ChildSeriesCollection", list(seasons).put("Series", seasons));
        }
        for (JSONObject parent : series.values()) {
            JSONArray seasons = parent.getJSONArray("seasons");
            for (int i = 0; i < seasons.length(); i++) {
                if (seasons.getJSONObject(i).getString("id").equals(id)) {
                    return seasonJson(parent, seasons.getJSONObject(i), profile);
                }
            }
        }
        return null;
    }

    private JSONObject seasonJson(JSONObject s, JSONObject season, ProfileState profile) throws JSONException {
        JSONArray episodeList = new JSONArray();
        for (String titleId : ids(season, "titles")) {
            episodeList.put(title(titles.get(titleId), profile, true));
        }
        JSONObject parent = new JSONObject().put("id", s.getString("id")).put("Name", s.getString("Name"))
                .put("RelationOrdinal", season.getInt("ordinal"));
        return new JSONObject().put("id", season.getString("id")).put("Name", s.getString("Name")).put("Type", "Series")
                .put("NumberOfEpisodes", episodeList.length()).put("Pictures", pictures("poster", season.getString("id")))
                .put("ParentSeriesCollection", new JSONObject().put("Series", new JSONArray().put(parent)))
                .put("Titles", list(episodeList).put("Title", episodeList));
    }

    private JSONObject channelList(JSONObject cl, String profileId) throws JSONException {
        JSONArray ids = cl.getJSONArray("channels"), list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            list.put(new JSONObject().put("id", ids.getString(i)));
        }
        return new JSONObject().put("id", cl.getString("id")).put("Name", cl.getString("Name"))
                .put("ProfileId", cl.optString("ProfileId", profileId)).put("IsPersonal", cl.optBoolean("IsPersonal"))
                .put("Channels", list(list).put("Channel", list));
    }

    /** A list with no owner belongs to the customer; a private one only to the profile that made it. */
    private static boolean visible(JSONObject cl, String profileId) {
        return !cl.optBoolean("IsPersonal") || cl.optString("ProfileId").equals(profileId);
    }

    private Reply changeChannelList(Params p, String profileId) throws JSONException {
        JSONObject cl = channelLists.get(p.get("channelListId"));
        if (cl == null) {
            return error(404, NOT_FOUND, "ChannelList " + p.get("channelListId"));
        }
        JSONArray ids = cl.getJSONArray("channels");
        switch (p.op) {
            case "update_channel_list":
                cl.put("Name", p.get("name"));
                break;
            case "delete_channel_list":
                channelLists.remove(cl.getString("id"));
                break;
            case "create_channel_in_channel_list": {
                // the list is ordered by its channels' personal numbers, whatever order the adds arrive in
                List<String> list = ids(cl, "channels");
                JSONObject numbers = cl.has("numbers") ? cl.getJSONObject("numbers") : new JSONObject();
                for (int i = 0; i < list.size(); i++) {
                    numbers.put(list.get(i), numbers.optInt(list.get(i), i));
                }
                list.remove(p.get("channelId"));
                list.add(p.get("channelId"));
                numbers.put(p.get("channelId"), p.number("personalChannelNumber", list.size()));
                list.sort(Comparator.comparingInt(numbers::optInt));
                cl.put("channels", new JSONArray(list)).put("numbers", numbers);
                break;
            }
            case "delete_channel_from_channel_list": {
                List<String> list = ids(cl, "channels");
                list.remove(p.get("channelId"));
                cl.put("channels", new JSONArray(list));
                if (cl.has("numbers")) {
                    cl.getJSONObject("numbers").remove(p.get("channelId"));
                }
                break;
            }
            default:
                cl.put("IsPersonal", p.op.startsWith("create"));
                cl.put("ProfileId", profileId);
        }
        return json(new JSONObject());
    }

    // ---- programmes ----

    private List<Event> between(String channelId, Instant start, Instant end) {
        List<Event> found = new ArrayList<>();
        for (Event e : schedule.getOrDefault(channelId, new ArrayList<>())) {
            if (e.end.isAfter(start) && (e.start.isBefore(end) || (start.equals(end) && !e.start.isAfter(start)))) {
                found.add(e);
            }
        }
        return found;
    }

    /** A live broadcast (a match shown as it is played), as the title's data says. */
    private boolean isLive(Event e) {
        return titles.get(e.titleId).optBoolean("liveBroadcast");
    }

    private boolean playsIn(Event e, String team) throws JSONException {
        JSONObject t = titles.get(e.titleId);
        if (!t.has("CustomProperties")) {
            return false;
        }
        JSONArray props = t.getJSONObject("CustomProperties").getJSONArray("CustomProperty");
        for (int i = 0; i < props.length(); i++) {
            JSONObject prop = props.getJSONObject(i);
            if (prop.getString("href").endsWith("TeamCode") && team.equals(prop.optString("Value"))) {
                return true;
            }
        }
        return false;
    }

    /** "Name^x" holds when the name contains x (any case); terms joined by && and negated by !( ). */
    private static boolean nameMatches(JSONObject c, String filter) throws JSONException {
        String name = c.getString("Name").toLowerCase();
        for (String term : filter.split("&&")) {
            boolean negated = term.startsWith("!(");
            String word = term.replace("!(", "").replace(")", "").replace("Name^", "").toLowerCase();
            if (name.contains(word) == negated) {
                return false;
            }
        }
        return true;
    }

    /** A genre filter (ids joined by ||) holds when one of the title's genre types starts with one of its ids. */
    private boolean genreMatches(String titleId, String filter) throws JSONException {
        if (filter == null || filter.equals("all")) {
            return true;
        }
        Matcher m = GENRE.matcher(filter);
        List<String> wanted = new ArrayList<>();
        while (m.find()) {
            wanted.add(m.group(1).toLowerCase());
        }
        if (wanted.isEmpty()) {
            return true;
        }
        JSONObject t = titles.get(titleId);
        JSONArray genres = t.has("Genres") ? t.getJSONObject("Genres").getJSONArray("Genre") : new JSONArray();
        for (int i = 0; i < genres.length(); i++) {
            String type = genres.getJSONObject(i).optString("type").toLowerCase();
            for (String id : wanted) {
                if (type.startsWith(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- recordings ----

    private Recording recordingOf(Event e) {
        for (Recording r : recordings.values()) {
            if (e.id.equals(r.eventId)) {
                return r;
            }
            for (Recording child : children(r)) {
                if (e.id.equals(child.eventId)) {
                    return child;
                }
            }
        }
        return null;
    }

    /** A series recording's children: every programme of the series on its channel from its creation on. */
    private List<Recording> children(Recording r) {
        if ("RecurringTimeBased".equals(r.type)) {
            return occurrences(r);
        }
        if (!"Series".equals(r.type)) {
            return r.children;
        }
        List<Recording> list = new ArrayList<>();
        for (Event e : schedule.getOrDefault(r.channelId, new ArrayList<>())) {
            Object[] episode = episodes.get(e.titleId);
            if (episode != null && inCollection(episode, r.seriesId) && !e.end.isBefore(r.start)) {
                Recording child = new Recording();
                child.id = r.id + "_" + e.id;
                child.type = "Event";
                child.profileId = r.profileId;
                child.channelId = e.channelId;
                child.eventId = e.id;
                child.start = e.start;
                child.end = e.end;
                child.guardStart = r.guardStart;
                child.guardEnd = r.guardEnd;
                list.add(child);
            }
        }
        return list;
    }

    /** Whether an episode ({series, season, ordinal}) belongs to a series collection: the series or one of its seasons. */
    private static boolean inCollection(Object[] episode, String collectionId) {
        return ((JSONObject) episode[0]).optString("id").equals(collectionId) || ((JSONObject) episode[1]).optString("id").equals(collectionId);
    }

    /** The series of a series collection id (the series' own id or a season's). */
    private JSONObject seriesOf(String collectionId) throws JSONException {
        for (JSONObject s : series.values()) {
            JSONArray seasons = s.getJSONArray("seasons");
            boolean season = false;
            for (int i = 0; i < seasons.length(); i++) {
                season |= seasons.getJSONObject(i).getString("id").equals(collectionId);
            }
            if (s.getString("id").equals(collectionId) || season) {
                return s;
            }
        }
        return null;
    }

    /** A repeating time-based recording's recordings: each day of its cron interval ("m h * * days", UTC) from its start to its end. */
    private static List<Recording> occurrences(Recording r) {
        String[] fields = r.interval.trim().split("\\s+");
        List<String> days = fields.length > 4 && !fields[4].equals("*") ? List.of(fields[4].split(",")) : List.of();
        List<Recording> list = new ArrayList<>();
        for (Instant day = r.start.truncatedTo(ChronoUnit.DAYS); !day.isAfter(r.end); day = day.plus(Duration.ofDays(1))) {
            Instant start = day.plus(Duration.ofHours(Integer.parseInt(fields[1]))).plus(Duration.ofMinutes(Integer.parseInt(fields[0])));
            String weekday = String.valueOf(day.atZone(ZoneOffset.UTC).getDayOfWeek().getValue() % 7);
            if ((days.isEmpty() || days.contains(weekday)) && !start.isBefore(r.start) && !start.isAfter(r.end)) {
                Recording child = new Recording();
                child.id = r.id + "_" + start.getEpochSecond();
                child.type = "TimeBased";
                child.profileId = r.profileId;
                child.channelId = r.channelId;
                child.start = start;
                child.end = start.plus(r.length);
                child.guardStart = r.guardStart;
                child.guardEnd = r.guardEnd;
                child.personal = r.personal;
                list.add(child);
            }
        }
        return list;
    }

    private String state(Recording r) {
        if ("RecurringTimeBased".equals(r.type) || "Series".equals(r.type)) {
            // scheduled while some of its recordings are still to come, else recording while one is
            String state = "Complete";
            for (Recording one : children(r)) {
                if (state(one).equals("Scheduled")) {
                    return "Scheduled";
                }
                state = state(one).equals("Recording") ? "Recording" : state;
            }
            return state;
        }
        if (r.end.isBefore(now())) {
            return "Complete";
        }
        return r.start.isAfter(now()) ? "Scheduled" : "Recording";
    }

    /** A state filter such as "(State==Complete||State==Failed)" or "(State!=Complete&&State!=Failed)". */
    private static boolean stateMatches(String filter, String state) {
        if (filter == null) {
            return true;
        }
        Matcher m = STATE.matcher(filter);
        boolean anyEquals = false, matched = false;
        while (m.find()) {
            if (m.group(1).equals("!=")) {
                if (m.group(2).equals(state)) {
                    return false;
                }
                matched = true;
            } else {
                anyEquals = true;
                matched |= m.group(2).equals(state);
            }
        }
        return !anyEquals || matched;
    }

    private boolean stateMatches(Recording r, String filter) {
        return stateMatches(filter, state(r));
    }

    /** Minutes left of the quota: what the recordings have recorded so far counts; what is still to come does not. */
    private int quotaRemaining() throws JSONException {
        long seconds = 0;
        for (Recording r : recordings.values()) {
            for (Recording one : "Series".equals(r.type) || "RecurringTimeBased".equals(r.type) ? children(r) : List.of(r)) {
                seconds += Math.max(0, Duration.between(one.start, min(one.end, now())).getSeconds());
            }
        }
        return (int) (customer.getInt("NpvrQuota") - seconds / 60);
    }

    private static Instant min(Instant a, Instant b) {
        return a.isBefore(b) ? a : b;
    }

    private Reply createRecording(Params p, String profileId) throws JSONException {
        Recording r = new Recording();
        r.id = "rec" + nextId++;
        r.profileId = profileId;
        r.guardStart = p.get("guardTimeStart") == null ? "PT0M" : p.get("guardTimeStart");
        r.guardEnd = p.get("guardTimeEnd") == null ? "PT0M" : p.get("guardTimeEnd");
        if (p.op.equals("create_time_based_recording")) {
            r.channelId = p.get("channelId");
            r.interval = p.get("interval");
            r.type = r.interval == null ? "TimeBased" : "RecurringTimeBased";
            r.start = r.interval == null ? p.date("startDateTime") : now();
            r.length = Duration.parse(p.get("duration"));
            r.end = r.interval == null ? r.start.plus(r.length) : p.date("endDateTime");
            if (!channels.containsKey(r.channelId)) {
                return error(404, NOT_FOUND, "Channel " + r.channelId);
            }
        } else {
            Event e = events.get(p.get("resourceId"));
            if (e == null && p.op.equals("create_series_recording") && seriesOf(p.get("resourceId")) != null) {
                // a series collection (a series or a season): from its next episode on, on the seed channel if one is given
                for (String channelId : schedule.keySet()) {
                    for (Event next : p.get("seedChannelId") == null || p.get("seedChannelId").equals(channelId) ? schedule.get(channelId) : new ArrayList<Event>()) {
                        if (episodes.containsKey(next.titleId) && inCollection(episodes.get(next.titleId), p.get("resourceId"))
                                && next.end.isAfter(now()) && (e == null || next.start.isBefore(e.start))) {
                            e = next;
                        }
                    }
                }
            }
            if (e == null) {
                return error(404, NOT_FOUND, "Event " + p.get("resourceId"));
            }
            r.channelId = p.get("seedChannelId") != null ? p.get("seedChannelId") : e.channelId;
            r.start = e.start;
            r.end = e.end;
            if (p.op.equals("create_series_recording") && episodes.containsKey(e.titleId)) {
                r.type = "Series";
                r.seriesId = events.containsKey(p.get("resourceId")) ? ((JSONObject) episodes.get(e.titleId)[0]).getString("id") : p.get("resourceId");
            } else {
                r.type = "Event";
                r.eventId = e.id;
            }
            if (!channels.get(r.channelId).optBoolean("IsNetworkRecordingAllowed", true)) {
                return error(400, "ENotAllowed", "Channel " + r.channelId + " cannot be recorded");
            }
        }
        recordings.put(r.id, r);
        long toCome = "Series".equals(r.type) || "RecurringTimeBased".equals(r.type) ? 0 : Duration.between(r.start.isAfter(now()) ? r.start : now(), r.end).toMinutes();
        if (quotaRemaining() - Math.max(0, toCome) < 0) {
            recordings.remove(r.id);
            return error(400, "EQuotaExceeded", "The recording quota is used up");
        }
        ProfileState profile = profile(profileId);
        return json(new JSONObject().put("Recording", recording(r, profile, children(r))));
    }

    private JSONObject recording(Recording r, ProfileState profile, List<Recording> children) throws JSONException {
        JSONObject c = channels.get(r.channelId);
        JSONObject out = new JSONObject().put("id", r.id).put("Type", r.type).put("State", state(r))
                .put("ViewState", r.viewed ? "Viewed" : "NotYetViewed").put("ProfileId", r.profileId)
                .put("IsPersonal", r.personal).put("StartTime", DATE.format(r.start)).put("EndTime", DATE.format(r.end))
                .put("DurationInSeconds", Duration.between(r.start, r.end).getSeconds())
                .put("GuardTimeStart", r.guardStart).put("GuardTimeEnd", r.guardEnd)
                .put("Channels", wrap("Channels", "Channel", new JSONArray().put(channel(c, profile))).getJSONObject("Channels"));
        if (r.interval != null) {
            out.put("Interval", r.interval);
        }
        Event e = r.eventId == null ? null : events.get(r.eventId);
        if (e != null) {
            JSONObject t = titles.get(e.titleId);
            out.put("Name", t.getString("Name")).put("EventId", e.id).put("TitleId", e.titleId)
                    .put("AvailabilityStart", DATE.format(e.start)).put("AvailabilityEnd", DATE.format(e.end))
                    .put("Events", wrap("Events", "Event", new JSONArray().put(event(e, profile, false))).getJSONObject("Events"))
                    .put("Titles", wrap("Titles", "Title", new JSONArray().put(title(t, profile, false))).getJSONObject("Titles"));
        } else if (r.seriesId != null) {
            out.put("Name", seriesOf(r.seriesId).getString("Name"));
        } else {
            out.put("Name", c.getString("Name"));
        }
        if ("TimeBased".equals(r.type)) {
            // the programmes of the channel in the recorded time span
            JSONArray spanned = new JSONArray();
            for (Event e2 : schedule.get(r.channelId)) {
                if (e2.end.isAfter(r.start) && e2.start.isBefore(r.end)) {
                    spanned.put(event(e2, profile, false));
                }
            }
            out.put("Events", list(spanned).put("Event", spanned));
        }
        if (!"Event".equals(r.type)) {
            JSONArray list = new JSONArray();
            for (Recording child : children) {
                list.put(recording(child, profile, new ArrayList<>()).put("ParentRecordings",
                        new JSONObject().put("Recording", new JSONArray().put(new JSONObject().put("id", r.id)))));
            }
            out.put("ChildRecordings", list(list).put("Recording", list));
        }
        JSONArray products = new JSONArray().put(new JSONObject().put("RelationAvailabilityEnd", DATE.format(r.end.plus(Duration.ofDays(365)))));
        JSONArray contents = new JSONArray().put(new JSONObject().put("id", "rc_" + r.id).put("Products", list(products).put("Product", products)));
        return out.put("Contents", list(contents).put("Content", contents));
    }

    private JSONArray listRecordings(Params p, String profileId, ProfileState profile) throws JSONException {
        List<Recording> found = new ArrayList<>();
        Instant from = p.date("startDate"), until = p.date("endDate");
        for (Recording r : recordings.values()) {
            boolean keep;
            switch (p.op) {
                case "get_private_recordings":
                    keep = r.personal;
                    break;
                case "get_recording_latest":
                    keep = r.eventId != null && state(r).equals("Complete");
                    break;
                case "get_recordings_for_event": {
                    // the app sends an event's id in two parts, before and after its comma
                    String eventId = p.get("eventImi") == null ? p.get("eventId") : p.get("eventId") + "," + p.get("eventImi");
                    keep = eventId.equals(r.eventId) || recordingOfChild(r, eventId);
                    break;
                }
                case "get_recordings_for_series":
                    keep = p.get("seriesId").equals(r.seriesId) && (p.get("channelId") == null || p.get("channelId").equals(r.channelId));
                    break;
                case "get_recordings_indication":
                    keep = (p.get("channelId") == null || p.get("channelId").equals(r.channelId))
                            && r.end.isAfter(from) && r.start.isBefore(until);
                    break;
                default:
                    keep = stateMatches(r, p.get("stateFilter")) && (!p.flag("mineOnly") || r.profileId == null || r.profileId.equals(profileId))
                            && (p.get("titleFilter") == null || (r.eventId != null && genreMatches(events.get(r.eventId).titleId, p.get("titleFilter"))
                            && (!p.get("titleFilter").contains("IsPersonallyViewedCompletely==true") || r.viewed)));
            }
            if (keep) {
                found.add(r);
            }
        }
        String sortBy = p.get("sortBy") == null ? "StartTime" : p.get("sortBy");
        found.sort(sortBy.endsWith("Name") ? Comparator.comparing((Recording r) -> name(r)) : Comparator.comparing((Recording r) -> r.start));
        if (sortBy.startsWith("~")) {
            java.util.Collections.reverse(found);
        }
        if (p.op.equals("get_recording_latest") && !found.isEmpty()) {
            found = found.subList(found.size() - 1, found.size());
        }
        JSONArray out = new JSONArray();
        int offset = p.number("offset", 0), limit = p.number("limit", Integer.MAX_VALUE);
        for (int i = offset; i < found.size() && out.length() < limit; i++) {
            Recording r = found.get(i);
            if (p.op.equals("get_recordings_indication")) {
                for (Recording one : "Event".equals(r.type) ? List.of(r) : children(r)) {
                    if (one.eventId != null) {
                        out.put(new JSONObject().put("id", one.id).put("EventId", one.eventId));
                    }
                }
            } else {
                out.put(recording(r, profile, children(r)));
            }
        }
        return out;
    }

    private boolean recordingOfChild(Recording r, String eventId) {
        for (Recording child : children(r)) {
            if (eventId.equals(child.eventId)) {
                return true;
            }
        }
        return false;
    }

    private String name(Recording r) {
        try {
            return r.eventId != null ? titles.get(events.get(r.eventId).titleId).getString("Name")
                    : r.seriesId != null ? seriesOf(r.seriesId).getString("Name") : channels.get(r.channelId).getString("Name");
        } catch (JSONException e) {
            return "";
        }
    }

    // ---- search and recommendations ----

    private static String stripSource(String titleId) {
        return titleId == null ? null : titleId.replaceFirst("^\\[\\d\\]", "");
    }

    private boolean matchesQuery(JSONObject t, List<String> words, List<String> fields) throws JSONException {
        StringBuilder text = new StringBuilder();
        if (fields.isEmpty() || fields.contains("title")) {
            text.append(t.optString("Name")).append(' ');
        }
        if ((fields.isEmpty() || fields.contains("seriestitle")) && episodes.containsKey(t.getString("id"))) {
            text.append(((JSONObject) episodes.get(t.getString("id"))[0]).getString("Name")).append(' ');
        }
        if (fields.contains("description")) {
            text.append(t.optString("LongSynopsis")).append(' ');
        }
        JSONArray credits = t.has("Credits") ? t.getJSONObject("Credits").getJSONArray("Credit") : new JSONArray();
        for (int i = 0; i < credits.length(); i++) {
            JSONObject credit = credits.getJSONObject(i);
            String type = credit.optString("type");
            if (fields.isEmpty() || (type.equals("ACTOR") && fields.contains("actor")) || (type.startsWith("DIRECTOR") && fields.contains("director"))) {
                text.append(credit.optString("givenName")).append(' ').append(credit.optString("familyName")).append(' ');
            }
        }
        String haystack = text.toString().toLowerCase();
        for (String word : words) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return !words.isEmpty();
    }

    /** Matches: programmes still to come (one per title), titles with contents, and the customer's recordings. */
    private List<Object> search(Params p, ProfileState profile) throws JSONException {
        String query = URLDecoder.decode(p.get("query") == null ? "" : p.get("query"), StandardCharsets.UTF_8).toLowerCase();
        List<String> words = new ArrayList<>();
        for (String word : query.split(" and ")) {
            if (!word.isBlank()) {
                words.add(word.trim());
            }
        }
        List<String> fields = p.all("searchFields"), sources = p.all("contentSourceIds");
        int max = p.number("maxResults", 50);
        List<Object> found = new ArrayList<>();
        if (sources.contains("1")) {
            Set<String> seen = new LinkedHashSet<>();
            for (List<Event> list : schedule.values()) {
                for (Event e : list) {
                    if (e.end.isAfter(now()) && !seen.contains(e.titleId) && found(e.titleId, words, fields, p)) {
                        seen.add(e.titleId);
                        found.add(e);
                    }
                }
            }
        }
        if (sources.contains("2")) {
            for (JSONObject t : titles.values()) {
                if (t.has("Contents") && found(t.getString("id"), words, fields, p)) {
                    found.add(t);
                }
            }
        }
        if (sources.contains("3")) {
            for (Recording r : recordings.values()) {
                if (r.eventId != null && found(events.get(r.eventId).titleId, words, fields, p)) {
                    found.add(r);
                }
            }
        }
        return found.subList(0, Math.min(max, found.size()));
    }

    private boolean found(String titleId, List<String> words, List<String> fields, Params p) throws JSONException {
        JSONObject t = titles.get(titleId);
        return matchesQuery(t, words, fields) && !("Noadult".equals(p.get("filterAdult")) && t.optBoolean("IsAdult"))
                && !(p.flag("filterTrailers") && isTrailer(t));
    }

    /** A title whose content is a preview. */
    private static boolean isTrailer(JSONObject t) throws JSONException {
        JSONArray contents = t.optJSONArray("Contents");
        return contents != null && contents.getJSONObject(0).getString("id").contains("preview");
    }

    private List<String> genreTypes(String titleId) throws JSONException {
        List<String> types = new ArrayList<>();
        JSONObject t = titles.get(titleId);
        JSONArray genres = t != null && t.has("Genres") ? t.getJSONObject("Genres").getJSONArray("Genre") : new JSONArray();
        for (int i = 0; i < genres.length(); i++) {
            types.add(genres.getJSONObject(i).optString("type"));
        }
        return types;
    }

    /**
     * Top lists rank the programmes of the time window by the titles' popularity in the data;
     * preference and related recommendations rank by genres shared with what the profile watched,
     * liked or wished for (or with the given title), then by popularity.
     */
    private List<Object> recommend(Params p, ProfileState profile) throws JSONException {
        List<String> sources = p.all("contentSourceIds");
        List<String> window = p.all("filterTimeWindow");
        Instant from = window.size() == 2 ? Instant.ofEpochSecond(Long.parseLong(window.get(0))) : now();
        Instant until = window.size() == 2 ? Instant.ofEpochSecond(Long.parseLong(window.get(1))) : now().plus(Duration.ofDays(1));
        int max = p.number("maxResults", p.number("numRecommendations", 10));
        Set<String> liked = new LinkedHashSet<>();
        String related = stripSource(p.get("titleId"));
        if (related != null) {
            liked.addAll(genreTypes(related));
        } else if (!"getTopListAsContent".equals(p.get("method"))) {
            List<String> basis = new ArrayList<>(profile.learned);
            basis.addAll(profile.wishlist);
            basis.addAll(profile.bookmarks.keySet());
            for (Map.Entry<String, Integer> e : profile.ratings.entrySet()) {
                if (e.getValue() > 0) {
                    basis.add(e.getKey());
                }
            }
            for (String id : basis) {
                liked.addAll(genreTypes(id));
            }
        }
        Map<Object, Integer> score = new LinkedHashMap<>();
        Set<String> seen = new LinkedHashSet<>();
        if (related != null) {
            seen.add(related);
        }
        if (sources.contains("1")) {
            for (List<Event> list : schedule.values()) {
                for (Event e : list) {
                    if (e.end.isAfter(from) && e.start.isBefore(until) && seen.add(e.titleId)) {
                        score.put(e, score(e.titleId, liked));
                    }
                }
            }
        }
        if (sources.contains("2")) {
            for (JSONObject t : titles.values()) {
                if (t.has("Contents") && !(p.flag("filterTrailers") && isTrailer(t)) && seen.add(t.getString("id"))) {
                    score.put(t, score(t.getString("id"), liked));
                }
            }
        }
        List<Object> ranked = new ArrayList<>(score.keySet());
        ranked.removeIf(o -> related != null && score.get(o) < 1000);
        ranked.sort(Comparator.comparing((Object o) -> -score.get(o)));
        return ranked.subList(0, Math.min(max, ranked.size()));
    }

    private int score(String titleId, Set<String> liked) throws JSONException {
        int shared = 0;
        for (String type : genreTypes(titleId)) {
            shared += liked.contains(type) ? 1 : 0;
        }
        JSONObject t = titles.get(titleId);
        return shared * 1000 + t.optInt("popularity") - (t.optBoolean("IsAdult") ? 100000 : 0);
    }

    private JSONObject results(List<Object> found, Params p, ProfileState profile) throws JSONException {
        JSONArray list = new JSONArray();
        for (Object o : found) {
            if (o instanceof Event) {
                list.put(new JSONObject().put("Event", event((Event) o, profile, true)));
            } else if (o instanceof Recording) {
                Recording r = (Recording) o;
                JSONObject rec = recording(r, profile, children(r));
                Event e = events.get(r.eventId);
                rec.put("id", r.eventId).put("AvailabilityStart", DATE.format(e.start)).put("AvailabilityEnd", DATE.format(e.end));
                list.put(new JSONObject().put("Recording", rec));
            } else {
                JSONObject t = title((JSONObject) o, profile, true);
                JSONObject content = t.getJSONObject("Contents").getJSONArray("Content").getJSONObject(0);
                list.put(new JSONObject().put("Content", new JSONObject(content.toString())
                        .put("Titles", wrap("Titles", "Title", new JSONArray().put(t)).getJSONObject("Titles"))));
            }
        }
        return wrap("Results", "Result", list);
    }

    // ---- playing ----

    private Reply playlist(Params p) throws JSONException {
        Session s = new Session();
        s.id = "s" + nextId++;
        JSONObject playlist = new JSONObject();
        if (p.op.equals("create_channel_playlist")) {
            JSONObject c = channels.get(p.get("channelId"));
            if (c == null) {
                return error(404, NOT_FOUND, "Channel " + p.get("channelId"));
            }
            if (channel(c, new ProfileState()).getJSONObject("Products").getInt("resultCount") == 0) {
                return error(403, "EPolicyDenied", "Not entitled to channel " + c.getString("id"));
            }
            s.live = true;
            s.source = c;
            playlist.put("Channel", new JSONObject().put("Value", url("/stream/" + s.id + ".m3u8")));
        } else if (p.op.equals("create_rolling_playlist")) {
            String channelId = p.get("rollingBufferId").replaceFirst("^rb_", "");
            if (!channels.containsKey(channelId)) {
                return error(404, NOT_FOUND, "RollingBuffer " + p.get("rollingBufferId"));
            }
            Instant start = p.date("startDate") == null ? now() : p.date("startDate");
            s.live = true;
            s.source = channels.get(channelId);
            String fields = "rb#" + BASIC.format(start) + "#" + s.id;
            playlist.put("RollingBuffer", new JSONObject().put("Value",
                    url("/_RB_" + Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8)))));
        } else if (p.get("contentId").startsWith("rc_")) {
            // a recording's content (of a series' or a repeating recording's one too), once its recording has begun
            String id = p.get("contentId").substring(3);
            Recording r = recordings.get(id);
            for (Recording parent : recordings.values()) {
                for (Recording child : r == null ? children(parent) : new ArrayList<Recording>()) {
                    r = child.id.equals(id) ? child : r;
                }
            }
            if (r == null || r.start.isAfter(now())) {
                return error(404, NOT_FOUND, "Content " + p.get("contentId"));
            }
            s.source = channels.get(r.channelId);
            playlist.put("Asset", new JSONArray().put(new JSONObject().put("Value", url("/stream/" + s.id + ".m3u8"))));
        } else {
            String contentId = p.get("contentId");
            JSONObject owner = null;
            JSONObject product = null;
            for (JSONObject t : titles.values()) {
                JSONArray contents = t.optJSONArray("Contents");
                for (int i = 0; contents != null && i < contents.length(); i++) {
                    if (contents.getJSONObject(i).getString("id").equals(contentId)) {
                        owner = t;
                        product = contents.getJSONObject(i).getJSONArray("Products").getJSONObject(0);
                    }
                }
                JSONObject previews = t.optJSONObject("PreviewContents");
                if (previews != null && previews.getJSONArray("Content").getJSONObject(0).getString("id").equals(contentId)) {
                    owner = t;
                    product = new JSONObject();
                }
            }
            if (owner == null) {
                return error(404, NOT_FOUND, "Content " + contentId);
            }
            if (!contentId.contains("preview") && !"Free".equals(product.optString("Type")) && !subscribed(product.getString("id"))) {
                return error(403, "EPolicyDenied", "Not entitled to content " + contentId);
            }
            s.seconds = owner.optLong("DurationInSeconds");
            s.source = owner;
            playlist.put("Asset", new JSONArray().put(new JSONObject().put("Value", url("/stream/" + s.id + ".m3u8"))));
        }
        sessions.put(s.id, s);
        return json(new JSONObject().put("Session", new JSONObject().put("id", s.id).put("Playlist", playlist)));
    }

    /** One batch of logUserActivity: customer, profile and each action's type, id and (a viewed programme's) duration. */
    private static JSONObject userActivity(Params p) throws JSONException {
        JSONArray actions = new JSONArray();
        NodeList nodes = p.root.getElementsByTagName("actions").item(0).getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                Element e = (Element) nodes.item(i);
                JSONObject action = new JSONObject().put("type", e.getTagName().replaceFirst("Action$", ""))
                        .put("id", e.hasAttribute("eventId") ? e.getAttribute("eventId") : e.getAttribute("resourceId"));
                if (e.hasAttribute("duration")) {
                    action.put("duration", e.getAttribute("duration"));
                }
                actions.put(action);
            }
        }
        return new JSONObject().put("customerId", p.get("customerId")).put("profileId", p.get("profileId")).put("actions", actions);
    }

    // ---- what tests look at, and set ----

    /** What logUserActivity received, batch by batch (customerId, profileId, actions: type, id, duration). */
    public synchronized List<JSONObject> userActivity() {
        return new ArrayList<>(userActivity);
    }

    /** Adds the product to the customer's subscriptions, or takes it away (as the operator does; the app buys nothing). */
    public synchronized void subscribe(String productId, boolean subscribed) throws JSONException {
        JSONArray subscriptions = customer.getJSONArray("subscriptions");
        for (int i = subscriptions.length() - 1; i >= 0; i--) {
            if (subscriptions.getString(i).equals(productId)) {
                subscriptions.remove(i);
            }
        }
        if (subscribed) {
            subscriptions.put(productId);
        }
    }

    /** How many requests of a template (op) have been answered. */
    public synchronized int handled(String op) {
        return handled.getOrDefault(op, 0);
    }

    /** A profile's settings as get_profile answers them, with its blocked channel ids under "BlockedChannels". */
    public synchronized JSONObject profileSettings(String profileId) {
        try {
            ProfileState state = profile(profileId);
            return profileJson(profileId, state).put("BlockedChannels", new JSONArray(state.blocked));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The channel lists by id: each with its Name, owner (ProfileId, IsPersonal) and channel ids in order. */
    public synchronized Map<String, JSONObject> channelLists() {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, JSONObject> e : channelLists.entrySet()) {
                out.put(e.getKey(), new JSONObject(e.getValue().toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The channels on the customer's recording opt-in list, and its opt-in date (null: not opted in). */
    public synchronized Set<String> optInChannels() {
        return new LinkedHashSet<>(optInChannels);
    }

    public synchronized Instant recordingOptInDate() {
        return recordingOptInDate;
    }

    /** Puts the customer's opt-in back as it was (tests that switch it leave the shared server as they found it). */
    public synchronized void restoreOptIn(Instant date, Set<String> channelIds) {
        recordingOptInDate = date;
        optInChannels.clear();
        optInChannels.addAll(channelIds);
    }

    /** Open playing sessions by id: the action last reported (Create, KeepAlive) and the offset it gave. */
    public synchronized Map<String, String> sessions() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Session s : sessions.values()) {
            out.put(s.id, s.action + "@" + s.offset);
        }
        return out;
    }
}
