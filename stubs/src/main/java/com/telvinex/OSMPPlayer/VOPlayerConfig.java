/*
 * Stand-in for the video player engine's configuration interface (the engine is not available): named
 * settings a player can be built from.
 */
package com.telvinex.OSMPPlayer;

import java.util.Map;

public interface VOPlayerConfig {
    /** The settings by name. */
    Map<String, Object> getValues();
}
