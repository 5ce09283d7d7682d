/*
 * Extends a sports event with a match name, two teams, a background poster, and sport, league,
 * stage and round texts. It is built either by copying an existing MySportsEvent and adding these
 * values, or from a Parcel. In a Parcel, the base fields come first through the superclass and the
 * match fields follow in the order writeToParcel writes them.
 */
package ch.brironex.tv.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

import ch.brironex.tv.data.traxis.model.MySportsTeam;

import com.google.common.base.Strings;

public class MySportsMatch extends MySportsEvent implements Parcelable {

    public static final Creator CREATOR = new Creator() {
        @Override
        public MySportsMatch createFromParcel(final Parcel in) {
            return new MySportsMatch(in);
        }

        @Override
        public MySportsMatch[] newArray(final int size) {
            return new MySportsMatch[size];
        }
    };
    private String mName;
    private MySportsTeam mTeam1;
    private MySportsTeam mTeam2;
    private String mPosterBackgroundUrl;
    private String mSport;
    private String mLeague;
    private String mStage;
    private String mRound;

    /**
     * The base event's values are copied through the super constructor, including a fresh copy of
     * its language list, and its match flag after it.
     */
    public MySportsMatch(final String name, final MySportsEvent event, final MySportsTeam team1, final MySportsTeam team2, final String posterBackgroundUrl, final String sport, final String league, final String stage, final String round) {
        // Values are read through getters, so copying an event that is itself a MySportsMatch
        // takes its team-based title rather than the stored one.
        super(event.getId(), event.getTitle(), event.getTitleId(), event.getCountry(), event.getYear(),
                event.getStartAt(), event.getEndsAt(), event.getChannel(), event.getPosterUrl(),
                event.getSynopsis(), event.getCategory(), event.getLanguages(), event.isLive(),
                event.isRecorded());
        // The super constructor has no match-flag argument and leaves the flag false, so it is
        // copied here.
        setIsMatchEvent(event.isMatchEvent());
        mName = name;
        mTeam1 = team1;
        mTeam2 = team2;
        mPosterBackgroundUrl = posterBackgroundUrl;
        mSport = sport;
        mLeague = league;
        mStage = stage;
        mRound = round;
    }

    public MySportsMatch(final Parcel in) {
        super(in);

        mName = in.readString();
        mTeam1 = in.readParcelable(MySportsTeam.class.getClassLoader());
        mTeam2 = in.readParcelable(MySportsTeam.class.getClassLoader());
        mPosterBackgroundUrl = in.readString();
        mSport = in.readString();
        mLeague = in.readString();
        mStage = in.readString();
        mRound = in.readString();
    }

    @Override
    public String getTitle() {
        // Both teams must be non-null. When both have names, the title reads e.g. "Team A : Team
        // B"; otherwise the match name is returned, which may be null.
        if (!Strings.isNullOrEmpty(mTeam1.getName()) && !Strings.isNullOrEmpty(mTeam2.getName())) {
            return mTeam1.getName() + " : " + mTeam2.getName();
        } else {
            return getName();
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public MySportsTeam getTeam1() {
        return mTeam1;
    }

    public MySportsTeam getTeam2() {
        return mTeam2;
    }

    public String getPosterBackgroundUrl() {
        return mPosterBackgroundUrl;
    }

    public String getSport() {
        return mSport;
    }

    public String getLeague() {
        return mLeague;
    }

    public String getStage() {
        return mStage;
    }

    public String getRound() {
        return mRound;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The base fields go first so the Parcel constructor can let super(in) consume them before
        // reading these.
        super.writeToParcel(parcel, i);
        // The name is written as is, so a null name survives, while the later texts turn null into
        // an empty string after a round trip.
        parcel.writeString(mName);
        parcel.writeParcelable(mTeam1, 0);
        parcel.writeParcelable(mTeam2, 0);
        parcel.writeString(Strings.nullToEmpty(mPosterBackgroundUrl));
        parcel.writeString(Strings.nullToEmpty(mSport));
        parcel.writeString(Strings.nullToEmpty(mLeague));
        parcel.writeString(Strings.nullToEmpty(mStage));
        parcel.writeString(Strings.nullToEmpty(mRound));
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
