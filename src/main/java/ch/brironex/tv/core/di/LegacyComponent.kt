/*
 * Merges LegacyModule and CoreModule into one singleton graph that performs member injection on
 * the Application and LoginActivity.
 */
package ch.brironex.tv.core.di

import android.app.Application
import com.misadex.vision.ui.login.LoginActivity
import dagger.Component
import javax.inject.Singleton

@Component(modules = [LegacyModule::class, CoreModule::class])
@Singleton
interface LegacyComponent {

    fun inject(application: Application)
    fun inject(loginActivity: LoginActivity)
}
