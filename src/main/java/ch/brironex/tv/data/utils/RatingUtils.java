/*
 * Two opposite rating constants, -100 and 100, kept for shared use.
 */
package ch.brironex.tv.data.utils;

public class RatingUtils {
	public static final int RATING_DISLIKE = -100;
	public static final int RATING_LIKE = 100;
}
