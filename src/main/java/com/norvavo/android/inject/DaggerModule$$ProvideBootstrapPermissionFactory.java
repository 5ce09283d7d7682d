/*
 * Wraps DaggerModule.provideBootstrapPermission as a Factory. Each get() obtains a Session from
 * the provider and hands it to the module, which reads the bootstrap's permission; the result is
 * returned.
 */
package com.norvavo.android.inject;

import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.session.Session;

import ext.dagger.Factory;
import ext.javax.inject.Provider;

public final class DaggerModule$$ProvideBootstrapPermissionFactory implements Factory<Permission> {
  private final DaggerModule module;

  private final Provider<Session> sessionProvider;

  public DaggerModule$$ProvideBootstrapPermissionFactory(DaggerModule module,
      Provider<Session> sessionProvider) {
    this.module = module;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public Permission get() {
    Permission result = module.provideBootstrapPermission(sessionProvider.get());
    // A bootstrap that holds no permission surfaces here as a NullPointerException instead of a
    // null return.
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<Permission> create(DaggerModule module,
      Provider<Session> sessionProvider) {
    return new DaggerModule$$ProvideBootstrapPermissionFactory(module, sessionProvider);
  }
}
