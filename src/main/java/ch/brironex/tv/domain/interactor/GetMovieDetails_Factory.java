/*
 * Builds GetMovieDetails objects for Dagger from a Provider<MoviesRepository>. get() forwards to
 * provideInstance, which obtains a repository from the provider and constructs a fresh
 * GetMovieDetails on every call. The static create returns a factory bound to one provider, while
 * newGetMovieDetails accepts a repository directly and bypasses the provider.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.MoviesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetMovieDetails_Factory implements Factory<GetMovieDetails> {
  private final Provider<MoviesRepository> moviesRepositoryProvider;

  public GetMovieDetails_Factory(Provider<MoviesRepository> moviesRepositoryProvider) {
    this.moviesRepositoryProvider = moviesRepositoryProvider;
  }

  @Override
  public GetMovieDetails get() {
    return provideInstance(moviesRepositoryProvider);
  }

  public static GetMovieDetails provideInstance(
      Provider<MoviesRepository> moviesRepositoryProvider) {
    return new GetMovieDetails(moviesRepositoryProvider.get());
  }

  public static GetMovieDetails_Factory create(
      Provider<MoviesRepository> moviesRepositoryProvider) {
    return new GetMovieDetails_Factory(moviesRepositoryProvider);
  }

  public static GetMovieDetails newGetMovieDetails(MoviesRepository moviesRepository) {
    return new GetMovieDetails(moviesRepository);
  }
}
