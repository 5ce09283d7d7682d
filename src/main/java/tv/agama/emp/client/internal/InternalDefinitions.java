/*
 * Translates the public enum constants of Definitions into fixed integer codes, with one static
 * lookup method per enum. Each method is a switch over the given constant that returns the code
 * written for its case and falls back to -1 for any constant it does not list, so a caller has to
 * treat -1 as "no code" rather than as a real value. The methods share no state and can be called
 * in any order. Some tables map more than one constant to the same code, so a code cannot always
 * be turned back into a single constant.
 */
package tv.agama.emp.client.internal;

import tv.agama.emp.client.Definitions;

/**
 * Holds only static lookups; there is no instance state, so nothing needs constructing before a
 * method is called.
 */
public final class InternalDefinitions {

    /**
     * Maps a view state to a code from 1 to 9 in the order of the cases below, e.g. PLAYING gives
     * 2 and SEEK gives 9; any constant not listed yields -1. No case returns 0, so 0 is never
     * produced here.
     */
    public static int getViewStatesValue(Definitions.ViewStates value)
    {
        // Assigned in every branch, default included, which is what lets the single return below
        // compile under Java's definite-assignment rule.
        int retval;

        // A switch on a null enum reference throws NullPointerException before any case is tested,
        // so the argument must be non-null; the same holds for every lookup in this class.
        switch(value)
        {
            case PAUSED:
                retval = 1;
                break;
            case PLAYING:
                retval = 2;
                break;
            case FASTFORWARDING:
                retval = 3;
                break;
            case REWINDING:
                retval = 4;
                break;
            case FAILED:
                retval = 5;
                break;
            case INITIAL_BUFFERING:
                retval = 6;
                break;
            case STALLED:
                retval = 7;
                break;
            case NO_ACCESS:
                retval = 8;
                break;
            case SEEK:
                retval = 9;
                break;
            // Any constant without a case lands here; -1 lies outside the 1 to 9 range the other
            // branches produce.
            default:
                retval = -1;
        }

        // Single exit point; unlike the other lookups, this method stores the code in a local and
        // returns once.
        return retval;
    }


