/*
 * Stand-in for the video player engine's track selection types (the engine is not available): what the
 * stand-in player reports about its audio and subtitle tracks.
 */
package com.telvinex.OSMPPlayer;

public interface VOCommonPlayerAssetSelection {

    /** A track's properties by index: 0 its name, 1 its language. */
    interface VOOSMPAssetProperty {
        Object getValue(int index);
    }

    /** The tracks being played; -1 for none. */
    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }
}
