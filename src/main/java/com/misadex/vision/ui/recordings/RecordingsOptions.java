/*
 * Integer codes for recording view options: UNKNOWN, status filters, sort and age groupings, and
 * filters for own or watched recordings.
 */
package com.misadex.vision.ui.recordings;

public final class RecordingsOptions {
    public static final int UNKNOWN = -1;

    public static final int ALL = 0;
    public static final int PLANNED = 1;
    public static final int RECORDED = 2;
    public static final int FAILED = 3;

    /**
     * Values 4 to 6 are unassigned, so the ordering codes never overlap the status filters.
     */
    public static final int ALPHABETICALLY = 7;
    public static final int CHRONOLOGICALLY = 8;
    public static final int AVAILABILITY = 9;
    public static final int LAST_MONTH = 10;
    public static final int LAST_YEAR = 11;
    public static final int OLDER_THAN_ONE_YEAR = 12;

    public static final int MINE_ONLY = 13;
    public static final int WATCHED_ONLY = 14;
}
