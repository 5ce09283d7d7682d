/*
 * Creates MoviesService instances for Dagger. The factory keeps only the Retrofit provider, and
 * each get call fetches a Retrofit from it and constructs a fresh MoviesService.
 */
package ch.brironex.tv.data.movies;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class MoviesService_Factory implements Factory<MoviesService> {
    private final Provider<Retrofit> retrofitProvider;

    public MoviesService_Factory(Provider<Retrofit> retrofitProvider) {
        this.retrofitProvider = retrofitProvider;
    }

    @Override
    public MoviesService get() {
        return provideInstance(retrofitProvider);
    }

    public static MoviesService provideInstance(Provider<Retrofit> retrofitProvider) {
        return new MoviesService(retrofitProvider.get());
    }

    public static MoviesService_Factory create(Provider<Retrofit> retrofitProvider) {
        return new MoviesService_Factory(retrofitProvider);
    }

    /**
     * Constructs the service directly from a given Retrofit, with no provider involved.
     */
    public static MoviesService newMoviesService(Retrofit retrofit) {
        return new MoviesService(retrofit);
    }
}