    /**
     * Maps a measurement to its code. Primary codes run from 0 to 124 and then 127 to 144, so 125
     * and 126 are never returned. Several alias constants reuse a primary code, making the mapping
     * many-to-one, e.g. both RET_PACKET_DROPS and VQE_REPAIR_RTP_DROPS return 68. Constants
     * without a case give -1.
     */
    public static int getMeasurementValue (Definitions.Measurement value) {
        // Codes are fixed by the case labels, not by enum ordinals, so reordering or inserting
        // constants in Definitions leaves every existing code unchanged.
        switch (value) {
            case AUDIO_BUFFER_OVERFLOW: //AudBufOvflErrors
                return 0;
            case AUDIO_BUFFER_UNDERFLOW: //AudBufUnflErrors
                return 1;
            case AUDIO_DECODING_ERROR: //AudDecodingErrors
                return 2;
            case AUDIO_DISCONTINUITY: //AudDicontinuity
                return 3;
            case AUDIO_OUT_OF_SYNC_ERROR: //AudOutOfSyncErrors
                return 4;
            case CPU_USAGE: //CpuUsage
                return 5;
            case CURRENT_NUMBER_OF_RECORDINGS: //CurrentNumberOfrecordings
                return 6;
            case FAN_RPM: //FanRpm
                return 7;
            case FEC_CORRECTED_PACKET_COUNT: //FecCorrectedPackets
                return 8;
            case FEC_UNCORRECTED_PACKET_COUNT: //FecUnCorrectedPackets
                return 9;
            case FREE_DISK_SPACE: //FreeDiskSpace
                return 10;
            case FREE_MEMORY: //FreeMemory
                return 11;
            case HD_TEMPERATURE: //HdTemperature
                return 12;
            case HDCP_AUTHENTICATIONS_FAILED: //HdcpAuthenticationFailed
                return 13;
            case HDCP_AUTHENTICATIONS_SUCCEDED: //HdcpAuthenticationSucceeded
                return 14;
            case IP_INTERFACE_BITRATE: //IpIntfBitrate
                return 15;
            case IP_STREAM_BITRATE: //IpStreamBitrate
                return 16;
            case NON_AV_DISCONTINUITY: //NonAvDiscontinuity
                return 17;
            // RF_BER takes 18, between NON_AV_DISCONTINUITY at 17 and RF_BER_PREVITERBI at 19; the
            // RF block continues contiguously to RF_UNCORRECTED_BLOCK_ERRORS at 27.
            case RF_BER:
                return 18;
            case RF_BER_PREVITERBI: //RfBerPreViterbi
                return 19;
            case RF_BER_POSTVITERBI: //RfBerPostViterbi
                return 20;
            case RF_MER: //RfMer
                return 21;
            case RF_SIGNAL_STRENGTH: //RfSignalStrength
                return 22;
            case RF_SIGNAL_STRENGTH_DBM_50_OHM: //RfSignalStrengthDbm50ohm
                return 23;
            case RF_SIGNAL_STRENGTH_DBM_75_OHM:
                return 24;
            case RF_SIGNAL_STRENGTH_DBMV: //RfSignalStrengthDbmV
                return 25;
            case RF_SNR: //RfSnr
                return 26;
            case RF_UNCORRECTED_BLOCK_ERRORS:
                return 27;
            case RTP_DROPPED_PACKET_COUNT: //RxNumDroppedRtpPkts
                return 28;
            case RTP_LATE_PACKET_DROPPED_COUNT: //RxNumLateDroppedRtpPkts
                return 29;
            case RTP_DUPLICATED_PACKET_COUNT: //RxRtpPacketDuplicated
                return 30;
            case RTP_PACKET_COUNT:
                return 31;
            case RTP_LOST_PACKET_COUNT: //RxNumLostRtpPkts
                return 32;
            case RTP_REORDERED_PACKET_COUNT:
                return 33;
            case SOURCE_BUFFER_OVERFLOW: //SrcBufOvflErrors
                return 34;
            case SOURCE_BUFFER_UNDERFLOW: //SrcBufUnflErrors
                return 35;
            case TIMESHIFT_DELAY:
                return 36;
            case TR135_GMIN: //Tr135TestGMin
                return 37;
            case TR135_LOSS_EVENTS:
                return 38;
            case TR135_LOSS_EVENTS_BEFORE_EC:
                return 39;
            case TR135_MAXIMUM_LOSS_PERIOD:
                return 40;
            case TR135_MINIMUM_LOSS_DISTANCE:
                return 41;
            case TR135_OVERRUNS: //Tr135TestOverrun
                return 42;
            case TR135_SEVERE_LOSS_INDEX_COUNT: //Tr135TestSevereLoss
                return 43;
            case TR135_UNDERRUNS: //Tr135TestUnderrun
                return 44;
            case TS_STREAM_BITRATE: //TsStreamBitrate
                return 45;
            case UI_REACTIVITY_TIME: //UiReactivityTime
                return 46;
            case VIDEO_BUFFER_OVERFLOW: //VidBufOvflErrors
                return 47;
            case VIDEO_BUFFER_UNDERFLOW: //VidBufUnflErrors
                return 48;
            case VIDEO_DECODING_ERROR: //VidDecodingErrors
                return 49;
            case VIDEO_DISCONTINUITY: //VidDiscontinuity
                return 50;
            case VIDEO_OUT_OF_SYNC_ERROR: //VidOutOfSyncErrors
                return 51;
            case VQE_CHANNEL_CHANGE_REQUESTS:
                return 52;
            case VQE_POST_REPAIR_LOSSES_RCC:
                return 53;
            case VQE_PRIMARY_RTCP_INPUTS: //RxRtcpPkts [VQE]
                return 54;
            case VQE_PRIMARY_RTCP_OUTPUTS: //TxRtcpPkts [VQE]
                return 55;
            case VQE_RCC_ABORTS_BURST_ACTIVITY:
                return 56;
            case VQE_RCC_ABORTS_BURST_START:
                return 57;
            case VQE_RCC_ABORTS_OTHER: //ChannelChangeAbortAbndctedPackets
                return 58;
            case VQE_RCC_ABORTS_RESPONSE_INVALID: //ChannelChangeAbortRespInvalix
                return 59;
            case VQE_RCC_ABORTS_RESPONSE_TIMEOUT: //ChannelChangeAbortRespTimeoutx
                return 60;
            case VQE_RCC_ABORTS_SERVER_REJECT: //ChannelChangeAbortSvrRejectRspstx
                return 61;
            case VQE_RCC_ABORTS_STUN_TIMEOUT: //ChannelChangeAbortStunTimeoutx
                return 62;
            case VQE_RCC_ABORTS_TOTAL: //ChannelChangeAborts
                return 63;
            case VQE_RCC_REQUESTS: //ChannAnnmntReqTx [VQE]
                return 64;
            case VQE_REPAIR_RTCP_INPUTS:
                return 65;
            case VQE_REPAIR_RTCP_STUN_INPUTS: //RxRtcpStunPkt [VQE]
                return 66;
            case VQE_REPAIR_RTCP_STUN_OUTPUTS: //TxRtcpStunRsp [VQE]
                return 67;
            // RET_PACKET_DROPS, RET_PACKET_DROPS_LATE and RET_PACKETS_RECEIVED hold 68 to 70, the
            // codes that three alias cases at the end of this switch reuse.
            case RET_PACKET_DROPS:
                return 68;
            case RET_PACKET_DROPS_LATE:
                return 69;
            case RET_PACKETS_RECEIVED:
                return 70;
            case VQE_REPAIR_RTP_STUN_INPUTS: //RxRs3Pkts [VQE]
                return 71;
            case VQE_REPAIR_RTP_STUN_OUTPUTS: //TxRs3Pkts [VQE]
                return 72;
            case RET_REQUESTS_POLICED:
                return 73;
            case RET_REQUESTS:
                return 74;
            case VQE_TUNER_QUEUE_DROPS:
                return 75;
            case VQE_UNDERRUNS: //OutputQueueUnderruns [VQE]
                return 76;
            case WAN_RX_PACKET_COUNT: //WanLanRxPackets
                return 77;
            case WAN_RX_BYTE_COUNT: //WanLanRxBytes
                return 78;
            case WAN_RX_CRC_ERROR_PACKET_COUNT: //WanLanRxCrcErrorPackets
                return 79;
            case WAN_RX_LOST_PACKET_COUNT: //WanLanRxLostPackets
                return 80;
            case WAN_TX_PACKET_COUNT: //WanLanTxPackets
                return 81;
            case WAN_TX_BYTE_COUNT: //WanLanTxBytes
                return 82;
            case WAN_TX_LOST_PACKET_COUNT:
                return 83;
            case WLAN_RX_PACKET_COUNT: //WlanRxPackets
                return 84;
            case WLAN_RX_BYTE_COUNT: //WlanRxBytes
                return 85;
            case WLAN_RX_CRC_ERROR_PACKET_COUNT: //WlanRxCrcErrorPackets
                return 86;
            case WLAN_TX_PACKET_COUNT: //WlanTxPackets
                return 87;
            case WLAN_TX_BYTE_COUNT: //WlanTxBytes
                return 88;
            case WLAN_TX_SUCCESSFUL_PACKETS: //WlanTxSuccessfulPackets
                return 89;
            case WLAN_TX_PACKET_RETRY_COUNTS: //WlanTxPacketRetryCount
                return 90;
            // The dynamic-streaming counters take consecutive codes 91 to 102, from bitrate
            // down-changes through segment buffer level.
            case DS_NR_OF_CONTENT_PROFILE_BITRATE_DOWN_CHANGES:  //ContentProfileBitrateDownChangesX
                return 91;
            case DS_NR_OF_CONTENT_PROFILE_BITRATE_UP_CHANGES:    //ContentProfileBitrateUpChangesX
                return 92;
            case DS_NR_OF_SEGMENTS_REQUESTED:  //NumSegmentsRequestedX
                return 93;
            case DS_NR_OF_SEGMENTS_RECEIVED: //NumSegmentsReceivedX
                return 94;
            case DS_NR_OF_SEGMENT_TIMEOUTS:  //NumSegmentTimeoutsX
                return 95;
            case DS_NR_OF_SEGMENT_FAILURES:  //NumSegmentFailuresX
                return 96;
            case DS_NR_OF_SEGMENT_UNDERRUNS:   // SegmentBufferUnderrunsX
                return 97;
            case DS_SEGMENT_READ_BITRATE: //SegmentReadBitrate
                return 98;
            case DS_SEGMENT_PROFILE_BITRATE:
                return 99;
            case DS_SEGMENT_NR_READ_BITRATE_BELOW_PROFILE:
                return 100;
            case DS_SEGMENTS_TOTAL_TIME:
                return 101;
            case DS_NR_OF_SEGMENT_BUFFER_LEVEL:
                return 102;
            case RET_CORRECTED_PACKET_COUNT:
                return 103;
            case RET_PACKETS_REQUESTED:
                return 104;
            case RET_MAX_HOLE_SIZE:
                return 105;
            case APPLICATION_STARTUP_TIME:
                return 106;
            case  BYTES_RECEIVED:
                return 107;
            case NR_OF_FRAMES_ENCODED:
                return 108;
            case NR_OF_FRAMES_DROPPED:
                return 109;
            case NUMBER_OF_FRAMES_REPEATED:
                return 110;
            case WLAN_SIGNAL_STRENGTH:
                return 111;
            case WLAN_SIGNAL_STRENGTH_DBMV:
                return 112;
            case WLAN_SIGNAL_STRENGTH_DBM:
                return 113;
            case WLAN_PER://WlanRxPktError
                return 114;
            case WLAN_SNR:
                return 115;
            case MOBILE_SIGNAL_STRENGTH:   //MobileSignalStrength
                return 116;
            case MOBILE_SIGNAL_STRENGTH_DBMV:  //MobileSignalStrengthDbmV
                return 117;
            case MOBILE_SIGNAL_STRENGTH_DBM:   //MobileSignalStrengthDbm
                return 118;
            case MOBILE_SNR: //MobileRxPktError
                return 119;
            case DS_NR_OF_REQUESTS://HttpTransactions
                return 120;
            case DS_NR_OF_REQUEST_ERRORS://HttpTransErrors
                return 121;
            case DS_SEGMENT_PROFILE_NR://SegmentProfileNr
                return 122;
            case DS_SEGMENT_SOURCE_IP:// SegmentSourceIP
                return 123;
            case DS_MANIFEST_SOURCE_IP:// ManifestSourceIP
                return 124;
            // Numbering resumes at 127 after DS_MANIFEST_SOURCE_IP at 124, leaving 125 and 126
            // unassigned; a new measurement given one of those would not collide with any code
            // produced here.
            case CA_GENERIC_ERRORS: //CaGenericErrors
                return 127;
            case EPG_NUMBER_OF_REQUESTS: //EpgNumberOfRequests;
                return 128;
            case EPG_NUMBER_OF_TIMEOUTS: //EpgNumberOfTimeouts;
                return 129;
            case VQE_POST_REPAIR_OUTPUTS:
                return 130;
            case VQE_PRE_REPAIR_LOSSES:
                return 131;
            case VQE_POST_REPAIR_LOSSES:
                return 132;
            case VQE_RCC_WITH_LOSS:
                return 133;
            case RTP_EXPECTED_PACKET_COUNT:
                return 134;
            case TR135_PACKETS_EXPECTED:
                return 135;
            case TR135_PACKETS_RECEIVED:
                return 136;
            case TR135_PACKETS_LOST:
                return 137;
            case TR135_PACKETS_LOST_BEFORE_EC:
                return 138;
            // The five HTTP status-class counters take consecutive codes 139 to 143, one per
            // leading digit of the status code from 1 to 5.
            case  HTTP_REQUEST_STATUS_CODE_1XX:// INFORMATIONAL_RESPONSE
                return 139;
            case  HTTP_REQUEST_STATUS_CODE_2XX://SUCCESS
                return 140;
            case  HTTP_REQUEST_STATUS_CODE_3XX://REDIRECTION
                return 141;
            case  HTTP_REQUEST_STATUS_CODE_4XX://CLIENT_ERROR
                return 142;
            case  HTTP_REQUEST_STATUS_CODE_5XX:// SERVER_ERROR
                return 143;
            case NR_OF_FRAMES_DECODED:// total number of frames decoded since the start of the playback
                // 144 is the highest code this method returns.
                return 144;

            /* adding aliases */
            case VQE_REPAIR_RTP_DROPS:
                // Alias block: each case returns the same code as an earlier primary case, e.g.
                // VQE_REPAIR_RTP_DROPS_LATE and RET_PACKET_DROPS_LATE both give 69, so whatever
                // receives the code cannot tell the two constants apart.
                return 68;
            case VQE_REPAIR_RTP_DROPS_LATE: //RxNumLateDroppedRtpPkts
                return 69;
            case VQE_REPAIR_RTP_INPUTS: //RxRtpPkts
                return 70;
            case VQE_REPAIRS_POLICED:
                return 73;
            case VQE_REPAIRS_REQUESTED:
                return 74;
            case NR_OF_FRAMES_REPEATED: // alias to NUMBER_OF_FRAMES_REPEATED
                return 110;
            // RET_PRE_REPAIR_LOSSES and RET_POST_REPAIR_LOSSES reuse the codes of
            // VQE_PRE_REPAIR_LOSSES (131) and VQE_POST_REPAIR_LOSSES (132).
            case RET_PRE_REPAIR_LOSSES: //RxRtpPktsBefEc
                return 131;
            case RET_POST_REPAIR_LOSSES: //RxRtpPktsLost [VQE]
                return 132;

            default:
                // Breaking out rather than returning here routes unmatched constants to the shared
                // -1 below.
                break;
        }

        // -1 is below every code this method returns, so it cannot be mistaken for a real
        // measurement code.
        return -1;
    }

