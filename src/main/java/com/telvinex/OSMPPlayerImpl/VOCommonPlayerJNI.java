/*
 * Bridges Java to a native media player library. Protected native methods pass commands and
 * queries down, and a private callback hands native events up to the VOCommonPlayerImpl given to
 * the constructor. The static loadJNI must succeed before any native method is used; its result
 * lives in the static mJNILoaded flag, shared by every instance, which setSubtitlePath also
 * checks. setSubtitlePath rewrites a file URL and sends both a cache directory and the path
 * through nativeSetParam. reportAnalyticsData turns an enum into its int value, and destroy drops
 * the link to the implementation object.
 */
package com.telvinex.OSMPPlayerImpl;

import android.util.Log;

import com.telvinex.OSMPUtils.voLoadJNI;

import java.io.File;
import java.io.IOException;

public class VOCommonPlayerJNI {

	/**
	 * Receives every event passed to osmpCallBack. It is set once by the constructor and cleared
	 * by destroy.
	 */
	private VOCommonPlayerImpl mPlayerImpl = null;
	/**
	 * No Java code here assigns this field. isAvailable reports true only when it is nonzero, so
	 * it stays false unless the value is written from outside this class's Java code.
	 */
	private long nativeContext_ = 0;
	private static final String LIB_NAME = "voOSPlayer";
	private static final String TAG = "@@@VOCommonPlayerJNI";
	/**
	 * Static and public, so one load result covers all instances. It stays false until loadJNI
	 * succeeds, and setSubtitlePath refuses to reach native code while it is false.
	 */
	public static boolean mJNILoaded = false;

	public VOCommonPlayerJNI(VOCommonPlayerImpl implement) {
		mPlayerImpl = implement;
	}

	/**
	 * osmpCallBack reads mPlayerImpl without a null check. An event delivered after this call
	 * would therefore raise a NullPointerException.
	 */
	public void destroy() {
		mPlayerImpl = null;
	}

	public boolean isAvailable() {
		return (0 != nativeContext_);
	}

	/**
	 * Receives events from the native player and forwards them to the
	 * player implementation.
	 */
	private void osmpCallBack(int evtType, long param1, long param2, Object obj) {
		// No Java code here calls this method. All four values pass to the implementation
		// unchanged, so their meaning is set by the native side and onVOEventInternal.
		mPlayerImpl.onVOEventInternal(evtType, param1, param2, obj);
	}

	/**
	 * With default JNI lookup, each native symbol is derived from package, class and method name,
	 * so renaming any of them unbinds it. Calling a native method before loadJNI has loaded the
	 * library throws UnsatisfiedLinkError.
	 */
	protected native int nativeInit(int type, Object obj);

	protected native int nativeDestroy();

	protected native int nativeClose();

	protected native int nativePrepare(String filePath, Object flags);

	protected native int nativePreloadSource();

	protected native int nativeOpen(String url, int asynFlag,
			int getInfoAsynFlag, Object headerObject, Object optionObject);

	protected native int nativeOpenSource(long source, int flag);

	protected native int nativeUpdateSourceURL(String newURL);

	protected native int nativePreviewSubtitle(String previewSubtilePath,
			Object flags);

	protected native void nativeOnLog(int level, String tag, String msg);

	protected native int nativeStop();

	protected native int nativePause();

	protected native int nativeResume();

	protected native int nativeStart();

	protected native int nativeSuspend(boolean bForeground);

	protected native int nativeSetDRMLibrary(String strDrmAPIFile,
			String strDrmLib);

	protected native int nativeSetDRMFilePath(String strDrmFilePath);

	protected native int nativeEnableDRMOfflineMode(boolean bEnable);

	protected native int nativeSetViewSize(int iWidth, int iHeight);

	protected native int nativeSetView(Object surface);

	protected native int nativeSetLicenseFilePath(String strLicenseFilePath);

	protected native int nativeSetPreAgreedLicense(String license);

	protected native int nativeSetDRMVerificationInfo(Object data);

	protected native int nativeSetHTTPVerificationInfo(Object data);

	protected native int nativeSetHTTPHeader(String name, String value);

	protected native int nativeSetHTTPRetryTimeout(int time);

