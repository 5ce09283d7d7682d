/*
 * Binds the Application given at construction as singletons for both Context and Application, so
 * dependents may request either type.
 */
package ch.brironex.tv.core.di

import android.app.Application
import android.content.Context
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class LegacyModule(private val application: Application) {

    @Provides
    @Singleton
    fun provideApplicationContext(): Context = application

    @Provides
    @Singleton
    fun provideAndroidApplication(): Application = application

}
