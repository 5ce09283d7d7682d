/*
 * Stand-in for the video player engine's analytics report types (the engine is not available). The
 * stand-in player takes no analytics reports, so no sub-type is defined.
 */
package com.telvinex.OSMPPlayerImpl;

public final class VOOSAnalytics {

    private VOOSAnalytics() {
    }

    public enum VOAC_EVENT_SUBTYPE {
        ;

        private final int value;

        VOAC_EVENT_SUBTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