	protected native int nativeEnableHTTPGzipRequest(boolean bEnable);

	protected native int nativeSetURLQueryString(String strQString);

	protected native int nativeSelectSubtitle(int index);

	protected native boolean nativeIsSubtitleAvailable(int index);

	protected native int nativeGetSubtitleCount();

	protected native Object nativeGetSubtitleProperty(int index);

	protected native int nativeSetZoomMode(int mode, int[] gravity);

	protected native long nativeGetDuration();

	protected native long nativeGetMaxPosition();

	protected native long nativeGetMinPosition();

	protected native float nativeGetAnalyticsFPS();

	protected native Object nativeGetAnalytics(Object event);

	protected native String nativeGetAnalyticsExportPacket();

	protected native String nativeGetAnalyticsVoExportPacket();

	protected native long nativeGetPosition();

	protected native long nativeGetUTCPosition();

	protected native String nativeGetVersion(int type);

	protected native long nativeSetPosition(long pos);

	protected native long nativeSetMaxPosition(long pos);

	protected native long nativeSetMinPosition(long pos);

	protected native long nativeSetUTCPosition(long pos);
	
	protected native int nativeSelectVideo(int index);

	protected native int nativeSelectAudio(int index);

	protected native int nativeGetAudioCount();

	protected native Object nativeGetAudioProperty(int index);

	protected native int nativeGetVideoCount();

	protected native Object nativeGetVideoProperty(int index);

	protected native boolean nativeIsAudioAvailable(int index);

	protected native boolean nativeIsVideoAvailable(int index);

	protected native Object nativeGetPlayingAsset();

	protected native int nativeSetPlaybackBufferingTime(int milliSec);

	protected native int nativeGetValidBufferDuration();

	protected native int nativeRequestThumbnails(long start, long step,
			int workMode, long count);

	protected native boolean nativeIsThumbnailAvailable();

	protected native Object nativeGetSEIInfo(long size, int index);

	protected native int nativeStartSEINotification(int type);

	protected native int nativeStopSEINotification();

	protected native int nativeGetPlayerStatus();

	protected native int nativeGetPlayerState();

	protected native Object nativeGetCurrentSelection();

	protected native int nativeCommitSelection();

	protected native int nativeClearSelection();

	protected native int nativeEnableSubtitle(boolean isEnable);

	protected native int nativeEnableSubtitleAutoAdjustment(boolean bEnable);

	protected native int nativeEnableAnalytics(int bEnable);

	protected native int nativeGetDownloadStatus(int status);

	protected native int nativeMute();

	protected native int nativeUnmute();

	protected native boolean nativeIsLiveStreaming();

	protected native boolean nativeCanPlayIframeOnly();

	protected native int nativeSetPlayIFrameFPS(int iFPS);

	protected native int nativeSetAudioPlaybackSpeed(float speed);

	protected native int nativeSetSubtitleFontBackgroundColor(int color);

	protected native int nativeSetSubtitleFontBackgroundOpacity(int opacity);

	protected native int nativeSetSubtitleFontColor(int color);

	protected native int nativeSetSubtitleFontOpacity(int opacity);

	protected native int nativeSetSubtitleFontEdgeColor(int color);

	protected native int nativeSetSubtitleFontEdgeOpacity(int opacity);

	protected native int nativeSetSubtitleFontEdgeType(int edgeType);

	protected native int nativeSetSubtitleFontItalic(boolean subtitleFontItalic);

	protected native int nativeStSubtitleFontBold(boolean subtitleFontBold);

	protected native int nativeSetSubtitleFontName(String subtitleFontName);

	protected native int nativeSetSubtitleFontSizeScale(
			int subtitleFontSizeScaleRatio);

	protected native int nativeSetSubtitleFontUnderline(
			boolean isSubtitleFontUnderline);

	protected native int nativeSetSubtitleGravity(int horizontalVal,
			int verticalVal);

	protected native int nativeSetSubtitleBoundingBox(int left, int top,
			int right, int bottom);

	protected native int nativeSetSubtitleImageSizeScale(
			int subtitleImageSizeScaleRatio);

