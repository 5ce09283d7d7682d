/*
 * Stand-in for the video player engine's DRM verification info (the engine is not available). The
 * stand-in player keeps it and grants no licence with it.
 */
package com.telvinex.OSMPPlayer;

public class VOOSMPVerificationInfo {
    private int dataFlag;
    private String verificationString;

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    public void setVerificationString(String verificationString) {
        this.verificationString = verificationString;
    }
}
