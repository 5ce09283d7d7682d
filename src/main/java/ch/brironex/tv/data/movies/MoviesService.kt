/*
 * Builds unexecuted Calls for the movie list and for one movie's details, which MoviesRepository
 * runs. The Retrofit proxy is created only on first use.
 */
package ch.brironex.tv.data.movies

import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path

@Singleton
class MoviesService @Inject constructor(retrofit: Retrofit) {

    private val api by lazy { retrofit.create(MoviesApi::class.java) }

    fun movies(): Call<List<Movie>> = api.movies()

    fun movieDetails(movieId: Int): Call<MovieDetails> = api.movieDetails(movieId)

    internal interface MoviesApi {
        @GET("Movies")
        fun movies(): Call<List<Movie>>

        // movieId fills the {id} segment, e.g. 42 requests Movies/42.
        @GET("Movies/{id}")
        fun movieDetails(@Path("id") movieId: Int): Call<MovieDetails>
    }
}
