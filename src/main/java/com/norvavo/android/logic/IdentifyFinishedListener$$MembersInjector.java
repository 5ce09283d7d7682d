/*
 * Fills the configuration and client fields of an IdentifyFinishedListener from two providers. No
 * supertype injector is involved, so these two fields are all that get set.
 */
package com.norvavo.android.logic;

import com.norvavo.android.config.Configuration;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class IdentifyFinishedListener$$MembersInjector implements MembersInjector<IdentifyFinishedListener> {
  private final Provider<Configuration> configurationProvider;
  private final Provider<AbstractClient> clientProvider;

  public IdentifyFinishedListener$$MembersInjector(Provider<Configuration> configurationProvider, Provider<AbstractClient> clientProvider) {
    this.configurationProvider = configurationProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public void injectMembers(IdentifyFinishedListener instance) {
    // A null instance fails at once with NullPointerException, before either provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }
    // Each call to injectMembers asks both providers again. Whether the same objects come back
    // each time depends on the providers.
    instance.configuration = configurationProvider.get();
    instance.client = clientProvider.get();
  }

  public static MembersInjector<IdentifyFinishedListener> create(Provider<Configuration> configurationProvider, Provider<AbstractClient> clientProvider) {
    return new IdentifyFinishedListener$$MembersInjector(configurationProvider, clientProvider);
  }
}
