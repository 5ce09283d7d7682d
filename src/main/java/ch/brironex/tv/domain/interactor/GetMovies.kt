/*
 * Loads the movie list from MoviesRepository.movies with no parameters and returns that result
 * unchanged.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.movies.Movie
import ch.brironex.tv.domain.repository.MoviesRepository
import javax.inject.Inject

class GetMovies @Inject constructor(private val moviesRepository: MoviesRepository) : UseCase<List<Movie>, UseCase.None>() {
    override suspend fun run(params: None) = moviesRepository.movies()
}
