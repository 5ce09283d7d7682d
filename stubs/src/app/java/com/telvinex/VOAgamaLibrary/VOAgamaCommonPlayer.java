/*
 * Stand-in for the video player engine's player interface with analytics-client hooks (the engine is not
 * available). It is built with the app (stubs/src/app) because it names the app's IEMPClient; the
 * stand-in player behind it is com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl.
 */
package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOCommonPlayer;

import tv.agama.emp.client.IEMPClient;

public interface VOAgamaCommonPlayer extends VOCommonPlayer {

    /** The player reports its analytics to this client. */
    void setEMPClient(IEMPClient empclient);

    /** Stops reporting; returns the client that was set, or null. */
    IEMPClient unsetEMPClient();

    void setEMPClientDynamicStreamingAssetName(String asset_name);
}
