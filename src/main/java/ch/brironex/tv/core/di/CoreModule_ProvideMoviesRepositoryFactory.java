/*
 * Hands out the MoviesRepository that CoreModule.provideMoviesRepository creates from the remote
 * data source. The instance method get() delegates to the static provideInstance, which resolves
 * the remote source and passes it to proxyProvideMoviesRepository. The static methods let callers
 * build a repository from an already resolved source, and no result is remembered between calls.
 */
package ch.brironex.tv.core.di;

import ch.brironex.tv.domain.repository.MoviesRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CoreModule_ProvideMoviesRepositoryFactory implements Factory<MoviesRepository> {
  private final CoreModule module;

  private final Provider<MoviesRepository.Network> remoteDataSourceProvider;

  public CoreModule_ProvideMoviesRepositoryFactory(CoreModule module,
      Provider<MoviesRepository.Network> remoteDataSourceProvider) {
    this.module = module;
    this.remoteDataSourceProvider = remoteDataSourceProvider;
  }

  @Override
  public MoviesRepository get() {
    return provideInstance(module, remoteDataSourceProvider);
  }

  public static MoviesRepository provideInstance(CoreModule module,
      Provider<MoviesRepository.Network> remoteDataSourceProvider) {
    // The remote source provider is asked for a value on every call, so its own scoping decides
    // whether the same source object is reused.
    return proxyProvideMoviesRepository(module, remoteDataSourceProvider.get());
  }

  public static CoreModule_ProvideMoviesRepositoryFactory create(CoreModule module,
      Provider<MoviesRepository.Network> remoteDataSourceProvider) {
    return new CoreModule_ProvideMoviesRepositoryFactory(module, remoteDataSourceProvider);
  }

  public static MoviesRepository proxyProvideMoviesRepository(CoreModule instance,
      MoviesRepository.Network remoteDataSource) {
    // Throws NullPointerException with this message when the module returns null.
    return Preconditions.checkNotNull(instance.provideMoviesRepository(remoteDataSource), "Cannot return null from a non-@Nullable @Provides method");
  }
}