    /**
     * Shutdown types map to 1 to 5, e.g. RESTART gives 4 and ABNORMAL_TERMINATION gives 5; 0 is
     * never returned and unlisted types give -1.
     */
    public static int getShutdownTypeValue (Definitions.ShutdownType value) {
        switch (value) {
            case NORMAL_SHUTDOWN:
                return 1;
            case REBOOT:
                return 2;
            case HARD_STANDBY:
                return 3;
            case RESTART:
                return 4;
            case ABNORMAL_TERMINATION:
                return 5;
            default:
                break;
        }

        return -1;
    }

    /**
     * Unlike the view-state and shutdown tables, this one starts at 0: UNDEFINED maps to 0 and is
     * a real code, distinct from the -1 returned for a protocol without a case; MPEG_DASH gives 4.
     */
    public static int getDsProtocolValue (Definitions.DsProtocol value) {
        switch (value)
        {
            case UNDEFINED:
                return 0;
            case APPLE_HLS:
                return 1;
            case MS_SMOOTH:
                return 2;
            case ADOBE_HDS:
                return 3;
            case MPEG_DASH:
                return 4;
            default:
                break;
        }

        return -1;
    }

    /**
     * State metadata codes run contiguously from 0 to 40 in case order, with one alias, so 42
     * cases yield 41 distinct codes; e.g. TUNING_TIME gives 10 and APP_STARTUP_TIME gives 40, and
     * a constant without a case gives -1.
     */
    public static int getStateMetadataValue (Definitions.StateMetadata value) {
        switch (value) {
            case DE_JITTER_BUFFER_SIZE_IN_KILOBYTE:
                return 0;
            case CHANNEL_CHANGE_TIME:
                return 1;
            case IGMP_JOIN_TIME:
                return 2;
            case IGMP_LEAVE_TIME:
                return 3;
            case INITIAL_BUFFERING_TIME:
                return 4;
            case INITIAL_RANDOM_ACCESS_TIME:
                return 5;
            case RTSP_SETUP_TIME:
                return 6;
            case RTSP_TEARDOWN_TIME:
                return 7;
            case TR135_SEVERE_LOSS_MIN_DISTANCE:
                return 8;
            case TUNED_FREQUENCY:
                return 9;
            case TUNING_TIME:
                return 10;
            case VOD_SETUP_DELAY:
                return 11;
            case GENERIC_DESCRIPTION:
                return 12;
            case CONTENT_TITLE:
                return 13;
            case CONTENT_DESCRIPTION:
                return 14;
            case SPECIFIED_DURATION:
                return 15;
            // The DS_ entries here take 16 to 19 and 21 to 26; NR_OF_REDIRECTS sits between them
            // at 20, so the prefix does not mark a contiguous range.
            case DS_NR_OF_SEGMENT_BUFFERS:  //DsInfoNrOfSegmentBuffers,
                return 16;
            case DS_SEGMENT_BUFFER_SIZE: //DsInfoSegmentBufferSize,
                return 17;
            case DS_NR_OF_PREBUFFERED_SEGMENTS:   //DsInfoNrOfPreBufferedSegments,
                return 18;
            case DS_SEGMENT_PREBUFFER_SIZE: //DsInfoSegmentPreBufferSize,
                return 19;
            case NR_OF_REDIRECTS: //NoOfRedirects,
                return 20;
            case DS_ORIGINATING_SOURCE: //OriginatingSource,
                return 21;
            case DS_ORIGINATING_SERVER_MANIFEST: //OriginatingServerManifest,
                return 22;
            case DS_ORIGINATING_SERVER_SEGMENT: //OriginatingServerSegment,
                return 23;
            case DS_INITIAL_PROFILE: //DsInfoInitialProfile,
                return 24;
            case DS_NR_OF_CONTENT_PROFILES: //DsInfoNrOfContentProfiles,
                return 25;
            case DS_MANIFEST_FILE:  //DsInfoManifestFile,
                return 26;
            case HLS_INITIAL_PATPMT:  //HlsInfoInitialPatPmt,
                return 27;
            case DS_PLAYLIST_TYPE: //DsInfoPlaylistType,
                return 28;
            case DATA_CONNECTION_TYPE: //NetworkConnType,
                return 29;
            case IP_NEGOTIATED_BITRATE: //IpNegotiatedBitrate,
                return 30;
            case CONTENT_CA_SYSTEM: //ContentCaSystem,
                return 31;
            case RF_MODULATION: //TunerModulation,
                return 32;
            case RF_SYMBOLRATE: //TunerSymbolrate;
                return 33;
            case RF_STANDARD: //TunerStandard
                return 34;
            case DS_EXIT_BEFORE_INITIAL_PLAY: //DsInfoExitBeforeInitialPlay,
                return 35;
            case DS_EXIT_WHILE_STALLED: //DsInfoExitWhileStalled,
                return 36;
            case CONTENT_SERVICE_TITLE: //ContentServiceTitle,
                return 37;
            case CONTENT_TYPE: //ContentType,
                return 38;
            case APP_SUCCESSFULLY_STARTED: //AppStartupResult,
                return 39;
            case APP_STARTUP_TIME: //AppStartupTime;
                return 40;
            /* adding aliases */
            case STREAM_SETUP_TIME: // alias to RTSP_SETUP_TIME
                // Returns the code of RTSP_SETUP_TIME, so a value given under either constant is
                // reported under the same code 6.
                return 6;
            default:
                break;
        }

        return -1;
    }

