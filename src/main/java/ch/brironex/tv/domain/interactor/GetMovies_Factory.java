/*
 * Yields GetMovies objects to Dagger through a Provider<MoviesRepository>. get() calls
 * provideInstance, which fetches a repository and constructs a new GetMovies each time, so callers
 * never share an instance. create binds a provider into a factory, and newGetMovies constructs one
 * from an existing repository.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.MoviesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetMovies_Factory implements Factory<GetMovies> {
  private final Provider<MoviesRepository> moviesRepositoryProvider;

  public GetMovies_Factory(Provider<MoviesRepository> moviesRepositoryProvider) {
    this.moviesRepositoryProvider = moviesRepositoryProvider;
  }

  @Override
  public GetMovies get() {
    return provideInstance(moviesRepositoryProvider);
  }

  public static GetMovies provideInstance(Provider<MoviesRepository> moviesRepositoryProvider) {
    return new GetMovies(moviesRepositoryProvider.get());
  }

  public static GetMovies_Factory create(Provider<MoviesRepository> moviesRepositoryProvider) {
    return new GetMovies_Factory(moviesRepositoryProvider);
  }

  public static GetMovies newGetMovies(MoviesRepository moviesRepository) {
    return new GetMovies(moviesRepository);
  }
}
