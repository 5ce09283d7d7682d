/*
 * Stand-in for the video player engine's event listener (the engine is not available): the events the
 * stand-in player (com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl) raises on the main thread.
 */
package com.telvinex.OSMPPlayer;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

public interface VOCommonPlayerListener {

    VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);

    enum VO_OSMP_CB_EVENT_ID {
        /** An open finished; param1 is the VO_OSMP_RETURN_CODE value of the result. */
        VO_OSMP_SRC_CB_OPEN_FINISHED(1),
        VO_OSMP_CB_VIDEO_START_BUFFER(2),
        VO_OSMP_CB_VIDEO_STOP_BUFFER(3),
        VO_OSMP_CB_AUDIO_STOP_BUFFER(4),
        VO_OSMP_CB_VIDEO_RENDER_START(5),
        VO_OSMP_CB_PLAY_COMPLETE(6),
        VO_OSMP_CB_ERROR(7),
        VO_OSMP_CB_CODEC_NOT_SUPPORT(8),
        VO_OSMP_CB_LICENSE_FAIL(9),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR(10),
        /** param1 is a VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT value. */
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO(11),
        VO_OSMP_SRC_CB_PROGRAM_CHANGED(12),
        VO_OSMP_SRC_CB_PROGRAM_RESET(13),
        VO_OSMP_CB_LANGUAGE_INFO_AVAILABLE(14),
        VO_OSMP_SRC_CB_PREFERRED_AUDIO_LANGUAGE(15),
        VO_OSMP_SRC_CB_PREFERRED_SUBTITLE_LANGUAGE(16);

        private final int value;

        VO_OSMP_CB_EVENT_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The event with this value, or null. */
        public static VO_OSMP_CB_EVENT_ID valueOf(int value) {
            for (VO_OSMP_CB_EVENT_ID id : values()) {
                if (id.value == value) {
                    return id;
                }
            }
            return null;
        }
    }

    /** The stand-in raises no synchronous events. */
    enum VO_OSMP_CB_SYNC_EVENT_ID {
    }

    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        /** A live stream's window can now be sought in (getMinPosition to getMaxPosition). */
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_LIVESEEKABLE(1);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The info event with this value, or null. */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT event : values()) {
                if (event.value == value) {
                    return event;
                }
            }
            return null;
        }
    }
}
