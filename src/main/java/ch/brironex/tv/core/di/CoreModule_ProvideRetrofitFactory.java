/*
 * Yields the Retrofit instance from CoreModule.provideRetrofit. It needs only the module, and each
 * get() calls the module method again unless the caller caches the result.
 */
package ch.brironex.tv.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

public final class CoreModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final CoreModule module;

  public CoreModule_ProvideRetrofitFactory(CoreModule module) {
    this.module = module;
  }

  @Override
  public Retrofit get() {
    return provideInstance(module);
  }

  public static Retrofit provideInstance(CoreModule module) {
    return proxyProvideRetrofit(module);
  }

  public static CoreModule_ProvideRetrofitFactory create(CoreModule module) {
    return new CoreModule_ProvideRetrofitFactory(module);
  }

  public static Retrofit proxyProvideRetrofit(CoreModule instance) {
    // A null Retrofit from the module fails here with NullPointerException.
    return Preconditions.checkNotNull(instance.provideRetrofit(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
