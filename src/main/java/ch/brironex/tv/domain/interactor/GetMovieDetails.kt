/*
 * Looks up the details of one movie by its integer id through MoviesRepository.movieDetails,
 * passing the repository's result back without change.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.movies.MovieDetails
import ch.brironex.tv.domain.repository.MoviesRepository
import javax.inject.Inject

class GetMovieDetails @Inject constructor(private val moviesRepository: MoviesRepository) :
    UseCase<MovieDetails, GetMovieDetails.Params>() {
    override suspend fun run(params: Params) =
        moviesRepository.movieDetails(params.id)

    /**
     * As a data class, two requests for the same id compare equal.
     */
    data class Params(val id: Int)
}
