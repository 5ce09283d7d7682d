package ch.brironex.tv.domain

import android.content.Context
import android.net.ConnectivityManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reports whether the device has a connected network right now; nothing is cached.
 */
@Singleton
class NetworkHandler @Inject constructor(private val context: Context) {
    val isConnected: Boolean
        get() {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected ?: false
        }
}
