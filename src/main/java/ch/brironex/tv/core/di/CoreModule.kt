/*
 * Supplies app-wide singletons to Dagger: one Retrofit instance whose host comes from default
 * shared preferences, plus the network implementation bound to each repository interface. The host
 * is read only once per component, so later preference changes do not reach it.
 */
package ch.brironex.tv.core.di

import android.app.Application
import android.preference.PreferenceManager
import ch.brironex.tv.domain.repository.HomeItemsRepository
import ch.brironex.tv.domain.repository.MoviesRepository
import ch.brironex.tv.domain.repository.UserRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class CoreModule(private val application: Application) {

    @Provides
    @Singleton
    fun provideRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl("https://" + PreferenceManager.getDefaultSharedPreferences(application).getString("pref_key_sso_host", "login-api.service.example") + "/V00/00/")
        .client(createClient())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Provides
    @Singleton
    fun provideMoviesRepository(dataSource: MoviesRepository.Network): MoviesRepository = dataSource

    @Provides
    @Singleton
    fun provideHomeItemsRepository(dataSource: HomeItemsRepository.Network): HomeItemsRepository = dataSource

    @Provides
    @Singleton
    fun provideUserRepository(dataSource: UserRepository.Network): UserRepository = dataSource

    /**
     * The client uses OkHttp defaults, with no interceptors or timeouts set.
     */
    private fun createClient() =
        OkHttpClient.Builder()
            .build()
}
