/*
 * Snapshots the last known device position into JSON without requesting a new fix. It asks the GPS
 * provider first and falls back to the network provider. It stores an empty object when neither
 * has a position or when access fails.
 */
package com.norvavo.android.conditions.location;

import android.location.Location;
import android.location.LocationManager;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;

import ext.javax.inject.Inject;

import org.json.JSONObject;

/**
 * The last location the GPS (else the network) provider knew; empty without the permission.
 */
public class GpsLocationCondition {

    @Inject LocationManager locationManager;

    JSONObject condition = new JSONObject();

    public GpsLocationCondition() {
        DaggerInjector.get().inject(this);
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        try {
            // getLastKnownLocation returns a cached fix that may be old; the "time" field lets the
            // receiver judge its age.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                // Coordinates and accuracy go in as text, while time stays a number of
                // milliseconds since the epoch.
                JsonUtils.safePut(json, "latitude", String.valueOf(location.getLatitude()));
                JsonUtils.safePut(json, "longitude", String.valueOf(location.getLongitude()));
                JsonUtils.safePut(json, "accuracy", String.valueOf(location.getAccuracy()));
                JsonUtils.safePut(json, "time", location.getTime());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no location permission or provider
        }
        // condition is replaced even after a caught exception, so a failed acquire clears any
        // earlier snapshot.
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
