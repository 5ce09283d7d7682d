/*
 * Stand-in for the video player engine's head tracker (the engine is not available): follows the
 * device's rotation-vector sensor and keeps its last rotation as a 4x4 matrix, row by row.
 */
package com.telvinex.OSMPSensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class voSphericalVideoViewImpl implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final float[] headView = new float[16];
    private boolean tracking;

    private voSphericalVideoViewImpl(SensorManager sensorManager, Sensor sensor) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
        Matrix.setIdentityM(headView, 0);
    }

    /** Null when the device has no rotation-vector sensor. */
    public static voSphericalVideoViewImpl createFromContext(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        return sensor == null ? null : new voSphericalVideoViewImpl(manager, sensor);
    }

    public synchronized float[] getLastHeadView() {
        return headView.clone();
    }

    public void startTracking() {
        tracking = true;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopTracking() {
        tracking = false;
        sensorManager.unregisterListener(this);
    }

    public void pauseTracking() {
        sensorManager.unregisterListener(this);
    }

    public void resumeTracking() {
        if (tracking) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(headView, event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
