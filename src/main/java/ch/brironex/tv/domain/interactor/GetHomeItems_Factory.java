/*
 * Creates GetHomeItems instances for Dagger from a Provider<HomeItemsRepository>. Calling get()
 * routes through provideInstance, which pulls a repository from the provider and constructs a
 * separate GetHomeItems for every request. create builds the factory around a provider, and
 * newGetHomeItems makes the object directly when a repository is already available.
 */
package ch.brironex.tv.domain.interactor;

import ch.brironex.tv.domain.repository.HomeItemsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetHomeItems_Factory implements Factory<GetHomeItems> {
  private final Provider<HomeItemsRepository> homeItemsRepositoryProvider;

  public GetHomeItems_Factory(Provider<HomeItemsRepository> homeItemsRepositoryProvider) {
    this.homeItemsRepositoryProvider = homeItemsRepositoryProvider;
  }

  @Override
  public GetHomeItems get() {
    return provideInstance(homeItemsRepositoryProvider);
  }

  public static GetHomeItems provideInstance(
      Provider<HomeItemsRepository> homeItemsRepositoryProvider) {
    return new GetHomeItems(homeItemsRepositoryProvider.get());
  }

  public static GetHomeItems_Factory create(
      Provider<HomeItemsRepository> homeItemsRepositoryProvider) {
    return new GetHomeItems_Factory(homeItemsRepositoryProvider);
  }

  public static GetHomeItems newGetHomeItems(HomeItemsRepository homeItemsRepository) {
    return new GetHomeItems(homeItemsRepository);
  }
}
