/*
 * Models one scheduled sports program with its channel, start and end times, poster, text fields,
 * audio languages, and live, recorded and match flags. Instances come from the full constructor,
 * from createFromMedia (which maps a Media onto that constructor), or from a Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order, and MySportsMatch appends its own
 * fields after them. Equality and hashing rest on channel and start time; ordering uses start
 * time, then channel id.
 */
package ch.brironex.tv.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.misadex.vision.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * TV Guide Event class.
 * This class represents a program that can be played on a channel.
 */

public class MySportsEvent implements Parcelable, Comparable<MySportsEvent> {

    public static final Creator CREATOR = new Creator() {
        @Override
        public MySportsEvent createFromParcel(Parcel in) {
            return new MySportsEvent(in);
        }

        @Override
        public MySportsEvent[] newArray(int size) {
            return new MySportsEvent[size];
        }
    };

    private String mId;
    private String mTitle;
    private String mTitleId;
    private String mCountry;
    private int mYear;
    private DateTime mStartAt;
    private DateTime mEndAt;
    private Channel mChannel;
    private String mPosterUrl;
    private String mSynopsis;
    private String mCategory;
    /**
     * Null when the full constructor receives a null list, but always a non-null list after
     * unparceling.
     */
    private ArrayList<String> mLanguages;
    private boolean mIsLive;
    private boolean mIsRecorded;
    /**
     * Not a constructor argument: it starts false and is set only through setIsMatchEvent, yet it
     * is still parceled.
     */
    private boolean mIsMatchEvent;

    public MySportsEvent(String id, String title, String titleId, final String country, final int year, DateTime startAt, DateTime endAt, Channel channel, String posterUrl, String synopsis, String category, List<String> languages, boolean isLive, boolean isRecorded) {
        mId = id;
        mTitle = title;
        mTitleId = titleId;
        mCountry = country;
        mYear = year;
        mStartAt = startAt;
        mEndAt = endAt;
        mChannel = channel;
        // Only spaces are encoded, e.g. "a b.jpg" becomes "a%20b.jpg"; all other characters are
        // left as they are.
        mPosterUrl = posterUrl == null ? null : posterUrl.replace(" ", "%20"); // Make posterUrl valid
        mSynopsis = synopsis;
        mCategory = category;
        mLanguages = languages != null ? new ArrayList<String>(languages) : null;
        mIsLive = isLive;
        mIsRecorded = isRecorded;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Country and year are not in the
     * parcel, so they come back as null and 0. Poster, synopsis and category that were null come
     * back as empty strings.
     */
    public MySportsEvent(Parcel in) {
        mId = in.readString();
        mTitle = in.readString();
        mTitleId = in.readString();
        mStartAt = new DateTime(in.readLong());
        mEndAt = new DateTime(in.readLong());
        mChannel = in.readParcelable(Channel.class.getClassLoader());
        mPosterUrl = in.readString();
        mSynopsis = in.readString();
        mCategory = in.readString();
        mIsRecorded = in.readByte() != 0;
        mIsLive = in.readByte() != 0;
        mLanguages = new ArrayList<>();
        in.readList(mLanguages, String.class.getClassLoader());
        mIsMatchEvent = in.readByte() != 0;
    }

    /**
     * The live and recorded flags are single bits tested in the media flags, each true when its
     * bit is set. The match flag stays false.
     */
    public static MySportsEvent createFromMedia(Media mySportsMatch) {
        return new MySportsEvent(
                mySportsMatch.id,
                mySportsMatch.name,
                mySportsMatch.titleId,
                mySportsMatch.country,
                mySportsMatch.year,
                mySportsMatch.startsAt,
                mySportsMatch.endsAt,
                mySportsMatch.channel,
                mySportsMatch.posterUrl,
                mySportsMatch.synopsis,
                mySportsMatch.category,
                MediaUtil.getAudioDisplayLanguages(mySportsMatch),
                (mySportsMatch.flags & 0x1000) != 0,
                (mySportsMatch.flags & 0x100000) != 0
        );
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTitleId() {
        return mTitleId;
    }

    public String getCountry() {
        return mCountry;
    }

    public int getYear() {
        return mYear;
    }

    public DateTime getStartAt() {
        return mStartAt;
    }

    public DateTime getEndsAt() {
        return mEndAt;
    }

    public Channel getChannel() {
        return mChannel;
    }

    public void setChannel(Channel channel) {
        mChannel = channel;
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public String getSynopsis() {
        return mSynopsis;
    }

    public String getCategory() {
        return mCategory;
    }

    public List<String> getLanguages() {
        return mLanguages;
    }

    /**
     * @return the duration of this Program in seconds.
     */
    public int getDuration() {
        // The millisecond difference is cast to int before dividing, and the result is truncated
        // to whole seconds. For example, 20:00 to 21:45 is 6,300,000 ms, giving 6300.
        return (int) (mEndAt.getMillis() - mStartAt.getMillis()) / 1000;
    }

    /**
     * @return true if the current time is between the start time and the end time.
     */
    public boolean isNow() {
        // Start is inclusive and end is exclusive: at exactly the start time this is true, and at
        // exactly the end time it is false.
        return !mStartAt.isAfterNow() && mEndAt.isAfterNow();
    }

    /**
     * @return true if this program should be played live
     */
    public boolean isLive() {
        return mIsLive;
    }

    /**
     * @return true if this program is a recording
     */
    public boolean isRecorded() {
        return mIsRecorded;
    }

    public void setRecorded(boolean isRecorded) {
        this.mIsRecorded = isRecorded;
    }

    public void setIsMatchEvent(boolean isMySportsMatch) {
        mIsMatchEvent = isMySportsMatch;
    }

    public boolean isMatchEvent() {
        return mIsMatchEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here is the wire format shared with the Parcel constructor and with
        // MySportsMatch, which reads its own fields right after the match flag.
        parcel.writeString(mId);
        parcel.writeString(mTitle);
        parcel.writeString(mTitleId);
        parcel.writeLong(mStartAt.getMillis());
        parcel.writeLong(mEndAt.getMillis());
        parcel.writeParcelable(mChannel, 0);
        parcel.writeString(Strings.nullToEmpty(mPosterUrl));
        parcel.writeString(Strings.nullToEmpty(mSynopsis));
        parcel.writeString(Strings.nullToEmpty(mCategory));
        parcel.writeByte((byte) (mIsRecorded ? 1 : 0));
        parcel.writeByte((byte) (mIsLive ? 1 : 0));
        parcel.writeList(mLanguages);
        parcel.writeByte((byte) (mIsMatchEvent ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        // Two events are equal when both channel and start time match. An event whose channel or
        // start is null equals nothing, not even itself. DateTime.equals also compares the
        // chronology, so the same instant in another zone is not equal.
        return o instanceof MySportsEvent && getChannel() != null && getStartAt() != null
                && getChannel().equals(((MySportsEvent) o).getChannel())
                && getStartAt().equals(((MySportsEvent) o).getStartAt());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getChannel(), getStartAt());
    }

    @Override
    public int compareTo(final MySportsEvent other) {
        // Both events need a non-null start and channel. Start instants are compared with isEqual,
        // which ignores the zone, so this can return 0 for events that equals treats as different.
        if (getStartAt().isEqual(other.getStartAt())) {
            return getChannel().id.compareTo(other.getChannel().id);
        } else {
            return Long.compare(getStartAt().getMillis(), other.getStartAt().getMillis());
        }
    }
}