	protected native int nativeSetSubtitleTrim(String subtitleTrim);

	protected native int nativeSetSubtitleWindowBackgroundColor(
			int subtitleWindowBackgroundColor);

	protected native int nativeSetSubtitleWindowBackgroundOpacity(
			int subtitleWindowBackgroundOpacity);

	protected native int nativeResetSubtitleParameter();

	protected native int nativeSetAudioEffectEndpointType(int endpoint);

	protected native int nativeSetInitialBufferingTime(int time);

	protected native int nativeSetMaxBufferingTime(int time);

	protected native int nativeSetInitialBitrate(int initBitrate);

	protected native int nativeAddConfiguration(String configStr);

	protected native int nativeSetBitrateThreshold(int keepAliveTime,
			int throughput);

	protected native int nativeSetSegmentDownloadRetryCount(int count);

	protected native int nativeSetPDConnectionRetryCount(int count);

	protected native boolean nativeHasNeon();

	protected native int nativeSetPreference(int method);

	protected native int nativeSetPlayIFrameOnly(boolean playIFrameOnly,
			float fps);

	protected native int nativeSetHTTPProxy(Object proxyInfoObj);

	protected native int nativeSetLicenseContent(byte[] contents);

	protected native String nativeGetDRMUniqueIdentifier();

	protected native int nativeSetDRMUniqueIdentifier(String strDrmId);

	protected native int nativeSetDeviceCapabilityByFile(String filename);

	protected native int nativeSetHDCPPolicy(int policy);

	protected native int nativeSetHWDecoderMaxResolution(int maxWidth,
			int maxHeight);

	protected native int nativeAddAnalyticsInfo(String name, String value);

	protected native int nativeSetAnalyticsDisplayType(int type);

	protected native int nativeEnableAnalyticsDisplay(int enableDisplay);

	protected native int nativeEnableAnalyticsExportEvent();

	protected native int nativeEnableAnalyticsVoExportEvent();

	protected native long nativeGetMaxCPUFrequency();

	protected native int nativeGetNumberOfCores();

	protected native int nativeEnableAnalyticsFoundation(boolean bEnable);

	protected native int nativeSetAnalyticsFoundationCUID(String CUID);

	protected native int nativeEnableAudioDecoderLibrary(int libType, boolean bEnable);
	
	protected native int nativeEnableAudioEffect(boolean bEnable);

	protected native int nativeEnableAudioStream(boolean bEnable);

	protected native int nativeEnableVideoStream(boolean bEnable);
	
	protected native int nativeEnableCPUAdaptation(boolean bEnable);

	protected native int nativeEnableDeblock(boolean bEnable);

	protected native int nativeEnablePCMOutput(boolean bEnable);

	protected native int nativeEnableAntiMirror(boolean bEnable);

	protected native int nativeSetLowBacklightEnhanceLevel(float[] levels);

	/**
	 * Enables the default Dolby decoder.
	 * 
	 * @param bEnable
	 */
	protected native int nativeEnableDolbyLibrary(boolean bEnable);

	/**
	 * Called only through reportAnalyticsData here, which supplies the enum's int value as
	 * subType.
	 */
	protected native int native_Analytics_Report(int subType, Object param1,
			Object param2, Object param3);
	
	protected native int nativeEnableLowLatencyVideo(boolean bEnable);
	
	protected native int nativeEnableAnalyticsAgent(boolean bEnable);
	
	protected native int nativeSetAnalyticsAgentAppID(String appID);
	
	protected native int nativeSetAnalyticsAgentCUID(String CUID);
	
	protected native int nativeSetThumbnailMaxHeight(int maxHeight);

	protected native int nativeSetThumbnailURI(String sourceURI);
	
	protected native int nativeSetRTSPConnectionType(int connectionType);

	protected native int nativeSetRTSPConnectionPort(Object portInfo);

	protected native Object nativeGetRTSPStatistics();
	
	protected native boolean nativeIsOutputControlActive(int controlFlags);

	protected native boolean nativeIsOutputControlEnforce(int controlFlags);
	
	protected native int nativeStartAnalyticsNotification(int threshold, Object analyticsNotifyInfor);
	
	protected native int nativeStopAnalyticsNotification();

