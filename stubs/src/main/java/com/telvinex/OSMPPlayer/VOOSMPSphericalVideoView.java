/*
 * Stand-in for the video player engine's 360-degree view interface (the engine is not available).
 */
package com.telvinex.OSMPPlayer;

public interface VOOSMPSphericalVideoView {
    /** The view's 3x3 rotation, row by row. */
    float[] getRotation();

    /** The field of view in degrees. */
    float getFOV();
}
