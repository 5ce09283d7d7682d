/*
 * Builds the Home/Items GET as a Call of a HomeItem list and leaves execution to the caller. The
 * Retrofit proxy is created only on first use.
 */
package ch.brironex.tv.data.home.model

import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET

@Singleton
class HomeItemsService @Inject constructor(retrofit: Retrofit) {

    private val api by lazy { retrofit.create(HomeItemsApi::class.java) }

    fun homeItems(): Call<List<HomeItem>> = api.homeItems()

    internal interface HomeItemsApi {
        @GET("Home/Items")
        fun homeItems(): Call<List<HomeItem>>
    }
}
