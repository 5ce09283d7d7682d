/*
 * Stand-in for the video player engine's configuration (the engine is not available): named settings,
 * copied from another configuration when built from one.
 */
package com.telvinex.OSMPPlayerImpl;

import com.telvinex.OSMPPlayer.VOPlayerConfig;

import java.util.LinkedHashMap;
import java.util.Map;

public class VOPlayerConfigImpl implements VOPlayerConfig {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public VOPlayerConfigImpl() {
    }

    public VOPlayerConfigImpl(VOPlayerConfig config) {
        values.putAll(config.getValues());
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }
}