    /**
     * Delivery systems map to 0 to 5; DVB_C's 0 is a real code, so only -1 marks a system without
     * a case; e.g. ATSC gives 4 and ISDB_T gives 5.
     */
    public static int getDtvDeliverySystemValue (Definitions.DtvDeliverySystem value) {
        switch (value) {
            case DVB_C:
                return 0;
            case DVB_S:
                return 1;
            case DVB_T:
                return 2;
            case IP:
                return 3;
            case ATSC:
                return 4;
            case ISDB_T:
                return 5;
            default:
                break;
        }

        return -1;
    }

    /**
     * Probe metadata codes run contiguously from 0 for STB_MAC to 37 for MULTISCREEN with no
     * aliases, so each listed constant has a code of its own; a constant without a case gives -1.
     */
    public static int getProbeMetadataValue (Definitions.ProbeMetadata value) {
        switch (value) {
            case STB_MAC:
                return 0;
            case STB_IP:
                return 1;
            case STB_SERIAL_NUMBER:
                return 2;
            case STB_MANUFACTURER:
                return 3;
            case STB_MODEL:
                return 4;
            case STB_CHIPSET:
                return 5;
            case EMPCLIENT_INTEGRATION_VERSION:
                return 6;
            case EMPCLIENT_INTEGRATION_BUILDDATE:
                return 7;
            case INTEGRATION_SPECIFIC_PROBE_METADATA:
                return 8;
            case PLATFORM_VERSION:
                return 9;
            case FIRMWARE_VERSION:
                return 10;
            case MIDDLEWARE:
                return 11;
            case MIDDLEWARE_VERSION: //MiddlewareVersion;
                return 12;
            case CA_SYSTEM:
                return 13;
            case EDID_INFORMATION: //EdidInformation;
                return 14;
            case CONFIGURATION_SET_FROM:
                return 15;
            case DISK_SIZE:
                return 16;
            case WAN_LINK_SPEED:
                return 17;
            case WLAN_CHANNEL:
                return 18;
            case WLAN_BANDWIDTH:
                return 19;
            case WLAN_CHANNEL_BANDWIDTH:
                return 20;
            case STB_EXTERNAL_ID:
                return 21;
            case LOCATION_DESCRIPTION:
                return 22;
            case SMARTCARD_ID:
                return 23;
            case CA_PAIRING_ID:
                return 24;
            case CA_ENTITLEMENT: //CaEntitlement;
                return 25;
            case PARENTAL_CONTROL_PARAMETERS:
                return 26;
            case USER_PIN_CODE:
                return 27;
            case SERVICE_GROUP:
                return 28;
            case USER_ACCOUNT_ID:
                return 29;
            case DEVICE_TYPE:
                return 30;
            case SOFT_STANDBY:
                return 31;
            case DEVICE_ID:
                return 32;
            case SERVICE_STATUS:
                return 33;
            case EMM: //ENTITLEMENT
                return 34;
            case RF:
                return 35;
            case NETWORK:
                return 36;
            case MULTISCREEN:
                return 37;


            // The next code after MULTISCREEN's 37 is 38, which no case here uses.
            default:
                break;
        }

        return -1;
    }

    /**
     * Playlist types map to 1 to 3 with no 0 code, e.g. EVENT gives 1 and LIVE gives 3; a type
     * without a case gives -1.
     */
    public static int getDsPlaylistTypeValue (Definitions.DsPlaylistType value) {
        switch (value)
        {
            case EVENT:
                return 1;
            case VOD:
                return 2;
            case LIVE:
                return 3;
            default:
                break;
        }

        return -1;
    }

    /**
     * VoD protocols map to 1 to 3, e.g. RTSP gives 2; a protocol without a case gives -1, and a
     * null argument throws before any case is chosen.
     */
    public static int getVodProtocolValue (Definitions.VodProtocol value) {
        switch (value) {
            case HTTP:
                return 1;
            case RTSP:
                return 2;
            case MYRIO:
                return 3;
            default:
                break;
        }

        // Shared by the default branch and by any constant not matched above.
        return -1;
    }
}
