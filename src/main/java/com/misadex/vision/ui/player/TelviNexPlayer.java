/*
 * A SurfaceView that wraps a native HLS player. It creates and configures the player whenever its
 * surface appears, opens the current stream with capability, license, bitrate and DRM settings,
 * and tears the player down when the surface goes away. Callers may set a stream, listeners and
 * preferred languages at any time: setStream opens at once only while a surface exists, and
 * otherwise surfaceCreated opens the stored stream later. Player callbacks arrive in onVOEvent,
 * which turns them into buffering, prepared, error, completion and language notifications, and
 * applies deferred timeshift seeks once the player reports the stream as live-seekable. onMeasure
 * and setSurfaceSize keep the view close to 16:9.
 */
package com.misadex.vision.ui.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Stream;
import ch.brironex.tv.data.utils.TraxisClock;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.util.crashreporting.NonFatalException;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;
import com.telvinex.VOAgamaLibrary.VOAgamaCommonPlayer;
import com.telvinex.VOAgamaLibrary.VOAgamaCommonPlayerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tv.agama.emp.client.Definitions;
import tv.agama.emp.client.IEMPClient;

/**
 * SurfaceView that owns one TelviNex player per surface lifetime. The player is created in
 * surfaceCreated and destroyed in surfaceDestroyed, so every player call outside those callbacks
 * has to tolerate mPlayer being null.
 */
public class TelviNexPlayer extends SurfaceView implements SurfaceHolder.Callback, VOCommonPlayerListener {

    private static final String TAG = TelviNexPlayer.class.getName();

    /**
     * Native DRM adapter module, DRM library and its entry-point function, handed to the player in
     * createPlayer.
     */
    private static final String DRM_ADAPTER = "libvoDRMCommonAES128.so";
    private static final String DRM_LIBRARY = "voDRM_Verimatrix_AES128_S43";
    private static final String DRM_LIBRARY_API = "voGetVerimatrixDRMAPI";

    /**
     * Lower and upper bounds passed to setBitrateThreshold, upper bound first.
     */
    private static final int STREAM_MIN_RATE = 0;
    private static final int STREAM_MAX_RATE = 4000000;

    /**
     * Fallback host used by preparePlayer when the preference pref_key_verimatrix_host is not set;
     * it becomes the DRM verification string.
     */
    private static final String VERIMATRIX_DEFAULT_HOST = "viewright-api.provider.example";
    private static final int ASPECT_RATIO_WIDTH = 16;
    private static final int ASPECT_RATIO_HEIGHT = 9;
    /**
     * Set to true by the static initializer only when the native client library loads; while it is
     * false, setupDRM never sends verification info.
     */
    private static boolean VIEWRIGHT_STATUS = false;
    private static final String VIEWRIGHT_CLIENT = "ViewRightVideoMarkClient";

    /**
     * Long.MAX_VALUE means no pending seek. The position is a player position, while the timestamp
     * is absolute milliseconds derived from the stream start time; setStream resets both.
     */
    private long mPendingSeekPosition = Long.MAX_VALUE;
    private long mPendingSeekTimestamp = Long.MAX_VALUE;
    /**
     * True from the end of surfaceCreated until surfaceDestroyed; loadDataSource opens a stream
     * only while it is set.
     */
    private boolean mSurfaceCreated = false;

