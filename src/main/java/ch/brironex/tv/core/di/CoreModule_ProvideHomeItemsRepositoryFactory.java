/*
 * Supplies the HomeItemsRepository that CoreModule.provideHomeItemsRepository builds from a
 * network data source. get(), provideInstance and proxyProvideHomeItemsRepository form one chain:
 * resolve the data source, call the module method, reject a null result. Nothing is cached here,
 * so every get() repeats the whole chain; a single shared instance exists only if the caller wraps
 * this factory.
 */
package ch.brironex.tv.core.di;

import ch.brironex.tv.domain.repository.HomeItemsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CoreModule_ProvideHomeItemsRepositoryFactory implements Factory<HomeItemsRepository> {
  private final CoreModule module;

  private final Provider<HomeItemsRepository.Network> dataSourceProvider;

  public CoreModule_ProvideHomeItemsRepositoryFactory(CoreModule module,
      Provider<HomeItemsRepository.Network> dataSourceProvider) {
    this.module = module;
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public HomeItemsRepository get() {
    return provideInstance(module, dataSourceProvider);
  }

  public static HomeItemsRepository provideInstance(CoreModule module,
      Provider<HomeItemsRepository.Network> dataSourceProvider) {
    // The data source is fetched from its provider at this point, on each call, not when the
    // factory is created.
    return proxyProvideHomeItemsRepository(module, dataSourceProvider.get());
  }

  public static CoreModule_ProvideHomeItemsRepositoryFactory create(CoreModule module,
      Provider<HomeItemsRepository.Network> dataSourceProvider) {
    return new CoreModule_ProvideHomeItemsRepositoryFactory(module, dataSourceProvider);
  }

  public static HomeItemsRepository proxyProvideHomeItemsRepository(CoreModule instance,
      HomeItemsRepository.Network dataSource) {
    // A null from the module method throws NullPointerException with this message instead of
    // reaching the injected code.
    return Preconditions.checkNotNull(instance.provideHomeItemsRepository(dataSource), "Cannot return null from a non-@Nullable @Provides method");
  }
}
