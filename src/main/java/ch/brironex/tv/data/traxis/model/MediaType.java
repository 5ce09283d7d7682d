/*
 * Integer codes for the kinds of media entries, plus a mapping from editorial type strings to
 * those codes.
 */
package ch.brironex.tv.data.traxis.model;

public final class MediaType {

	public static final int NONE = 0;
	
	public static final int EVENT = 1;
	public static final int TITLE = 2;
	
	public static final int PROMOTION = 30;
	public static final int TRAILER = 31;
	
	public static final int HEADER = 20;
		
	public static final int LINK_TV_GUIDE = 50;
	public static final int LINK_TOP_100 = 51;
	public static final int LINK_WATCHLIST = 52;
	public static final int LINK_MY_SPORTS = 53;
	public static final int LINK_MY_CLUB = 54;
	
	private MediaType() { /* empty */ }
	
	/**
	 * Matches exact, case-sensitive strings; any other value, null included, gives NONE, so
	 * "promo" returns NONE.
	 */
	public static int fromEditorialType(String editorialType) {
		if ("Promo".equals(editorialType)) {
			return PROMOTION;
		}
		else if ("MovieTip".equals(editorialType)) {
			return TITLE;
		}
		else if ("Trailers".equals(editorialType)) {
			return TRAILER;
		}
		
		return NONE;
	}
}
