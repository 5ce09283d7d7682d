/*
 * Supplies the application Context to Dagger by asking a LegacyModule for it on every get, with
 * nothing cached. get, provideInstance and proxyProvideApplicationContext form one chain that ends
 * in the module's provideApplicationContext.
 */
package ch.brironex.tv.core.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LegacyModule_ProvideApplicationContextFactory implements Factory<Context> {
  private final LegacyModule module;

  public LegacyModule_ProvideApplicationContextFactory(LegacyModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideInstance(module);
  }

  public static Context provideInstance(LegacyModule module) {
    return proxyProvideApplicationContext(module);
  }

  public static LegacyModule_ProvideApplicationContextFactory create(LegacyModule module) {
    return new LegacyModule_ProvideApplicationContextFactory(module);
  }

  public static Context proxyProvideApplicationContext(LegacyModule instance) {
    // A null from the module becomes a NullPointerException with this message, so get never
    // returns null.
    return Preconditions.checkNotNull(instance.provideApplicationContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
