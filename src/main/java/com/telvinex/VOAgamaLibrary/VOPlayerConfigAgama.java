/*
 * Player configuration that turns analytics export on and registers its own listener through
 * config values. It also attaches the same listener directly to a player, and forwards the EMP
 * client and asset name to that one listener.
 */
package com.telvinex.VOAgamaLibrary;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOPlayerConfig;
import com.telvinex.OSMPPlayerImpl.VOPlayerConfigImpl;

import tv.agama.emp.client.IEMPClient;

public class VOPlayerConfigAgama extends VOPlayerConfigImpl implements VOPlayerConfig {
    static {
        // Loads the same native library on class initialization.
        System.loadLibrary("empcomm-combined");
    }

    private VOCommonPlayer player = null;
    /**
     * One listener per config, shared by the config values and any attached player.
     */
    private AgamaAnalyticsExportListener listener = new AgamaAnalyticsExportListener();

    public VOPlayerConfigAgama() {
        super();
        setValue("VOAnalyticsExport", true);
        setValue("VOAnalyticsExportListener", listener);
    }

    public VOPlayerConfigAgama(VOPlayerConfig player_config) {
        super(player_config);
        setValue("VOAnalyticsExport", true);
        setValue("VOAnalyticsExportListener", listener);
    }

    /**
     * The listener is given the player even when it is null; export is enabled on the player only
     * when one is given.
     */
    public void setPlayer(VOCommonPlayer in_player) {
        this.player = in_player;
        listener.setPlayer(this.player);
        if(null != this.player) {
            this.player.enableAnalyticsExport(true);
            this.player.setAnalyticsExportListener(listener);
        }
    }

    /**
     * Re-enables export and reinstalls the listener on an attached player every time a non-null
     * client is set.
     */
    public void setEMPClient(IEMPClient empclient) {
        if(empclient == null) {
            unsetEMPClient();
            return;
        }
        listener.setEMPClient(empclient);
        if(null != this.player) {
            this.player.enableAnalyticsExport(true);
            this.player.setAnalyticsExportListener(listener);
        }
    }

    /**
     * Only the listener is cleared; export on an attached player stays enabled.
     */
    public IEMPClient unsetEMPClient() {
        return listener.unsetEMPClient();
    }

    public void setEMPClientDynamicStreamingAssetName(String asset_name) {
        listener.setEMPClientDynamicStreamingAssetName(asset_name);
    }
}
