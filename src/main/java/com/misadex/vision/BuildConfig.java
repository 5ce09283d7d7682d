package com.misadex.vision;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ch.yuu.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yuuProd";
  public static final int VERSION_CODE = 60024002;
  public static final String VERSION_NAME = "1.0.25";
  public static final boolean RELEASE_BUILD = true;
  public static final String BUILD_DATETIME = "2019-11-17 01:52:11+0100";
  public static final String GIT_TAG = "";
  public static final String GIT_BRANCH = "";
  public static final String GIT_ABBREV_REVISION = "";
  public static final boolean WATCHLIST_ENABLED = true;
  public static final boolean MY_SPORTS_ENABLED = true;
  public static final boolean COMPANION_MODE_ENABLED = false;
  public static final boolean MY_SPORTS_MY_CLUB_AND_SUBSCRIPTIONS_ENABLED = true;
  public static final boolean TIME_BASED_RECORDINGS_ENABLED = false;
}