    static {
        // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. Either
        // failure leaves VIEWRIGHT_STATUS false, and the class still loads with DRM verification
        // off.
        try {
            System.loadLibrary(VIEWRIGHT_CLIENT);
            Log.d(TAG, "successfully loaded " + VIEWRIGHT_CLIENT + " (DRM)");
            VIEWRIGHT_STATUS = true;
        } catch (Exception e) {
            Log.w(TAG, "failed to load " + VIEWRIGHT_CLIENT + " (DRM) >>> DRM disabled: " + e);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "failed to load " + VIEWRIGHT_CLIENT + " (DRM) >>> DRM disabled: " + e);
        }
    }

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, which is why most public methods
     * check it first.
     */
    private VOAgamaCommonPlayer mPlayer;
    /**
     * Path of the capability XML that setCapabilities copies into app-private storage, because the
     * player reads capabilities from a file path.
     */
    private String mCapabilitiesPath;
    /**
     * License bytes read by setLicense and handed to the player again on every open, since close()
     * precedes each open.
     */
    private byte[] mLicenseContent;

    /**
     * Id of the stream the player last reported as live-seekable. seekTo applies timeshift seeks
     * directly only when this matches the current stream id.
     */
    private String mLiveseekableStreamId;

    /**
     * Rebuilt by updateAvailableLanguages; both lists stay null until the first language-related
     * event.
     */
    private List<String> mAvailableAudioLanguages;
    private List<String> mAvailableSubtitleLanguages;

    private OnPreparedListener mPreparedListener;
    private OnErrorListener mErrorListener;
    private OnCompletionListener mCompletionListener;
    private OnBufferingListener mBufferingListener;
    private OnLanguageListener mLanguageListener;

    private String mPreferredAudioLanguage;
    private String mPreferredSubtitleLanguage;

    /**
     * DRM verification string, stored as null when empty so that setupDRM skips it.
     */
    private String mVerification;
    private Stream mStream;

    private IEMPClient mEmpClient;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private boolean mFullscreen;
    /**
     * When set, surfaceDestroyed also drops mStream, so a later surfaceCreated does not reopen it.
     */
    private boolean mDismissStreamOnNextSurfaceDestroy = false;
    /**
     * Remembered so that surfaceCreated reopens the stored stream with the same EMP reporting
     * choice that setStream used.
     */
    private boolean mReportAgamaStreaming = true;

    /**
     * Subtitle on/off state, reapplied by setupPreferredLanguage; getCurrentSubtitle returns -1
     * while it is false.
     */
    private boolean mSubtitleEnabled = false;
    /**
     * Asset name attached to the EMP client by the last open, or null when that open detached the
     * client.
     */
    private String mCurrentAssetName;

    public TelviNexPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TelviNexPlayer);
        try {
            // Index 0 is the first attribute of the TelviNexPlayer styleable. Recycling in finally
            // returns the TypedArray even if reading throws.
            mFullscreen = a.getBoolean(0, false);
        } finally {
            // Recycling in finally returns the TypedArray to the pool even if reading the
            // attribute throws.
            a.recycle();
        }

        // This registration is what lets surfaceCreated and surfaceDestroyed drive the whole
        // player lifecycle.
        getHolder().addCallback(this);

        // A 32-bit RGBA surface with a transparent view background, so nothing is painted behind
        // the video frames.
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // The layout editor cannot start an EMP client, so preview rendering skips it.
        if (isInEditMode()) {
            mEmpClient = null;
        } else {
            // start the EMP client connection right away
            mEmpClient = EMPClientFactory.getClientInstance(getContext());
        }
    }

    /**
     * Multiplies before dividing to keep integer precision. Example: 360 gives 5760/9 = 640, while
     * 100 gives 1600/9 = 177 (truncated).
     */
    public static int calculateWidth(int height) {
        return height * ASPECT_RATIO_WIDTH / ASPECT_RATIO_HEIGHT;
    }

    /**
     * Example: 1280 gives 11520/16 = 720.
     */
    public static int calculateHeight(int width) {
        return width * ASPECT_RATIO_HEIGHT / ASPECT_RATIO_WIDTH;
    }

    /**
     * Builds a fully configured player: init with the app's native library directory, then DRM
     * adapter, library and data-directory file path. Each return code is only logged, so a failing
     * step does not stop creation. Module versions become Crashlytics custom keys so crash reports
     * show what was loaded. A null listener is allowed, as getVersion uses.
     */
    public static VOAgamaCommonPlayer createPlayer(Context context, VOCommonPlayerListener listener) {
        VOAgamaCommonPlayer player = new VOAgamaCommonPlayerImpl();
        if (listener != null) {
            player.setOnEventListener(listener);
        }

        final VOOSMPInitParam initParam = new VOOSMPInitParam();
        initParam.setContext(context);
        initParam.setLibraryPath(context.getApplicationInfo().nativeLibraryDir + "/");

        final VO_OSMP_RETURN_CODE initResult = player.init(
                VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, initParam);
        Log.d(TAG, "init()=" + initResult);

        // configure DRM
        final VO_OSMP_RETURN_CODE setDrmAdapterResult = player.setDRMAdapter(DRM_ADAPTER,
                true);
        Log.d(TAG, "setDRMAdapter()=" + setDrmAdapterResult);

        final VO_OSMP_RETURN_CODE setDrmLibraryResult = player.setDRMLibrary(DRM_LIBRARY,
                DRM_LIBRARY_API);
        Log.d(TAG, "setDRMLibrary()=" + setDrmLibraryResult);

        final String drmFilePath = context.getApplicationInfo().dataDir + "/";
        final VO_OSMP_RETURN_CODE setDrmFilePathResult = player.setDRMFilePath(drmFilePath);
        Log.d(TAG, "setDRMFilePath(" + drmFilePath + ")=" + setDrmFilePathResult);

        // get module versions
        String sdkVersion = player.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
        String drmA = player.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
        String videoPostProcess = player.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SEI_POST_PROCESS_VIDEO);

        Log.d(TAG, "DRM unique identifier: " + player.getDRMUniqueIdentifier());
        Log.d(TAG, "DRM vendor A version: " + drmA);
        Crashlytics.setString("telvinex_verimatrix_version", drmA);

        Log.d(TAG, "OSMP+ SDK version: " + sdkVersion);
        Crashlytics.setString("telvinex_sdk_version", sdkVersion);

        Log.d(TAG, "Post process video module version: " + videoPostProcess);
        Crashlytics.setString("telvinex_postprocess_module_version", videoPostProcess);

        return player;
    }

    /**
     * Creates a throwaway player, including all DRM setup and Crashlytics keys, just to read the
     * SDK version, and destroys it right away.
     */
    public static String getVersion(Context context) {
        VOAgamaCommonPlayer player = createPlayer(context, null);
        final String sdkVersion = player.getVersion(VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
        player.destroy();

        return sdkVersion;
    }

    public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
        mPreparedListener = onPreparedListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mErrorListener = onErrorListener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnBufferingListener(OnBufferingListener listener) {
        mBufferingListener = listener;
    }

    public void setOnLanguageListener(OnLanguageListener listener) {
        mLanguageListener = listener;
    }

    /**
     * Must run before a stream is opened so that the capability path and license bytes exist;
     * otherwise loadDataSource only logs warnings. If either asset fails, the IOException skips
     * the verification step too, because it sits in the same try block.
     */
    public void preparePlayer() {
        try {
            AssetManager assetManager = getContext().getAssets();
            setCapabilities(assetManager.open("vo_vid_cap.xml"));
            setLicense(assetManager.open("vo_vid_dec.dat"));

            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            String host = preferences.getString("pref_key_verimatrix_host",
                    VERIMATRIX_DEFAULT_HOST);

            // setVerification applies DRM only when a player exists. Otherwise the value is kept,
            // and surfaceCreated or loadDataSource apply it later.
            setVerification(host);
        } catch (IOException e) {
            Log.wtf(TAG, "failed to set capabilities/license: " + e, e);
        }
    }

    private void setBitrateThreshold() {
        if (mPlayer != null) {
            mPlayer.setBitrateThreshold(STREAM_MAX_RATE, STREAM_MIN_RATE);
        }
    }

    /**
     * Overwrites the same internal file on each call. Both streams are closed in finally even if
     * copying fails, and mCapabilitiesPath is set only after a complete copy.
     */
    private void setCapabilities(InputStream inStream) throws IOException {
        final File file = getContext().getFileStreamPath(
                "com.misadex.telviNex.CAPABILITIES.xml");
        final OutputStream outStream = new FileOutputStream(file);
        try {
            ByteStreams.copy(inStream, outStream);
        } finally {
            outStream.close();
            inStream.close();
        }

        mCapabilitiesPath = file.toString();
    }

    /**
     * readFully fills the whole 32 KiB array, so only the first 32768 bytes of the asset are used.
     * A shorter stream makes Guava throw EOFException, which reaches preparePlayer as an
     * IOException.
     */
    private void setLicense(InputStream inStream) throws IOException {
        mLicenseContent = new byte[32 * 1024];
        try {
            ByteStreams.readFully(inStream, mLicenseContent);
        } finally {
            inStream.close();
        }
    }

    /**
     * With a live surface the stream is cleared at the next surfaceDestroyed; without one it is
     * cleared now, so surfaceCreated will not reopen it.
     */
    public void setDismissStreamOnNextDestroy() {
        if (mSurfaceCreated) {
            mDismissStreamOnNextSurfaceDestroy = true;
        } else {
            mStream = null;
        }
    }

    /**
     * Null stream or uri throws NullPointerException. The live-seek state is reset so that seeks
     * deferred for a previous stream are not applied to this one. Without a surface,
     * loadDataSource only logs, and surfaceCreated opens mStream later.
     */
    public void setStream(Stream stream, boolean reportAgamaStreaming) {
        Preconditions.checkNotNull(stream);
        Preconditions.checkNotNull(stream.uri);
        mStream = stream;


        // Crashlytics breadcrumb, so crash reports show which asset was last requested.
        Crashlytics.log(String.format("steam assetname: %s id: %s", stream.assetName, stream.id));

        mLiveseekableStreamId = null;
        mPendingSeekPosition = Long.MAX_VALUE;
        mPendingSeekTimestamp = Long.MAX_VALUE;
        mReportAgamaStreaming = reportAgamaStreaming;

        loadDataSource(stream, reportAgamaStreaming);
    }

    public Stream getStream() {return mStream;}

    public void setStream(Stream stream) {
        setStream(stream, true);
    }

    public void setVerification(String verification) {
        mVerification = Strings.isNullOrEmpty(verification) ? null : verification;
        setupDRM();
    }

    public void setVolume(float vol) {
        if (mPlayer != null) {
            mPlayer.setVolume(vol);
        }
    }

    /**
     * Fits the largest 16:9 box inside the given size. Example: 1920x1200 gives newWidth =
     * min(1920, 2133) = 1920 and height = min(1200, 1080) = 1080, so 1920x1080. A height of 0
     * derives the height from the width alone, so 1280 becomes 1280x720.
     */
    public void setSurfaceSize(int width, int height) {
        // Calculate aspect ratio constraints.
        width = MeasureSpec.getSize(width);
        height = MeasureSpec.getSize(height);

        if (height > 0) {
            int newWidth = Math.min(width, calculateWidth(height));
            height = Math.min(height, calculateHeight(width));
            width = newWidth;
        } else {
            height = calculateHeight(width);
        }

        setPlayerSurfaceSize(width, height);
    }

    /**
     * Uses real display metrics, which include system decorations, so the box covers the whole
     * screen.
     */
    public void setSurfaceSizeToFullscreen() {
        DisplayMetrics displayMetrics = getCurrentWindowMetrics();
        Log.d(TAG, "Setting surface size to fullscreen");

        setSurfaceSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Relayouts only when the size changes, avoiding a layout pass on repeated calls.
     */
    private void setPlayerSurfaceSize(int width, int height) {
        if (mSurfaceWidth != width || mSurfaceHeight != height) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            updatePlayerViewSize();
        }
    }

    /**
     * Needs the view attached with layout params. The fixed holder size keeps the surface buffer
     * equal to the view size instead of letting it follow layout.
     */
    private void updatePlayerViewSize() {
        Log.d(TAG, String.format("Changing surface size to %dx%d", mSurfaceWidth, mSurfaceHeight));
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = mSurfaceWidth;
        params.height = mSurfaceHeight;
        setLayoutParams(params);

        SurfaceHolder holder = getHolder();
        if (holder != null) {
            holder.setFixedSize(mSurfaceWidth, mSurfaceHeight);
        }
    }



    public void setPreferredAudioLanguage(String language) {
        mPreferredAudioLanguage = language;
    }

    public void setPreferredSubtitleLanguage(String language) {
        mPreferredSubtitleLanguage = language;
    }

    /**
     * With no player these getters report 0, which the live-seekable clamp in onVOEvent also
     * reads.
     */
    public long getMinPosition() {
        return mPlayer != null ? mPlayer.getMinPosition() : 0;
    }

    public long getMaxPosition() {
        return mPlayer != null ? mPlayer.getMaxPosition() : 0;
    }

    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getPosition() : 0;
    }

    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.getPlayerStatus() ==
                VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING : false;
    }

    public boolean isPaused() {
        return mPlayer != null ? mPlayer.getPlayerStatus() ==
                VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED : false;
    }

    /**
     * Streams whose start time lies within the window before the TraxisClock time count as
     * timeshift. Until the player reports that stream live-seekable, the seek is stored instead of
     * sent. Only the first deferred request records a timestamp, e.g. startTime + 90000 for
     * position 90000, and once set it takes precedence over later positions when the event
     * arrives. Streams without a start time seek directly.
     */
    public void seekTo(long position) {
        if (mPlayer != null && mStream != null) {
            // a stream that started less than about 2h ago is a timeshift stream;
            // its seek is deferred until the player reports it as live-seekable
            final boolean isTimeshiftStream = mStream.startTime != null &&
                    !mStream.startTime.isBefore(TraxisClock.getInstance().getDateTime().minusMillis(7197000));
            if (isTimeshiftStream && !mStream.id.equals(mLiveseekableStreamId)) {
                mPendingSeekPosition = position;

                // keep the requested position as an absolute timestamp
                if (mPendingSeekTimestamp == Long.MAX_VALUE && mStream.startTime != null) {
                    mPendingSeekTimestamp = mStream.startTime.getMillis() + position;
                }
            } else {
                mPlayer.setPosition(position);
            }
        }
    }

    public void start() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    /**
     * Stops and closes the current source but keeps the player instance, so a later setStream can
     * reopen on the same surface. The EMP session is idled as well.
     */
    public void stop(){
        if(mPlayer != null){
            mPlayer.stop();
            mPlayer.close();
            mEmpClient.idleSession();
        }
    }

    /**
     * Skips players that report they cannot be paused. After pausing, it asks the player to redraw
     * the current video frame.
     */
    public void pause() {
        if (mPlayer != null && mPlayer.canBePaused()) {
            mPlayer.pause();
            mPlayer.redrawVideo();
        }
    }

    public void mute() {
        if (mPlayer != null) mPlayer.mute();
    }

    public void unmute() {
        if (mPlayer != null) mPlayer.unmute();
    }

    private void loadDataSource(Stream stream) {
        loadDataSource(stream, true);
    }

    /**
     * Opens only with a created surface; otherwise it logs, and surfaceCreated calls it again. The
     * previous source is closed first, then capability, license, bitrate, DRM and DVR position are
     * reapplied for the new source. The decoder type ORs the flags: hardware video, auto-selected,
     * with software audio. The open is asynchronous, and its result arrives as
     * VO_OSMP_SRC_CB_OPEN_FINISHED in onVOEvent.
     */
    private void loadDataSource(Stream stream, boolean useEmpClient) {
        if (mSurfaceCreated && stream != null) {
            Log.d(TAG, "startPlayback() resource=" + stream);
            mPlayer.close();

            if (mCapabilitiesPath != null) {
                mPlayer.setDeviceCapabilityByFile(mCapabilitiesPath);
            } else {
                Log.w(TAG, "startPlayback() missing path to capabilities file...");
            }

            if (mLicenseContent != null) {
                mPlayer.setLicenseContent(mLicenseContent);
            } else {
                Log.w(TAG, "startPlayback() missing license file...");
            }

            VOOSMPOpenParam openParam = new VOOSMPOpenParam();
            openParam.setDecoderType(VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue() |
                    VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue());

            setBitrateThreshold();
            setupDRM();
            mPlayer.enableLiveStreamingDVRPosition(true);

            // With EMP reporting the client is attached and tagged with the asset name. Without
            // it, an existing session is idled and detached so playback is not reported.
            if (useEmpClient) {
                if (mEmpClient == null) {
                    mEmpClient = EMPClientFactory.getClientInstance(getContext());
                }
                mPlayer.setEMPClient(mEmpClient);
                mPlayer.setEMPClientDynamicStreamingAssetName(stream.assetName);
                mCurrentAssetName = stream.assetName;
            } else if (mEmpClient!= null) {
                mEmpClient.idleSession();
                mPlayer.unsetEMPClient();
                mCurrentAssetName = null;
            }
            mPlayer.open(stream.uri.toString(),
                    VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC,
                    VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_FFSTREAMING_HLS,
                    openParam);
        } else {
            Log.i(TAG, "startPlayback() waiting for initialization or a resource...");
        }
    }

    /**
     * Does nothing unless the last open attached the EMP client with a non-empty asset name.
     */
    public void setEmpClientContentTitle() {
        if (!Strings.isNullOrEmpty(mCurrentAssetName)) {
            mEmpClient.setStateMetadata(Definitions.StateMetadata.CONTENT_TITLE, mCurrentAssetName);
        }
    }



    public DisplayMetrics getCurrentWindowMetrics() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics gives the full physical display size, not just the app window area.
        wm.getDefaultDisplay().getRealMetrics(metrics);

        return metrics;
    }


    /**
     * Left empty: size changes come only from setSurfaceSize and setSurfaceSizeToFullscreen.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated() setting up VOCommonPlayer");

        mPlayer = createPlayer(getContext(), this);
        mPlayer.setView(this);

        if (mSurfaceWidth == 0 && mSurfaceHeight == 0) {
            if (mFullscreen) {
                setSurfaceSizeToFullscreen();
            } else {
                final int width = holder.getSurfaceFrame().width();
                final int height = holder.getSurfaceFrame().height();
                // A zero-width frame leaves the size unset for a later call.
                if (width > 0) {
                    setSurfaceSize(width, height);
                }
            }
        } else {
            updatePlayerViewSize();
        }


        setupPreferredLanguage();

        mPlayer.enableDeblock(true);

        setupDRM();

        // Must be set before loadDataSource, which refuses to open without it; the stored stream
        // is then opened with its remembered EMP choice.
        mSurfaceCreated = true;
        if (mStream != null) {
            loadDataSource(mStream, mReportAgamaStreaming);
        }
    }

    /**
     * Returns null outside the surface lifetime.
     */
    public VOCommonPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Applies only when the native library loaded, a verification string exists and a player
     * exists. Because setVerification, surfaceCreated and loadDataSource all call it, whichever
     * runs once all three hold delivers the info.
     */
    private void setupDRM() {
        if (VIEWRIGHT_STATUS && mVerification != null && mPlayer != null) {
            final VOOSMPVerificationInfo verificationInfo = new VOOSMPVerificationInfo();
            verificationInfo.setDataFlag(1);
            verificationInfo.setVerificationString(mVerification);
            VO_OSMP_RETURN_CODE resCode = mPlayer.setDRMVerificationInfo(verificationInfo);
            Log.d(TAG, "setDRMVerificationInfo()=" + resCode);
        } else {
            Log.w(TAG, "setupDRM() DRM not supported or player not yet initialized... (verification=" + mVerification + ")");
        }
    }

    public List<String> getAvailablesAudioLanguages() {
        return mAvailableAudioLanguages;
    }

    public List<String> getAvailablesSubtitleLanguages() {
        return mAvailableSubtitleLanguages;
    }

    /**
     * Rebuilds both lists from the player. A negative count gives capacity 0 and an empty loop.
     * Null properties are skipped, so list positions match player track indices only when every
     * property was present.
     */
    private void updateAvailableLanguages() {
        final int audioItems = mPlayer.getAudioCount();
        mAvailableAudioLanguages = new ArrayList<String>(audioItems > 0 ? audioItems : 0);
        for (int i = 0; i < audioItems; ++i) {
            final VOOSMPAssetProperty property = mPlayer.getAudioProperty(i);
            final String language = property != null ? property.getValue(1).toString() : null;
            if (language != null) {
                mAvailableAudioLanguages.add(language);
            }
        }

        final int subtitleItems = mPlayer.getSubtitleCount();
        mAvailableSubtitleLanguages = new ArrayList<String>(subtitleItems > 0 ? subtitleItems : 0);
        for (int i = 0; i < subtitleItems; ++i) {
            final VOOSMPAssetProperty property = mPlayer.getSubtitleProperty(i);
            final String language = property != null ? property.getValue(1).toString() : null;
            if (language != null) {
                mAvailableSubtitleLanguages.add(language);
            }
        }
    }

    /**
     * Has no null check, so it may only be called while the surface, and thus the player, exists.
     */
    public int getCurrentAudio() {
        return mPlayer.getPlayingAsset().getAudioIndex();
    }

    public int getCurrentSubtitle() {
        return mSubtitleEnabled ? mPlayer.getPlayingAsset().getSubtitleIndex() : -1;
    }

    /**
     * A negative subtitle index turns subtitles off. The audio and subtitle choices take effect
     * together at commitSelection.
     */
    public void setAudioAndSubtitleLanguage(int audioIndex, int subtitleIndex) {
        mPlayer.selectAudio(audioIndex);
        mSubtitleEnabled = subtitleIndex >= 0;
        mPlayer.enableSubtitle(mSubtitleEnabled);
        mPlayer.selectSubtitle(subtitleIndex);
        mPlayer.commitSelection();
    }

    /**
     * An empty array leaves audio at the stream's default. A null subtitle preference leaves the
     * player's subtitle preference untouched, and the stored enable state is reapplied either way.
     * Runs on surface creation and after each successful open.
     */
    protected void setupPreferredLanguage() {
        if (mPreferredAudioLanguage != null) {
            Log.d(TAG, "setupPreferredLanguage AUDIO=" + mPreferredAudioLanguage);
            mPlayer.setPreferredAudioLanguage(new String[] {mPreferredAudioLanguage});
        } else {
            Log.d(TAG, "setupPreferredLanguage AUDIO=<original language>");
            mPlayer.setPreferredAudioLanguage(new String[] {});
        }

        if (mPreferredSubtitleLanguage != null) {
            Log.d(TAG, "setupPreferredLanguage SUBTITLE=" + mPreferredSubtitleLanguage);
            mPlayer.setPreferredSubtitleLanguage(new String[] { mPreferredSubtitleLanguage });
        } else {
            Log.d(TAG, "setupPreferredLanguage SUBTITLE=<subtitles off>");
        }
        mPlayer.enableSubtitle(mSubtitleEnabled);
    }

    /**
     * The listener is detached first, so no events reach this view during teardown. The order is:
     * idle EMP, detach it, stop, close, destroy. Clearing mPlayer then turns every guarded method
     * into a no-op until the next surfaceCreated.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mPlayer != null) {
            mPlayer.setOnEventListener(null);
        }
        else{
            return;
        }
        Log.d(TAG, "Surface destroyed");
        mSurfaceCreated = false;
        if (mEmpClient != null) {
            mEmpClient.idleSession();
        }
        mPlayer.unsetEMPClient();
        mPlayer.stop();
        mPlayer.close();
        mPlayer.destroy();
        if (mDismissStreamOnNextSurfaceDestroy) {
            mStream = null;
            mDismissStreamOnNextSurfaceDestroy = false;
        }
        mPlayer = null;
    }

    /**
     * Maps player events onto listeners and always reports ERR_NONE back to the player.
     */
    @Override
    public VO_OSMP_RETURN_CODE onVOEvent(
            VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {

        switch (id) {
            // Buffering start is signalled first. On success, language preferences are applied and
            // the prepared listener runs. On failure, the error listener gets the open result, and
            // buffering completion ends the buffering state.
            case VO_OSMP_SRC_CB_OPEN_FINISHED:
                notifyOnVideoStarted();

                if (param1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                    setupPreferredLanguage();

                    if (mPreparedListener != null) {
                        mPreparedListener.onPrepared(this);
                    }
                } else {
                    if (mErrorListener != null) {
                        mErrorListener.onError(this, id.getValue(), param1);
                    }
                    notifyOnVideoRunning();
                }
                break;

            case VO_OSMP_CB_VIDEO_START_BUFFER:
                notifyOnVideoStarted();
                break;

            case VO_OSMP_CB_AUDIO_STOP_BUFFER:
            case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                notifyOnVideoRunning();
                break;

            // Errors are logged and reported to the error listener. A NonFatalException is built
            // and sent to Crashlytics rather than propagated, and buffering is marked complete.
            case VO_OSMP_CB_ERROR:
            case VO_OSMP_CB_CODEC_NOT_SUPPORT:
            case VO_OSMP_CB_LICENSE_FAIL:
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                Log.e(TAG, String.format("onVOEvent(): TelviNex error code %s - "
                        + "what=%x, extra=%x, o=%s", id, param1, param2, obj));
                if (mErrorListener != null) {
                    mErrorListener.onError(this, id.getValue(), param1);
                }
                try {
                    throwException(id, param1);
                } catch (NonFatalException e) {
                    Crashlytics.logException(e);
                }

                notifyOnVideoRunning();
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:

                VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT event =
                        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(param1);

                // Recording the stream id lets the seekTo below reach the player directly. A
                // pending timestamp becomes a position relative to the minimum position: start S,
                // timestamp S + 90000 and min 5000 give 95000. The result is clamped into [min,
                // max] in either order.
                if (event == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_LIVESEEKABLE) {
                    mLiveseekableStreamId = mStream.id;
                    updateAvailableLanguages();
                    if (mLanguageListener != null) {
                        mLanguageListener.onLanguagesLoaded(this);
                    }

                    if (mPendingSeekTimestamp != Long.MAX_VALUE) {
                        mPendingSeekPosition = getMinPosition() +
                                (mPendingSeekTimestamp - mStream.startTime.getMillis());
                        mPendingSeekTimestamp = Long.MAX_VALUE;
                    }

                    if (mPendingSeekPosition != Long.MAX_VALUE) {
                        final long min = getMinPosition();
                        final long max = getMaxPosition();
                        if (mPendingSeekPosition < Math.min(min, max)) {
                            mPendingSeekPosition = Math.min(min, max);
                        } else if (mPendingSeekPosition > Math.max(min, max)){
                            mPendingSeekPosition = Math.max(min, max);
                        }

                        seekTo(mPendingSeekPosition);
                        mPendingSeekPosition = Long.MAX_VALUE;
                    }
                }
                break;

            // Rendering start ends buffering, then falls through to refresh the language lists.
            case VO_OSMP_CB_VIDEO_RENDER_START:
                notifyOnVideoRunning();
                // falls through
            case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
            case VO_OSMP_SRC_CB_PROGRAM_RESET:
            case VO_OSMP_CB_LANGUAGE_INFO_AVAILABLE:
            case VO_OSMP_SRC_CB_PREFERRED_AUDIO_LANGUAGE:
            case VO_OSMP_SRC_CB_PREFERRED_SUBTITLE_LANGUAGE:
                updateAvailableLanguages();
                notifyOnLanguagesLoaded();
                break;

            case VO_OSMP_CB_PLAY_COMPLETE:
                if (mCompletionListener != null) {
                    mCompletionListener.onCompletion(this);
                }
                break;
        }

        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }


    /**
     * Turns error events into NonFatalExceptions named by message key. Adaptive streaming errors
     * are resolved by param1, and any other event throws nothing.
     */
    private void throwException(VO_OSMP_CB_EVENT_ID id, int param1) throws NonFatalException {


        switch (id) {
            case VO_OSMP_CB_ERROR :
                throw new NonFatalException("telvinex_error_general");

            case VO_OSMP_CB_CODEC_NOT_SUPPORT :
                throw new NonFatalException("telvinex_error_codec_not_supported");

            case VO_OSMP_CB_LICENSE_FAIL :
                throw new NonFatalException("telvinex_error_license_fail");

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR :
                throwAdaptiveStreamingException(param1);
                break;

            default :
                break;
        }

    }

    /**
     * Builds a suffix for error messages, e.g. ", uri: <stream uri>, e-mail: <profile e-mail>". A
     * NullPointerException anywhere in a lookup chain writes "unknown" in that slot.
     */
    private String getUserAgent () {
        StringBuffer userAgent = new StringBuffer();

        try {
            userAgent.append(", uri: ");
            userAgent.append(mStream.uri.toString());
        } catch (NullPointerException e){
            userAgent.append("unknown");
        }

        try {
            userAgent.append(", e-mail: ");
            userAgent.append(
                    AuthManager.getInstance().getProfileContext().userInfo
                    .email);
        } catch (NullPointerException e){
            userAgent.append("unknown");
        }

        return userAgent.toString();
    }

    /**
     * Always throws: -1 and codes 0 to 6 each get their own message key, and any other code falls
     * back to the generic key. Each message ends with the getUserAgent suffix.
     */
    public void throwAdaptiveStreamingException(int param1) throws NonFatalException {

        if (param1 == -1) {
            throw new NonFatalException("telvinex_error_adaptive_streaming_event_max" + this.getUserAgent());
        } else {


            switch (param1) {
                case 0:
                    throw new NonFatalException("telvinex_error_adaptive_streaming_generic" + this.getUserAgent());

                case 1:
                    throw new NonFatalException("telvinex_error_adaptive_streaming_playlist_parsefail" + this.getUserAgent());

                case 2:
                    throw new NonFatalException("telvinex_error_adaptive_streaming_playlist_unsupported" + this.getUserAgent());

                case 3:
                    throw new NonFatalException("telvinex_error_adaptive_streaming_unsupported" + this.getUserAgent());

                case 4:
                    throw new NonFatalException("telvinex_error_adaptive_streaming_downloadfail" + this.getUserAgent());

                case 5:
                    throw new NonFatalException("telvinex_error_adaptive_streaming_drmlicenseerror" + this.getUserAgent());

                case 6:
                    throw new NonFatalException("telvinex_error_adaptive_streaming_voliblicenseerror" + this.getUserAgent());

                default :
                    throw new NonFatalException("telvinex_error_adaptive_streaming_generic" + this.getUserAgent());
            }
        }
    }

    private void notifyOnLanguagesLoaded() {
        if (mLanguageListener != null) {
            mLanguageListener.onLanguagesLoaded(this);
        }
    }

    /**
     * Named after video start, but it signals buffering start; notifyOnVideoRunning signals
     * buffering completion.
     */
    private void notifyOnVideoStarted() {
        if (mBufferingListener != null) mBufferingListener.onBufferingStart(this);
    }

    private void notifyOnVideoRunning() {
        if (mBufferingListener != null) mBufferingListener.onBufferingCompletion(this);
    }

    /**
     * Synchronous events are ignored and acknowledged with ERR_NONE.
     */
    @Override
    public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id,
            int param1, int param2, Object obj) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Width is kept, and height is the 16:9 height capped by the available height, so a limited
     * height yields a flatter box: 1280 wide with 600 available gives 1280x600.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = calculateHeight(width);

        height = Math.min(MeasureSpec.getSize(heightMeasureSpec), height);

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public interface OnPreparedListener {
        public void onPrepared(TelviNexPlayer player);
    }

    public interface OnLanguageListener {
        public void onLanguagesLoaded(TelviNexPlayer player);
    }

    /**
     * onBufferingStart and onBufferingCompletion bracket open, buffering and error phases, as
     * driven by onVOEvent.
     */
    public interface OnBufferingListener {
        public void onBufferingStart(TelviNexPlayer player);
        public void onBufferingCompletion(TelviNexPlayer player);
    }

    public interface OnErrorListener {
        /**
         * id is the event's numeric value; p1 is the event's first parameter, which is the open
         * result code for failed opens.
         */
        public void onError(TelviNexPlayer player, int id, int p1);
    }

    public interface OnCompletionListener {
        public void onCompletion(TelviNexPlayer player);
    }

}
