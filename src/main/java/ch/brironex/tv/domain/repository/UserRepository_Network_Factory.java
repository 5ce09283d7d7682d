/*
 * Creates UserRepository.Network objects for Dagger by pairing a NetworkHandler with a
 * UserService. The two providers are stored at construction. get() hands them to provideInstance,
 * which resolves each one and constructs a new Network. The static create and newNetwork helpers
 * build either the factory from providers or the Network from plain instances.
 */
package ch.brironex.tv.domain.repository;

import ch.brironex.tv.data.authentication.UserService;
import ch.brironex.tv.domain.NetworkHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("ALL")
public final class UserRepository_Network_Factory implements Factory<UserRepository.Network> {
  private final Provider<NetworkHandler> networkHandlerProvider;

  private final Provider<UserService> serviceProvider;

  public UserRepository_Network_Factory(Provider<NetworkHandler> networkHandlerProvider,
      Provider<UserService> serviceProvider) {
    this.networkHandlerProvider = networkHandlerProvider;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public UserRepository.Network get() {
    // No caching happens here, so repeated get() calls return distinct Network objects.
    return provideInstance(networkHandlerProvider, serviceProvider);
  }

  public static UserRepository.Network provideInstance(
      Provider<NetworkHandler> networkHandlerProvider, Provider<UserService> serviceProvider) {
    // Provider values are resolved only now, once per constructed Network.
    return new UserRepository.Network(networkHandlerProvider.get(), serviceProvider.get());
  }

  public static UserRepository_Network_Factory create(
      Provider<NetworkHandler> networkHandlerProvider, Provider<UserService> serviceProvider) {
    return new UserRepository_Network_Factory(networkHandlerProvider, serviceProvider);
  }

  public static UserRepository.Network newNetwork(NetworkHandler networkHandler,
      UserService service) {
    return new UserRepository.Network(networkHandler, service);
  }
}
