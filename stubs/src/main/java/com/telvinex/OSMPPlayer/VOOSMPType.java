/*
 * Stand-in for the video player engine's type constants (the engine is not available): the enums its
 * callers pass to and read from the stand-in player (com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl).
 */
package com.telvinex.OSMPPlayer;

public final class VOOSMPType {

    private VOOSMPType() {
    }

    /** What a player call returns; events carry it as their first parameter. */
    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE(0),
        /** The call does not fit the player's state (e.g. start before open). */
        VO_OSMP_ERR_STATUS(1),
        /** The source could not be opened or read. */
        VO_OSMP_ERR_OPEN_SOURCE(2),
        /** An argument is out of range (e.g. a track index). */
        VO_OSMP_ERR_ARGUMENT(3);

        private final int value;

        VO_OSMP_RETURN_CODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_STATUS {
        VO_OSMP_STATUS_INITIALIZED,
        VO_OSMP_STATUS_LOADING,
        VO_OSMP_STATUS_PLAYING,
        VO_OSMP_STATUS_PAUSED,
        VO_OSMP_STATUS_STOPPED
    }

    /** Decoder choices; an open may combine them with a bitwise OR. */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED(0x1),
        VO_OSMP_DEC_AUDIO_SW(0x10);

        private final int value;

        VO_OSMP_DECODER_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum VO_OSMP_MODULE_TYPE {
        VO_OSMP_MODULE_TYPE_SDK,
        VO_OSMP_MODULE_TYPE_DRM_VENDOR_A,
        VO_OSMP_MODULE_TYPE_SEI_POST_PROCESS_VIDEO
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_FFSTREAMING_HLS
    }
}
