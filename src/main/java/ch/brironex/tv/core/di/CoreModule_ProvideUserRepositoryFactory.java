/*
 * Builds the UserRepository by passing a UserRepository.Network from its provider into
 * CoreModule.provideUserRepository and refusing a null result. DaggerLegacyComponent wraps this
 * factory in DoubleCheck, so within that component the module method runs once and every use case
 * shares the result.
 */
package ch.brironex.tv.core.di;

import ch.brironex.tv.domain.repository.UserRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CoreModule_ProvideUserRepositoryFactory implements Factory<UserRepository> {
  private final CoreModule module;

  private final Provider<UserRepository.Network> dataSourceProvider;

  public CoreModule_ProvideUserRepositoryFactory(CoreModule module,
      Provider<UserRepository.Network> dataSourceProvider) {
    this.module = module;
    this.dataSourceProvider = dataSourceProvider;
  }

  @Override
  public UserRepository get() {
    return provideInstance(module, dataSourceProvider);
  }

  public static UserRepository provideInstance(CoreModule module,
      Provider<UserRepository.Network> dataSourceProvider) {
    // The network source is resolved lazily, only when a repository is actually requested.
    return proxyProvideUserRepository(module, dataSourceProvider.get());
  }

  public static CoreModule_ProvideUserRepositoryFactory create(CoreModule module,
      Provider<UserRepository.Network> dataSourceProvider) {
    return new CoreModule_ProvideUserRepositoryFactory(module, dataSourceProvider);
  }

  public static UserRepository proxyProvideUserRepository(CoreModule instance,
      UserRepository.Network dataSource) {
    // A null repository throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideUserRepository(dataSource), "Cannot return null from a non-@Nullable @Provides method");
  }
}
