/*
 * Builds HomeItemsRepository.Network instances for Dagger from a NetworkHandler provider and a
 * HomeItemsService provider. The factory keeps both providers. get() passes them to
 * provideInstance, which asks each provider for a value and constructs a new Network on every
 * call. create wraps providers into a factory, and newNetwork builds directly from ready
 * instances.
 */
package ch.brironex.tv.domain.repository;

import ch.brironex.tv.data.home.model.HomeItemsService;
import ch.brironex.tv.domain.NetworkHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("ALL")
public final class HomeItemsRepository_Network_Factory implements Factory<HomeItemsRepository.Network> {
  private final Provider<NetworkHandler> networkHandlerProvider;

  private final Provider<HomeItemsService> serviceProvider;

  public HomeItemsRepository_Network_Factory(Provider<NetworkHandler> networkHandlerProvider,
      Provider<HomeItemsService> serviceProvider) {
    this.networkHandlerProvider = networkHandlerProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public HomeItemsRepository.Network get() {
    // Nothing is cached here, so two get() calls yield two separate Network objects.
    return provideInstance(networkHandlerProvider, serviceProvider);
  }

  public static HomeItemsRepository.Network provideInstance(
      Provider<NetworkHandler> networkHandlerProvider, Provider<HomeItemsService> serviceProvider) {
    // The handler is fetched before the service, matching the order of the Network constructor's
    // arguments.
    return new HomeItemsRepository.Network(networkHandlerProvider.get(), serviceProvider.get());
  }

  public static HomeItemsRepository_Network_Factory create(
      Provider<NetworkHandler> networkHandlerProvider, Provider<HomeItemsService> serviceProvider) {
    return new HomeItemsRepository_Network_Factory(networkHandlerProvider, serviceProvider);
  }

  public static HomeItemsRepository.Network newNetwork(NetworkHandler networkHandler,
      HomeItemsService service) {
    return new HomeItemsRepository.Network(networkHandler, service);
  }
}
