/*
 * Wraps DaggerModule.provideBootstrapConfiguration as a Factory. get() pulls a Session from its
 * provider, lets the module read the bootstrap configuration from it, and returns that value.
 */
package com.norvavo.android.inject;

import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.session.Session;

import ext.dagger.Factory;
import ext.javax.inject.Provider;

public final class DaggerModule$$ProvideBootstrapConfigurationFactory
    implements Factory<BootstrapConfiguration> {
  private final DaggerModule module;

  private final Provider<Session> sessionProvider;

  public DaggerModule$$ProvideBootstrapConfigurationFactory(DaggerModule module,
      Provider<Session> sessionProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public BootstrapConfiguration get() {
    // The Session is fetched again on every get(), so each call reflects whatever session the
    // provider yields at that moment.
    BootstrapConfiguration result = module.provideBootstrapConfiguration(
        sessionProvider.get());
    // A session whose bootstrap has no configuration ends here as a NullPointerException.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<BootstrapConfiguration> create(DaggerModule module,
      Provider<Session> sessionProvider) {
    return new DaggerModule$$ProvideBootstrapConfigurationFactory(module, sessionProvider);
  }
}
