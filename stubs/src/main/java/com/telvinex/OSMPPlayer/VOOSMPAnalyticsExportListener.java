/*
 * Stand-in for the video player engine's analytics export callback (the engine is not available): called
 * on the main thread when the stand-in player has a packet for VOCommonPlayer.getAnalyticsExportPacket().
 */
package com.telvinex.OSMPPlayer;

public interface VOOSMPAnalyticsExportListener {
    void onVOAnalyticsEvent();
}
