/*
 * Creates HomeItemsService instances for Dagger from a Retrofit provider. Each get call asks the
 * provider for a Retrofit and builds a new service with it, so no instance is cached here.
 */
package ch.brironex.tv.data.home.model;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class HomeItemsService_Factory implements Factory<HomeItemsService> {
    private final Provider<Retrofit> retrofitProvider;

    public HomeItemsService_Factory(Provider<Retrofit> retrofitProvider) {
        this.retrofitProvider = retrofitProvider;
    }

    @Override
    public HomeItemsService get() {
        return provideInstance(retrofitProvider);
    }

    public static HomeItemsService provideInstance(Provider<Retrofit> retrofitProvider) {
        return new HomeItemsService(retrofitProvider.get());
    }

    public static HomeItemsService_Factory create(Provider<Retrofit> retrofitProvider) {
        return new HomeItemsService_Factory(retrofitProvider);
    }

    /**
     * Builds the service from a Retrofit already in hand, without going through the provider.
     */
    public static HomeItemsService newHomeItemsService(Retrofit retrofit) {
        return new HomeItemsService(retrofit);
    }
}
