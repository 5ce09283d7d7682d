/*
 * Models either a whole series or a single season, chosen once in the constructor from whether a
 * parent series id is given. A series holds its seasons in mSeasonList and a season holds its
 * episodes in mEpisodeList. Both lists are filled through the add methods and returned as the live
 * internal lists. A single signed rating field backs the like and dislike state.
 */
package ch.brironex.tv.data.traxis.model;

import com.google.common.base.Strings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class Series {
    private final String mId;
    private final String mName;
    private int mNumberOfEpisodes;
    private int mSeasonNumber;
    private final List<Series> mSeasonList = new ArrayList<>();
    private final List<Media> mEpisodeList = new ArrayList<>();
    /**
     * Descriptive strings start empty, not null, until their setters run.
     */
    private String mPosterUrl = "";
    private String mCategory = "";
    private String mGenre = "";
    private final String mParentSeriesId;
    private String mParentSeriesName = "";
    /**
     * Only the sign matters to isLiked and isDisliked; 0 means neither.
     */
    private int mRating = 0;
    private boolean mEntitled;
    @Type
    private final int mType;

    public Series(String id, String name, String parentSeriesId) {
        mId = id;
        mName = name;
        mParentSeriesId = parentSeriesId;
        // A null or empty parentSeriesId makes this a SERIES, anything else a SEASON; UNKNOWN is
        // never chosen here.
        mType = Strings.isNullOrEmpty(parentSeriesId) ? Type.SERIES : Type.SEASON;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getNumberOfEpisodes() {
        return mNumberOfEpisodes;
    }

    public void setNumberOfEpisodes(int episodes) {
        mNumberOfEpisodes = episodes;
    }

    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    public void setSeasonNumber(int season) {
        mSeasonNumber = season;
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        mPosterUrl = posterUrl;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

    public String getParentSeriesId() {
        return mParentSeriesId;
    }

    public String getParentSeriesName() {
        return mParentSeriesName;
    }

    public void setParentSeriesName(String name) {
        mParentSeriesName = name;
    }

    public boolean isSeries() {
        return mType == Type.SERIES;
    }

    public boolean isSeason() {
        return mType == Type.SEASON;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this series.
     */
    public List<Series> getSeasonList() {
        return mSeasonList;
    }

    public int getSeasonListSize() {
        return mSeasonList.size();
    }

    public void addSeason(Series season) {
        mSeasonList.add(season);
    }

    public List<Media> getEpisodeList() {
        return mEpisodeList;
    }

    public int getEpisodeListSize() {
        return mEpisodeList.size();
    }

    public void addEpisode(Media episode) {
        mEpisodeList.add(episode);
    }

    /**
     * Accepts any value; the sign decides the like state, so 5 counts as liked just as 100 does.
     */
    public void setRating(int rating) {
        mRating = rating;
    }

    public boolean isEntitled() {
        return mEntitled;
    }

    public void setEntitled(boolean isEntitled) {
        mEntitled = isEntitled;
    }

    public void like() {
        mRating = 100;
    }

    public void dislike() {
        mRating = -100;
    }

    public boolean isLiked() {
        return mRating > 0;
    }

    public boolean isDisliked() {
        return mRating < 0;
    }

    /**
     * Kept only in source, so it marks which int values mType takes without any runtime cost.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int UNKNOWN = 0;
        int SERIES = 1;
        int SEASON = 2;
    }
}
