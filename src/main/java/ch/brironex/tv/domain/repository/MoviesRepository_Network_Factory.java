/*
 * Supplies MoviesRepository.Network objects to Dagger, built from a NetworkHandler and a
 * MoviesService taken from two stored providers. get() delegates to provideInstance, which reads
 * both providers and calls the Network constructor each time. create builds the factory itself
 * from providers, while newNetwork skips providers and takes the two dependencies directly.
 */
package ch.brironex.tv.domain.repository;

import ch.brironex.tv.data.movies.MoviesService;
import ch.brironex.tv.domain.NetworkHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("ALL")
public final class MoviesRepository_Network_Factory implements Factory<MoviesRepository.Network> {
  private final Provider<NetworkHandler> networkHandlerProvider;

  private final Provider<MoviesService> serviceProvider;

  public MoviesRepository_Network_Factory(Provider<NetworkHandler> networkHandlerProvider,
      Provider<MoviesService> serviceProvider) {
    this.networkHandlerProvider = networkHandlerProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public MoviesRepository.Network get() {
    // Each call produces a fresh Network, because no instance is held between calls.
    return provideInstance(networkHandlerProvider, serviceProvider);
  }

  public static MoviesRepository.Network provideInstance(
      Provider<NetworkHandler> networkHandlerProvider, Provider<MoviesService> serviceProvider) {
    // Both providers are queried at call time, not at factory construction.
    return new MoviesRepository.Network(networkHandlerProvider.get(), serviceProvider.get());
  }

  public static MoviesRepository_Network_Factory create(
      Provider<NetworkHandler> networkHandlerProvider, Provider<MoviesService> serviceProvider) {
    return new MoviesRepository_Network_Factory(networkHandlerProvider, serviceProvider);
  }

  public static MoviesRepository.Network newNetwork(NetworkHandler networkHandler,
      MoviesService service) {
    return new MoviesRepository.Network(networkHandler, service);
  }
}
