/*
 * Stand-in for the video player engine's 3D vector (the engine is not available): the vector arithmetic
 * its 360-degree view uses. A result may be one of the operands.
 */
package com.telvinex.OSMPSensor;

public class Vector3d {
    public double x;
    public double y;
    public double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Scales to length 1; a zero vector stays zero. */
    public void normalize() {
        double length = length();
        if (length != 0) {
            set(x / length, y / length, z / length);
        }
    }

    public boolean sameValues(Vector3d other) {
        return x == other.x && y == other.y && z == other.z;
    }

    public static double dot(Vector3d a, Vector3d b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static void cross(Vector3d a, Vector3d b, Vector3d result) {
        result.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }
}
