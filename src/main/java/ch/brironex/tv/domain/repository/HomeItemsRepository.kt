/*
 * Defines home-item loading as a call that returns an Either, with one network implementation.
 * Network checks connectivity first, then runs the service's Call synchronously on the calling
 * thread and maps every outcome to Right or Left.
 */
package ch.brironex.tv.domain.repository

import ch.brironex.tv.data.home.model.HomeItem
import ch.brironex.tv.data.home.model.HomeItemsService
import ch.brironex.tv.domain.NetworkHandler
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.functional.Either.Left
import ch.brironex.tv.domain.functional.Either.Right
import javax.inject.Inject

interface HomeItemsRepository {
    fun homeItems(): Either<Failure, List<HomeItem>>

    /**
     * Returns Left instead of throwing; connectivity is checked once before the call.
     */
    class Network @Inject constructor(private val networkHandler: NetworkHandler, private val service: HomeItemsService) : HomeItemsRepository {

        override fun homeItems(): Either<Failure, List<HomeItem>> {
            // When offline, the Call is never built or sent, and NetworkConnection is returned.
            return when (networkHandler.isConnected) {
                true -> try {
                    val response = service.homeItems().execute()
                    when (response.isSuccessful) {
                        // A 2xx with no body counts as an empty list, not an error.
                        true -> Right(response.body() ?: emptyList())
                        false -> Left(Failure.ServerError(response))
                    }
                } catch (exception: Throwable) {
                    // Any throw from building, sending or parsing gives a ServerError with no
                    // response to inspect.
                    Left(Failure.ServerError())
                }
                false -> Left(Failure.NetworkConnection())
            }
        }
    }
}
