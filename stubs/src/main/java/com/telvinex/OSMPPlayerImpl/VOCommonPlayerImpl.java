/*
 * Stand-in for the video player engine (a native renderer that is not available). It decodes and shows
 * nothing: it reads the HLS playlist at the URL it opens, keeps the player's state and position on the
 * uptime clock, reports the playlist's audio and subtitle tracks, and raises the events the app waits for
 * on the main thread. A playlist with #EXT-X-ENDLIST is a VOD whose duration is the sum of its #EXTINF
 * (DEFAULT_DURATION_MS if it has none); any other is live, with a window of LIVE_WINDOW_MS that moves on
 * with time. It grants no licence and checks none.
 */
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VOCommonPlayerImpl implements VOCommonPlayer {
    private static final String TAG = "VOCommonPlayerImpl";
    public static final long DEFAULT_DURATION_MS = 90 * 60 * 1000L;
    public static final long LIVE_WINDOW_MS = 2 * 60 * 60 * 1000L;
    private static final String DEVICE_ID_FILE = "osmp_device_id";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** One track: its name and its language. */
    private static final class Track implements VOOSMPAssetProperty {
        final String name;
        final String language;

        Track(String name, String language) {
            this.name = name;
            this.language = language;
        }

        @Override
        public Object getValue(int index) {
            return index == 0 ? name : index == 1 ? language : null;
        }
    }

    /** What the playlist says. */
    private static final class Source {
        boolean live = true;
        long extinfMs;
        final List<Track> audio = new ArrayList<>();
        final List<Track> subtitles = new ArrayList<>();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "playlist loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    private Context context;
    private VOCommonPlayerListener listener;
    private VO_OSMP_STATUS status = VO_OSMP_STATUS.VO_OSMP_STATUS_INITIALIZED;
    private int openCount;
    private String url;
    private Source source;
    private boolean started;
    private long openedAt;
    /** The position at anchorAt (uptime); while playing, it moves on from there. */
    private long anchorPosition;
    private long anchorAt;
    private int audioIndex = -1;
    private int subtitleIndex = -1;
    private int pendingAudio = -1;
    private int pendingSubtitle = -1;
    private boolean subtitleEnabled;
    private String[] preferredAudio = {};
    private String[] preferredSubtitles = {};
    private float volume = 1f;
    private boolean muted;
    private View view;
    private boolean exportEnabled;
    private VOOSMPAnalyticsExportListener exportListener;
    private JSONArray exportPending = new JSONArray();
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (status == VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING && getPosition() >= getDuration()) {
                anchorPosition = getDuration();
                status = VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
                export(jsonOf("cat", "d"));
                fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0);
            }
        }
    };

    @Override
    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam) {
        context = initParam.getContext();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        this.listener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        close();
        loader.shutdownNow();
        listener = null;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public String getVersion(VO_OSMP_MODULE_TYPE module) {
        // only the player itself is there; no DRM or post-processing module
        return module == VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK ? "stand-in 1.0" : "";
    }

    /**
     * A name-based UUID of the device's ANDROID_ID or, where the device has none, of a random id kept in
     * the app's private files.
     */
    @Override
    public String getDRMUniqueIdentifier() {
        if (context == null) {
            return null;
        }
        String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(seed)) {
            File file = new File(context.getFilesDir(), DEVICE_ID_FILE);
            try {
                if (file.isFile()) {
                    seed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                } else {
                    seed = UUID.randomUUID().toString();
                    Files.write(file.toPath(), seed.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                Log.e(TAG, "device id not readable or writable: " + e);
                return null;
            }
        }
        return UUID.nameUUIDFromBytes(("osmp:" + seed).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * This and the three setters below it take the DRM adapter, library, file path and
     * verification info, drop them and return ERR_NONE, so no DRM setup can fail here, while the
     * engine uses them to set up the DRM it plays protected streams with.
     */
    @Override
    public VO_OSMP_RETURN_CODE setDRMAdapter(String adapter, boolean isFileName) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String libraryApiName) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Neither the capability file nor the licence content is read; both calls return ERR_NONE
     * whatever they are given, even a missing path or null bytes.
     */
    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * These three settings are accepted and have no effect, because nothing is downloaded at a
     * bitrate or decoded; the engine applies them to its adaptive streaming, decoding and live DVR
     * position.
     */
    @Override
    public VO_OSMP_RETURN_CODE setBitrateThreshold(int upper, int lower) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableDeblock(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Only keeps the view: no frame is ever drawn into it, unlike the engine, which renders the
     * decoded video into the view it is given.
     */
    @Override
    public VO_OSMP_RETURN_CODE setView(View view) {
        this.view = view;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Reads the playlist on a worker thread; VO_OSMP_SRC_CB_OPEN_FINISHED follows on the main thread. */
    @Override
    public VO_OSMP_RETURN_CODE open(final String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format,
            VOOSMPOpenParam openParam) {
        close();
        final int open = ++openCount;
        this.url = url;
        status = VO_OSMP_STATUS.VO_OSMP_STATUS_LOADING;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Source read;
                try {
                    read = readSource(url);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "cannot open " + url + ": " + e);
                    read = null;
                }
                final Source result = read;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (open == openCount) {
                            openFinished(result);
                        }
                    }
                });
            }
        });
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private static String fetch(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** A master playlist gives the tracks; its first variant tells live from VOD. */
    private static Source readSource(String url) throws IOException {
        Source source = new Source();
        String playlist = fetch(url);
        String[] lines = playlist.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                Matcher m = ATTRIBUTE.matcher(line.substring(13));
                String type = null, name = null, language = null;
                while (m.find()) {
                    String value = m.group(2).replace("\"", "");
                    if (m.group(1).equals("TYPE")) type = value;
                    else if (m.group(1).equals("NAME")) name = value;
                    else if (m.group(1).equals("LANGUAGE")) language = value;
                }
                if ("AUDIO".equals(type)) source.audio.add(new Track(name, language != null ? language : "und"));
                else if ("SUBTITLES".equals(type)) source.subtitles.add(new Track(name, language != null ? language : "und"));
            } else if (line.startsWith("#EXT-X-STREAM-INF") && i + 1 < lines.length) {
                String variant = new URL(new URL(url), lines[i + 1].trim()).toString();
                Source media = readSource(variant);
                source.live = media.live;
                source.extinfMs = media.extinfMs;
                break;
            } else if (line.startsWith("#EXTINF:")) {
                String seconds = line.substring(8).split(",", 2)[0].trim();
                source.extinfMs += Math.round(Double.parseDouble(seconds) * 1000);
            } else if (line.equals("#EXT-X-ENDLIST") || line.equals("#EXT-X-PLAYLIST-TYPE:VOD")) {
                source.live = false;
            }
        }
        if (source.audio.isEmpty()) {
            // the stream's own audio, of a language the playlist does not tell
            source.audio.add(new Track("audio", "und"));
        }
        return source;
    }

    private void openFinished(Source result) {
        if (result == null) {
            status = VO_OSMP_STATUS.VO_OSMP_STATUS_INITIALIZED;
            fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_OPEN_SOURCE.getValue());
            return;
        }
        source = result;
        openedAt = SystemClock.uptimeMillis();
        anchorPosition = source.live ? getMaxPosition() : 0;
        anchorAt = openedAt;
        audioIndex = pendingAudio = preferred(source.audio, preferredAudio, 0);
        subtitleIndex = pendingSubtitle = preferred(source.subtitles, preferredSubtitles, -1);
        status = VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
        try {
            JSONObject session = new JSONObject().put("uri", url).put("protocol", "APPLE_HLS")
                    .put("playlist_type", source.live ? "LIVE" : "VOD");
            export(new JSONObject().put("cat", "d").put("v", session));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue());
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        openCount++;
        mainHandler.removeCallbacks(completion);
        if (source != null) {
            export(jsonOf("cat", "d"));
        }
        source = null;
        started = false;
        status = VO_OSMP_STATUS.VO_OSMP_STATUS_INITIALIZED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE start() {
        if (source == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (status != VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
            anchorPosition = getPosition();
            anchorAt = SystemClock.uptimeMillis();
            status = VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING;
            if (!started) {
                started = true;
                exportState("initial_buffering");
                fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER, 0);
                fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER, 0);
                fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START, 0);
                if (source.live) {
                    fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
                            VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_LIVESEEKABLE.getValue());
                }
            }
            exportState("playing");
            scheduleCompletion();
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE pause() {
        if (status != VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        anchorPosition = getPosition();
        anchorAt = SystemClock.uptimeMillis();
        status = VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED;
        mainHandler.removeCallbacks(completion);
        exportState("paused");
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        if (source == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        mainHandler.removeCallbacks(completion);
        anchorAt = SystemClock.uptimeMillis();
        anchorPosition = source.live ? getMaxPosition() : 0;
        started = false;
        status = VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
        export(jsonOf("cat", "d"));
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public boolean canBePaused() {
        return source != null;
    }

    /**
     * Does nothing, because no frame was ever drawn that could be drawn again.
     */
    @Override
    public VO_OSMP_RETURN_CODE redrawVideo() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Mute state and volume are only stored; no sound is played, so neither changes what is heard,
     * while the engine applies them to its audio output.
     */
    @Override
    public VO_OSMP_RETURN_CODE mute() {
        muted = true;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE unmute() {
        muted = false;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setVolume(float volume) {
        this.volume = volume;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_STATUS getPlayerStatus() {
        return status;
    }

    @Override
    public long getPosition() {
        if (source == null) {
            return 0;
        }
        long position = anchorPosition;
        if (status == VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
            position += SystemClock.uptimeMillis() - anchorAt;
        }
        return Math.max(getMinPosition(), Math.min(getMaxPosition(), position));
    }

    @Override
    public long setPosition(long position) {
        if (source == null) {
            return -1;
        }
        anchorPosition = Math.max(getMinPosition(), Math.min(getMaxPosition(), position));
        anchorAt = SystemClock.uptimeMillis();
        if (status == VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING) {
            exportState("seek");
            exportState("playing");
            scheduleCompletion();
        }
        return anchorPosition;
    }

    /** A live window moves on with time from the open: [elapsed, elapsed + LIVE_WINDOW_MS]. */
    @Override
    public long getMinPosition() {
        if (source == null || !source.live) {
            return 0;
        }
        return SystemClock.uptimeMillis() - openedAt;
    }

    @Override
    public long getMaxPosition() {
        if (source == null) {
            return 0;
        }
        return source.live ? getMinPosition() + LIVE_WINDOW_MS : getDuration();
    }

    @Override
    public long getDuration() {
        if (source == null || source.live) {
            return 0;
        }
        return source.extinfMs > 0 ? source.extinfMs : DEFAULT_DURATION_MS;
    }

    private void scheduleCompletion() {
        mainHandler.removeCallbacks(completion);
        if (!source.live) {
            mainHandler.postDelayed(completion, Math.max(0, getDuration() - getPosition()));
        }
    }

    @Override
    public int getAudioCount() {
        return source != null ? source.audio.size() : 0;
    }

    @Override
    public VOOSMPAssetProperty getAudioProperty(int index) {
        return source != null && index >= 0 && index < source.audio.size() ? source.audio.get(index) : null;
    }

    @Override
    public int getSubtitleCount() {
        return source != null ? source.subtitles.size() : 0;
    }

    @Override
    public VOOSMPAssetProperty getSubtitleProperty(int index) {
        return source != null && index >= 0 && index < source.subtitles.size() ? source.subtitles.get(index) : null;
    }

    @Override
    public VO_OSMP_RETURN_CODE selectAudio(int index) {
        if (index < 0 || index >= getAudioCount()) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        pendingAudio = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** -1 selects no subtitles. */
    @Override
    public VO_OSMP_RETURN_CODE selectSubtitle(int index) {
        if (index < -1 || index >= getSubtitleCount()) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        pendingSubtitle = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        subtitleEnabled = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Committing only copies the pending indices, so no audio or subtitle stream is switched, and
     * the selection takes effect at once rather than after the engine has switched streams.
     */
    @Override
    public VO_OSMP_RETURN_CODE commitSelection() {
        audioIndex = pendingAudio;
        subtitleIndex = pendingSubtitle;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VOOSMPAssetIndex getPlayingAsset() {
        final int audio = audioIndex;
        final int subtitle = subtitleEnabled ? subtitleIndex : -1;
        return new VOOSMPAssetIndex() {
            @Override
            public int getAudioIndex() {
                return audio;
            }

            @Override
            public int getSubtitleIndex() {
                return subtitle;
            }
        };
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages) {
        preferredAudio = languages != null ? languages : new String[0];
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages) {
        preferredSubtitles = languages != null ? languages : new String[0];
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** The first track in one of the languages, in the order they are preferred; else the fallback. */
    private static int preferred(List<Track> tracks, String[] languages, int fallback) {
        for (String language : languages) {
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).language.equalsIgnoreCase(language)) {
                    return i;
                }
            }
        }
        return fallback;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable) {
        exportEnabled = enable;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        exportListener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * The packet is a JSON array of the events this class built itself in export, not the engine's
     * own analytics report format.
     */
    @Override
    public String getAnalyticsExportPacket() {
        if (exportPending.length() == 0) {
            return null;
        }
        String packet = exportPending.toString();
        exportPending = new JSONArray();
        return packet;
    }

    private static JSONObject jsonOf(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void exportState(String state) {
        try {
            export(jsonOf("cat", "p").put("v", state));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Queues an analytics event and tells the export listener on the main thread. */
    private void export(JSONObject event) {
        if (!exportEnabled || exportListener == null) {
            return;
        }
        exportPending.put(event);
        final VOOSMPAnalyticsExportListener target = exportListener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onVOAnalyticsEvent();
            }
        });
    }

    private void fire(VO_OSMP_CB_EVENT_ID id, int param1) {
        final int type = id.getValue();
        final int value = param1;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onVOEventInternal(type, value, 0, null);
            }
        });
    }

    /** Hands an event to the listener; the player's events arrive here on the main thread. */
    public void onVOEventInternal(int type, long param1, long param2, Object obj) {
        VO_OSMP_CB_EVENT_ID id = VO_OSMP_CB_EVENT_ID.valueOf(type);
        if (listener != null && id != null) {
            listener.onVOEvent(id, (int) param1, (int) param2, obj);
        }
    }
}
