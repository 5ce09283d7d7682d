/*
 * Holds one entry of the Movies list: a numeric id and a title.
 */
package ch.brironex.tv.data.movies

data class Movie(val id: Int, val title: String)
