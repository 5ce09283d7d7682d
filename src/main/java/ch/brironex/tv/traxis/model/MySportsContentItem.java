/*
 * Holds one content entry: an id, a type and a subtype taken from the integer constants below, and
 * the list of MySportsEvent values it shows. All of these are fixed at construction and read back
 * through getters.
 */
package ch.brironex.tv.traxis.model;

import java.util.List;

public class MySportsContentItem {
    public static final int TYPE_CURRENT = 1;
    public static final int TYPE_PLAYLIST = 2;
    public static final int TYPE_BANNER = 3;

    public static final int SUBTYPE_NONE = 0;
    public static final int SUBTYPE_CURRENT = 1;
    public static final int SUBTYPE_UPCOMING = 2;
    public static final int SUBTYPE_MY_SPORTS_RECOMMENDATIONS = 3;
    public static final int SUBTYPE_ALL_SPORTS_RECOMMENDATIONS = 4;
    public static final int SUBTYPE_CONTENT_PROMOBANNER = 5;
    public static final int SUBTYPE_PROMOTION_PROMOBANNER = 6;
    public static final int SUBTYPE_CLUB_HIGHLIGHTS = 7;
    public static final int SUBTYPE_NAVIGATION_ITEM = 8;

    private String mId;
    private int mType;
    private int mSubtype;
    private List<MySportsEvent> mEvents;

    public MySportsContentItem(String id, int type, int subtype, List<MySportsEvent> mySportsEvents) {
        this.mId = id;
        this.mType = type;
        this.mEvents = mySportsEvents;
        this.mSubtype = subtype;
    }

    /**
     * Category type 2 yields TYPE_BANNER. Any input other than 2 or 3 yields -1, which matches
     * none of the constants here.
     */
    public static int typeFromCategoryType(int type) {
        switch (type) {
            case 2:
                return TYPE_BANNER;
            case 3:
                return SUBTYPE_ALL_SPORTS_RECOMMENDATIONS;
            default:
                return -1;

        }
    }

    public String getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getSubtype() {
        return mSubtype;
    }

    /**
     * The list passed to the constructor is stored and returned as the same reference, so changes
     * made through either side are seen by both.
     */
    public List<MySportsEvent> getList() {
        return mEvents;
    }
}