	protected native int nativeEnableSphericalVideo(boolean bEnable);

	protected native int nativeEnableCardBoardVideo(boolean bEnable);

	protected native int nativeEnableCubemapVideo(boolean bEnable);
	
	protected native int nativeSetSphericalVideoView(float zoom, float rotateH, float rotateV);
	
	protected native int nativeEnableRTSPOverHTTP(boolean bEnable);
	
	protected native int nativeSetRTSPOverHTTPConnectionPort(int port);
	
	protected native int nativeSetRTSPMaxSocketErrorCount(int count);

	protected native int nativeSetRTSPConnectionTimeout(int timeout);
	
	protected native int nativeEnableClientDVR(long startPos, long maxDuration);
	
	protected native int nativeEnableLiveStreamingDVRPosition(boolean isDVRPosition);
	
	protected native int nativeDisableClientDVR();
	
	protected native int nativeSetPresentationDelay(int presDelay);
	
	protected native int nativeEnableSEI(int type);
	
	/**
	 * Generic setter keyed by a numeric parameter ID; setSubtitlePath uses it with two IDs.
	 * nativeGetParam below reads values by the same kind of ID.
	 */
	protected native int nativeSetParam(long parameterID, Object parameter);

	protected native Object nativeGetParam(long parameterID, Object parameter);

	/**
	 * Returns the fixed negative code below when the library is not loaded, and 0 for an empty
	 * path without any native call. Otherwise it returns the native result for the path.
	 */
	public int setSubtitlePath(String strPath) {
		if (!mJNILoaded) {
			return -2147483633;
		}
		String path = strPath.toLowerCase();
		if (strPath.length() <= 0)
			return 0;
		// Strip the "file://" scheme but keep the leading slash
		if (path.startsWith("file:///")) {
			strPath = strPath.substring(7);
		}
		try {
			// The temporary file is created only to learn the temporary directory's path.
			// deleteOnExit removes the empty file when the JVM exits.
			File cacheFile = File.createTempFile(
					"subtitle_downloaded",
					".sdld");
			cacheFile.deleteOnExit();
			StringBuilder s = new StringBuilder(cacheFile.getPath());
			// Everything from the last slash to the end is deleted. The end index overshoots, but
			// StringBuilder.delete clamps it to the length. For example,
			// "/data/cache/subtitle_downloaded123.sdld" becomes "/data/cache". If the only slash
			// is at index 0, the string is left whole.
			int pos = s.lastIndexOf("/");
			if (pos > 0) {
				s = s.delete(pos, pos + s.length());
			}
			String cachedFilePath = s.toString();
			// The directory is sent with ID 110 before the path goes out with ID 111. The result
			// of this call is ignored.
			nativeSetParam(110, cachedFilePath);
		} catch (IOException e) {
			// An IOException only skips the directory step. The path is still sent below.
			e.printStackTrace();
		}

		return nativeSetParam(111, strPath);
	}

	/**
	 * getValue converts the subtype into the int the native report expects. The three parameters
	 * pass through unchanged.
	 */
	public int reportAnalyticsData(VOOSAnalytics.VOAC_EVENT_SUBTYPE eSubType, Object param1,
			Object param2, Object param3) {
		return native_Analytics_Report(eSubType.getValue(), param1, param2,
				param3);
	}

	/**
	 * Tries two loaders in turn: first loadOneLibInPath, then loadProductLib with LIB_NAME, and
	 * the first success wins. Once the flag is true, later calls return at once without loading
	 * again. If both loaders fail, the flag stays false and the next call tries again.
	 */
	public static boolean loadJNI(String libFolder) {
		if (mJNILoaded) {
			return mJNILoaded;
		}
		mJNILoaded = voLoadJNI.loadOneLibInPath(libFolder);
		if (mJNILoaded) {
			return mJNILoaded;
		}
		// Reached only when the single-library loader reported failure. Its result overwrites the
		// flag.
		mJNILoaded = voLoadJNI.loadProductLib(libFolder, LIB_NAME);
		if (!mJNILoaded) {
			Log.e(TAG, "Fail to load JNI library");
		}
		return mJNILoaded;
	}

}
