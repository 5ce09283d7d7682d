/*
 * Loads the movie list and one movie's details as Eithers, running the service's Calls
 * synchronously on the calling thread. Network checks connectivity before each method and sends
 * both requests through one shared helper. That helper turns exceptions, non-2xx replies and
 * missing bodies into Left.
 */
package ch.brironex.tv.domain.repository

import ch.brironex.tv.data.movies.Movie
import ch.brironex.tv.data.movies.MovieDetails
import ch.brironex.tv.data.movies.MoviesService
import ch.brironex.tv.domain.NetworkHandler
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.functional.Either.Left
import ch.brironex.tv.domain.functional.Either.Right
import javax.inject.Inject
import retrofit2.Call

interface MoviesRepository {
    fun movies(): Either<Failure, List<Movie>>
    fun movieDetails(movieId: Int): Either<Failure, MovieDetails>

    /**
     * Returns Left instead of throwing; connectivity is checked once before each call.
     */
    class Network @Inject constructor(private val networkHandler: NetworkHandler, private val service: MoviesService) : MoviesRepository {

        override fun movies(): Either<Failure, List<Movie>> {
            return when (networkHandler.isConnected) {
                true -> request(service.movies(), emptyList())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun movieDetails(movieId: Int): Either<Failure, MovieDetails> {
            return when (networkHandler.isConnected) {
                // Passing null means a bodiless 2xx here becomes a ServerError, while movies()
                // gets an empty list.
                true -> request(service.movieDetails(movieId), null)
                false -> Left(Failure.NetworkConnection())
            }
        }

        // A 2xx without a body gives the default; with no default it counts as a server error.
        private fun <T> request(call: Call<T>, default: T?): Either<Failure, T> {
            return try {
                val response = call.execute()
                // The default also fills in for an error reply's missing body, but the
                // isSuccessful test below still sends that case to Left.
                val body = response.body() ?: default
                when (response.isSuccessful && body != null) {
                    // body was tested non-null in the when subject, but that test does not
                    // smart-cast it inside the branch, hence the !!.
                    true -> Right(body!!)
                    false -> Left(Failure.ServerError(response))
                }
            } catch (exception: Throwable) {
                Left(Failure.ServerError())
            }
        }
    }
}
