/*
 * Stand-in for the video player engine's 3x3 matrix (the engine is not available): the matrix arithmetic
 * its 360-degree view uses, row by row. A result may be one of the operands.
 */
package com.telvinex.OSMPSensor;

public class Matrix3x3d {
    private final double[] m = new double[9];

    /** A zero matrix. */
    public Matrix3x3d() {
    }

    public Matrix3x3d(double m00, double m01, double m02, double m10, double m11, double m12,
            double m20, double m21, double m22) {
        double[] values = {m00, m01, m02, m10, m11, m12, m20, m21, m22};
        System.arraycopy(values, 0, m, 0, 9);
    }

    public void setIdentity() {
        for (int i = 0; i < 9; i++) {
            m[i] = i % 4 == 0 ? 1 : 0;
        }
    }

    public float[] getArrayF() {
        float[] values = new float[9];
        for (int i = 0; i < 9; i++) {
            values[i] = (float) m[i];
        }
        return values;
    }

    /** result = a * b */
    public static void mult(Matrix3x3d a, Matrix3x3d b, Matrix3x3d result) {
        double[] product = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) {
                    product[row * 3 + col] += a.m[row * 3 + k] * b.m[k * 3 + col];
                }
            }
        }
        System.arraycopy(product, 0, result.m, 0, 9);
    }

    /** result = a * v */
    public static void mult(Matrix3x3d a, Vector3d v, Vector3d result) {
        result.set(a.m[0] * v.x + a.m[1] * v.y + a.m[2] * v.z,
                a.m[3] * v.x + a.m[4] * v.y + a.m[5] * v.z,
                a.m[6] * v.x + a.m[7] * v.y + a.m[8] * v.z);
    }
}
