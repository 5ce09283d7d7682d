/*
 * Holds crash-reporting constants: string labels, each equal to its field name without the _label
 * suffix, and for some labels an int code under the matching name. The adaptive streaming codes
 * run from 1 to 6, and the event_max entry uses -1. The general, license failure, codec and
 * generic adaptive streaming labels have no int code. All values are compile-time constants, so
 * callers inline them.
 */
package com.misadex.vision.util.crashreporting;

public class CrashConstants {
    public static final String telvinex_error_general_label = "telvinex_error_general";
    public static final String telvinex_error_license_fail_label = "telvinex_error_license_fail";
    public static final String telvinex_error_codec_not_supported_label = "telvinex_error_codec_not_supported";
    public static final int telvinex_error_adaptive_streaming_playlist_parsefail = 1;
    public static final String telvinex_error_adaptive_streaming_playlist_parsefail_label = "telvinex_error_adaptive_streaming_playlist_parsefail";
    public static final int telvinex_error_adaptive_streaming_playlist_unsupported = 2;
    public static final String telvinex_error_adaptive_streaming_playlist_unsupported_label = "telvinex_error_adaptive_streaming_playlist_unsupported";
    public static final int telvinex_error_adaptive_streaming_unsupported = 3;
    public static final String telvinex_error_adaptive_streaming_unsupported_label = "telvinex_error_adaptive_streaming_unsupported";
    public static final int telvinex_error_adaptive_streaming_downloadfail = 4;
    public static final String telvinex_error_adaptive_streaming_downloadfail_label = "telvinex_error_adaptive_streaming_downloadfail";
    public static final int telvinex_error_adaptive_streaming_drmlicenseerror = 5;
    public static final String telvinex_error_adaptive_streaming_drmlicenseerror_label = "telvinex_error_adaptive_streaming_drmlicenseerror";
    public static final int telvinex_error_adaptive_streaming_voliblicenseerror = 6;
    public static final String telvinex_error_adaptive_streaming_voliblicenseerror_label = "telvinex_error_adaptive_streaming_voliblicenseerror";
    /**
     * At -1 it lies outside the 1 to 6 range of the other codes, so it cannot collide with any of
     * them.
     */
    public static final int telvinex_error_adaptive_streaming_event_max = -1;
    public static final String telvinex_error_adaptive_streaming_event_max_label = "telvinex_error_adaptive_streaming_event_max";
    public static final String telvinex_error_adaptive_streaming_generic_label = "telvinex_error_adaptive_streaming_generic";
}
