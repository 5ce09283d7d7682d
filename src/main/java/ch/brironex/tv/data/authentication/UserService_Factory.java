/*
 * Lets Dagger build UserService: get and provideInstance take a Retrofit from the provider and
 * construct a new UserService on every call, so any reuse of one instance happens outside this
 * class. newUserService does the same from a Retrofit passed in directly.
 */
package ch.brironex.tv.data.authentication;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class UserService_Factory implements Factory<UserService> {
  private final Provider<Retrofit> retrofitProvider;

  public UserService_Factory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public UserService get() {
    return provideInstance(retrofitProvider);
  }

  public static UserService provideInstance(Provider<Retrofit> retrofitProvider) {
    return new UserService(retrofitProvider.get());
  }

  public static UserService_Factory create(Provider<Retrofit> retrofitProvider) {
    return new UserService_Factory(retrofitProvider);
  }

  public static UserService newUserService(Retrofit retrofit) {
    return new UserService(retrofit);
  }
}
