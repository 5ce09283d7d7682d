/*
 * Stand-in for the video player engine's open parameters (the engine is not available).
 */
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {
    private int decoderType;

    /** VOOSMPType.VO_OSMP_DECODER_TYPE values, combined with a bitwise OR. */
    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
    }
}
