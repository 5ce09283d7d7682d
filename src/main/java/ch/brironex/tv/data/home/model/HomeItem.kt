/*
 * Holds one entry of the Home/Items reply: an id and a title.
 */
package ch.brironex.tv.data.home.model

data class HomeItem(val id: String, val title: String)
