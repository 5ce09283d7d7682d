/*
 * Turns accelerometer readings into shake events for a DeviceShakenListener. The enabled flag is
 * the only shared state: enable and disable are synchronized on the detector, so registering and
 * unregistering cannot interleave, and a second enable does not register twice.
 */
package com.norvavo.android.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norvavo.android.config.Configuration;

/**
 * Detects a shake from the accelerometer (when the configuration enables report on shake) and
 * tells the listener. A shake the listener takes stops the detection until {@link #enable()} is
 * called again (when the report dialog closes).
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnDeviceShakenListener {
        boolean onDeviceShaken();
    }

    /**
     * Total acceleration includes gravity, so a phone at rest reads about 9.8 and the threshold is
     * about 24.5 m/s².
     */
    static final float SHAKE_THRESHOLD = 2.5f * SensorManager.GRAVITY_EARTH;

    private final SensorManager sensorManager;
    private final Configuration configuration;
    private final OnDeviceShakenListener listener = new DeviceShakenListener();
    private boolean enabled;

    public ShakeDetector(SensorManager sensorManager, Configuration configuration) {
        this.sensorManager = sensorManager;
        this.configuration = configuration;
    }

    public synchronized void enable() {
        if (enabled || !configuration.reportOnShakeEnabled || sensorManager == null) {
            return;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // enabled follows registerListener's result, so a failed registration leaves the next
            // enable free to try again.
            enabled = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // Example: x=15, y=15, z=9.8 gives about 23.4, below the threshold; x=20, y=15, z=9.8
        // gives about 26.9 and reaches the listener.
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && listener.onDeviceShaken()) {
            disable();
        }
    }

    synchronized void disable() {
        if (enabled) {
            sensorManager.unregisterListener(this);
            enabled = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
