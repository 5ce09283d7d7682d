/*
 * Fills the two injected fields of a NetworkingCondition, the connectivity manager and a WiFi
 * condition, from their providers. Each injectMembers call asks both providers again. Whether
 * several NetworkingCondition objects share one WifiNetworkingCondition therefore depends on how
 * that provider is bound. NetworkingCondition's acquire calls the WiFi condition without a null
 * check, so the WiFi provider must supply an instance. A null target throws before either provider
 * is asked.
 */
package com.norvavo.android.conditions.network;

import android.net.ConnectivityManager;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class NetworkingCondition$$MembersInjector implements MembersInjector<NetworkingCondition> {
  private final Provider<ConnectivityManager> connectivityManagerProvider;
  private final Provider<WifiNetworkingCondition> wifiNetworkingConditionProvider;

  public NetworkingCondition$$MembersInjector(Provider<ConnectivityManager> connectivityManagerProvider, Provider<WifiNetworkingCondition> wifiNetworkingConditionProvider) {
    this.connectivityManagerProvider = connectivityManagerProvider;
    this.wifiNetworkingConditionProvider = wifiNetworkingConditionProvider;
  }

  @Override
  public void injectMembers(NetworkingCondition instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    instance.connectivityManager = connectivityManagerProvider.get();
    instance.wifiNetworkingCondition = wifiNetworkingConditionProvider.get();
  }

  public static MembersInjector<NetworkingCondition> create(Provider<ConnectivityManager> connectivityManagerProvider, Provider<WifiNetworkingCondition> wifiNetworkingConditionProvider) {
    return new NetworkingCondition$$MembersInjector(connectivityManagerProvider, wifiNetworkingConditionProvider);
  }
}
