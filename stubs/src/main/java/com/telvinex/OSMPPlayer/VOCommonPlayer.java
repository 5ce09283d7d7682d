/*
 * Stand-in for the video player engine's player interface (the engine is not available): the calls the
 * app makes, served by the stand-in player com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl.
 */
package com.telvinex.OSMPPlayer;

import android.view.View;

import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_MODULE_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATUS;

public interface VOCommonPlayer {

    VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam);

    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VO_OSMP_RETURN_CODE destroy();

    String getVersion(VO_OSMP_MODULE_TYPE module);

    /** An id of this device that stays the same across runs. */
    String getDRMUniqueIdentifier();

    VO_OSMP_RETURN_CODE setDRMAdapter(String adapter, boolean isFileName);

    VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String libraryApiName);

    VO_OSMP_RETURN_CODE setDRMFilePath(String path);

    VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);

    VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

    VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);

    VO_OSMP_RETURN_CODE setBitrateThreshold(int upper, int lower);

    VO_OSMP_RETURN_CODE enableDeblock(boolean enable);

    VO_OSMP_RETURN_CODE enableLiveStreamingDVRPosition(boolean enable);

    VO_OSMP_RETURN_CODE setView(View view);

    /** Opens a source; with VO_OSMP_FLAG_SRC_OPEN_ASYNC the result comes as VO_OSMP_SRC_CB_OPEN_FINISHED. */
    VO_OSMP_RETURN_CODE open(String url, VO_OSMP_SRC_FLAG flag, VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam openParam);

    VO_OSMP_RETURN_CODE close();

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE pause();

    VO_OSMP_RETURN_CODE stop();

    boolean canBePaused();

    VO_OSMP_RETURN_CODE redrawVideo();

    VO_OSMP_RETURN_CODE mute();

    VO_OSMP_RETURN_CODE unmute();

    VO_OSMP_RETURN_CODE setVolume(float volume);

    VO_OSMP_STATUS getPlayerStatus();

    /** Positions and the duration are in milliseconds. */
    long getPosition();

    long setPosition(long position);

    long getMinPosition();

    long getMaxPosition();

    long getDuration();

    int getAudioCount();

    VOOSMPAssetProperty getAudioProperty(int index);

    int getSubtitleCount();

    VOOSMPAssetProperty getSubtitleProperty(int index);

    VO_OSMP_RETURN_CODE selectAudio(int index);

    VO_OSMP_RETURN_CODE selectSubtitle(int index);

    VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

    VO_OSMP_RETURN_CODE commitSelection();

    VOOSMPAssetIndex getPlayingAsset();

    VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages);

    VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages);

    VO_OSMP_RETURN_CODE enableAnalyticsExport(boolean enable);

    VO_OSMP_RETURN_CODE setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener);

    /** The analytics events since the last call, as a JSON array; null when there are none. */
    String getAnalyticsExportPacket();
}
