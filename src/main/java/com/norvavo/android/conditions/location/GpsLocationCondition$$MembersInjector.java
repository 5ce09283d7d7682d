/*
 * Sets the locationManager field of a GpsLocationCondition from the provider it holds, asking that
 * provider again on each injectMembers call. GpsLocationCondition's constructor requests injection
 * into itself. Its acquire calls this manager without a null check, so the provider must supply an
 * instance.
 */
package com.norvavo.android.conditions.location;

import android.location.LocationManager;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class GpsLocationCondition$$MembersInjector implements MembersInjector<GpsLocationCondition> {
  private final Provider<LocationManager> locationManagerProvider;

  public GpsLocationCondition$$MembersInjector(Provider<LocationManager> locationManagerProvider) {
    this.locationManagerProvider = locationManagerProvider;
  }

  @Override
  public void injectMembers(GpsLocationCondition instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.locationManager = locationManagerProvider.get();
  }

  public static MembersInjector<GpsLocationCondition> create(Provider<LocationManager> locationManagerProvider) {
    return new GpsLocationCondition$$MembersInjector(locationManagerProvider);
  }
}
