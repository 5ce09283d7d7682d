/*
 * Holds the reply of Movies/{id}: the movie's id, title and summary.
 */
package ch.brironex.tv.data.movies

data class MovieDetails(val id: Int, val title: String, val summary: String)
