/*
 * Stand-in for the feedback SDK's server (com.norvavo.android), which cannot be had: a small working replacement on
 * 127.0.0.1 that knows the registered applications and testers, identifies applications, logs testers in (basic auth,
 * session keys it issues, the test cycles offered), takes the packets of messages (logs, conditions, issues) for known sessions, hands out
 * upload URLs for issue attachments and keeps the files uploaded to them. Wire shapes as the SDK's request and
 * response classes write and read them.
 */
package stubs.norvavo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.server.HttpsStandIn;

public class SdkStandIn extends HttpsStandIn {

    /** The account the SDK logs in with in market mode and as a fallback: always let in, without a password. */
    public static final String ANONYMOUS = "anonymous@vendor.example";

    /** A login as the stand-in saw it. */
    public static final class Login {
        public final String user;
        public final JSONObject body;
        public final String status;

        Login(String user, JSONObject body, String status) {
            this.user = user;
            this.body = body;
            this.status = status;
        }
    }

    /** A file uploaded to an upload URL: the issue it belongs to, its name and content (as the base reads bodies: text). */
    public static final class Upload {
        public final String issueId;
        public final String filename;
        public final byte[] content;

        Upload(String issueId, String filename, byte[] content) {
            this.issueId = issueId;
            this.filename = filename;
            this.content = content;
        }
    }

    private final Set<String> applications = new HashSet<>();
    private final Map<String, String> testers = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private JSONObject bootstrap = new JSONObject();
    private JSONArray testCycles = new JSONArray();

    public final List<JSONObject> identifies = Collections.synchronizedList(new ArrayList<>());
    public final List<Login> logins = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> packets = Collections.synchronizedList(new ArrayList<>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

    /** Registers an application by its key. */
    public synchronized SdkStandIn application(String apiKey) {
        applications.add(apiKey);
        return this;
    }

    /** Registers a tester who may log in. */
    public synchronized SdkStandIn tester(String email, String password) {
        testers.put(email.toLowerCase(), password);
        return this;
    }

    /** Sets the bootstrap handed out with each login: permission, logging level, condition filter... */
    public synchronized SdkStandIn bootstrap(JSONObject bootstrap) {
        this.bootstrap = bootstrap;
        return this;
    }

    /** Adds a test cycle offered to testers at login. */
    public synchronized SdkStandIn testCycle(long id, String name) throws Exception {
        testCycles.put(new JSONObject().put("id", id).put("name", name));
        return this;
    }

    /** The server URL the SDK is configured with. */
    public String url() {
        return "https://" + host();
    }

    /** Every message of every packet received, in order. */
    public List<JSONObject> messages() {
        List<JSONObject> all = new ArrayList<>();
        synchronized (packets) {
            for (JSONObject packet : packets) {
                JSONArray messages = packet.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    all.add(messages.optJSONObject(i));
                }
            }
        }
        return all;
    }

    @Override
    protected synchronized Reply respond(Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/uploads/")) {
            return upload(request, path.substring("/uploads/".length()));
        }
        JSONObject body = request.body.isEmpty() ? new JSONObject() : new JSONObject(request.body);
        switch (path) {
            case "/device/identify":
                identifies.add(body);
                return Reply.json(200, new JSONObject().put("status",
                        applications.contains(body.optString("api_key")) ? "OK" : "BAD_APPLICATION"));
            case "/device/login":
                return login(request, body);
            case "/device/messages":
                return messages(body);
            case "/api/v2/attachments/upload/":
                return Reply.json(200, new JSONObject()
                        .put("upload_url", url() + "/uploads/" + body.optString("related_object_id"))
                        .put("fields", new JSONObject().put("number", String.valueOf(body.optLong("number")))));
            default:
                return Reply.json(404, new JSONObject().put("status", "NOT_FOUND"));
        }
    }

    private Reply login(Request request, JSONObject body) throws Exception {
        String user = null;
        String password = null;
        String auth = request.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            user = colon < 0 ? credentials : credentials.substring(0, colon);
            password = colon < 0 ? "" : credentials.substring(colon + 1);
        }
        String status;
        if (!applications.contains(body.optString("api_key"))) {
            status = "BAD_ENVIRONMENT";
        } else if (user != null && (ANONYMOUS.equalsIgnoreCase(user)
                || password.equals(testers.get(user.toLowerCase())))) {
            status = "OK";
        } else {
            status = "BAD_CREDENTIALS";
        }
        logins.add(new Login(user, body, status));
        JSONObject reply = new JSONObject().put("status", status);
        if ("OK".equals(status)) {
            String key = UUID.randomUUID().toString();
            sessions.put(key, user);
            reply.put("session_key", key).put("bootstrap", bootstrap).put("test_cycles", testCycles);
        }
        return Reply.json(200, reply);
    }

    private Reply messages(JSONObject packet) throws Exception {
        if (!sessions.containsKey(packet.optString("session_key"))) {
            return Reply.json(200, new JSONObject().put("status", "BAD_SESSION"));
        }
        packets.add(packet);
        JSONObject uploadUrls = new JSONObject();
        JSONArray messages = packet.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject data = messages.getJSONObject(i).optJSONObject("data");
            int count = data == null ? 0 : data.optInt("num_attachments", 0);
            if (count > 0) {
                String issueId = data.optString("issue_id");
                JSONArray urls = new JSONArray();
                for (int n = 0; n < count; n++) {
                    urls.put(url() + "/uploads/" + issueId + "/" + n);
                }
                uploadUrls.put(issueId, urls);
            }
        }
        return Reply.json(200, new JSONObject().put("status", "OK").put("upload_urls", uploadUrls));
    }

    /** Takes the part named "file" of a multipart form. */
    private Reply upload(Request request, String target) throws Exception {
        String type = request.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return Reply.json(400, new JSONObject().put("status", "NO_FORM"));
        }
        String boundary = "--" + type.substring(b + "boundary=".length());
        for (String part : request.body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.contains("name=\"file\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            int f = headers.indexOf("filename=\"");
            String filename = f < 0 ? "" : headers.substring(f + 10, headers.indexOf('"', f + 10));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String issueId = target.contains("/") ? target.substring(0, target.indexOf('/')) : target;
            uploads.add(new Upload(issueId, filename, content.getBytes(StandardCharsets.UTF_8)));
            return Reply.json(200, new JSONObject().put("status", "OK"));
        }
        return Reply.json(400, new JSONObject().put("status", "NO_FILE"));
    }
}
