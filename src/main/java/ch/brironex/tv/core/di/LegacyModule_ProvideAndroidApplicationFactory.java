/*
 * Supplies the Application that LegacyModule provides, as a Dagger Factory. Both get and
 * provideInstance route to proxyProvideAndroidApplication, which calls the module's provider
 * method and refuses a null result.
 */
package ch.brironex.tv.core.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LegacyModule_ProvideAndroidApplicationFactory implements Factory<Application> {
  private final LegacyModule module;

  public LegacyModule_ProvideAndroidApplicationFactory(LegacyModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return provideInstance(module);
  }

  public static Application provideInstance(LegacyModule module) {
    return proxyProvideAndroidApplication(module);
  }

  public static LegacyModule_ProvideAndroidApplicationFactory create(LegacyModule module) {
    return new LegacyModule_ProvideAndroidApplicationFactory(module);
  }

  public static Application proxyProvideAndroidApplication(LegacyModule instance) {
    // Preconditions.checkNotNull throws a NullPointerException with this message if the module
    // returns null, so get never hands out null.
    return Preconditions.checkNotNull(instance.provideAndroidApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
