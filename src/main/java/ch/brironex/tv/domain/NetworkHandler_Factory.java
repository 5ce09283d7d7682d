/*
 * Lets Dagger build NetworkHandler: get and provideInstance take a Context from the provider and
 * construct a new NetworkHandler on each call, so any reuse of one instance happens outside this
 * class. newNetworkHandler does the same from a Context passed in directly.
 */
package ch.brironex.tv.domain;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetworkHandler_Factory implements Factory<NetworkHandler> {
  private final Provider<Context> contextProvider;

  public NetworkHandler_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NetworkHandler get() {
    return provideInstance(contextProvider);
  }

  public static NetworkHandler provideInstance(Provider<Context> contextProvider) {
    return new NetworkHandler(contextProvider.get());
  }

  public static NetworkHandler_Factory create(Provider<Context> contextProvider) {
    return new NetworkHandler_Factory(contextProvider);
  }

  public static NetworkHandler newNetworkHandler(Context context) {
    return new NetworkHandler(context);
  }
}
