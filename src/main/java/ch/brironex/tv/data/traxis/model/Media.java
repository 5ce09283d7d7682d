/*
 * Models a single programme item: descriptive metadata, start and end times, its Channel, purchase
 * Content and an int of bit flags. The get*Meta methods build display strings on demand with Guava
 * Joiner, and isNow, isFuture, getProgress, getElapsed and isRecordable all read the current time
 * from TraxisClock. Only the fields that writeToParcel writes travel through a Parcel, in a fixed
 * order that the Parcel constructor mirrors, so fields such as content, recording and seriesType
 * do not arrive on the other side. Equality and hashing use id alone.
 */
package ch.brironex.tv.data.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

import ch.brironex.tv.data.utils.TraxisClock;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import org.joda.time.DateTime;

public class Media implements Parcelable {

  /**
   * isPlaceholder matches ids starting with either prefix, while hasEPG rejects only the NO_EPG_ID
   * prefix.
   */
  public static final String NO_EPG_ID = "crid:~~2F~~2Fseachange.com~~2FNoEPG";
  public static final String NO_SHOW_ID = "crid:~~2F~~2Fseachange.com~~2FNoShow";

  public final int type;
  public final String id;
  public final String name;

  /**
   * Requires the comma before "imi:", so "a,imi:7" matches but "imi:7" does not.
   */
  public static boolean isEventId(String id) {
    return id != null && id.contains(",imi:");
  }

  public String titleId;
  public String posterUrl;

  public String seriesCollectionId;
  public String seriesName;
  public int seriesType;
  public String episodeName;

  public int episodeNumber;
  public int seasonNumber;
  
  public String genre;
  public String category;
  public String categoryId;
  public String synopsis;
  public int duration;
  public int year;
  public String country;
  public String[] originalLanguages;
  public String[] dubbedLanguages;
  public String[] captionLanguages;


  public String studio;
  public Credits credits;

  public Integer minimumAge;
  public DateTime startsAt;
  public DateTime endsAt;
  public Channel channel;
  public int flags = 0x00;
  public boolean watched = false;
  public Content content;
  public Content trailer;
  public boolean isSportsMatch;
  public boolean isNetworkRecordingViewableOnCpe;
  public String timeBasedRecordingId;
  public boolean isAdult = false;
  public int rating = 0;
  public long bookmark;

  public Recording recording;

  public Media feature;

  /**
   * Shared sentinel with a null id; equals never matches it, so test for it by reference.
   */
  public static final Media UNLOADED = new Media(2, null, null, null, 4);

  public Media(int type, String id, String name) {
    this.type = type;
    this.id = id;
    this.name = name;
  }

  public Media(int type, String id, String name, String posterUrl, int mediaFlag) {
    this.type = type;
    this.id = id;
    this.name = name;
    this.posterUrl = posterUrl;
    this.flags = mediaFlag;
  }

  public boolean isHeader() {
    return type == 20;
  }
  
  /**
   * Needs a Content that is entitled and is not a trailer; a null content gives false.
   */
  public boolean isEntitled() {
    return content != null && content.entitled && !content.trailer;
  }
  
  /**
   * The flag alone is not enough: a non-trailer Content must also be present.
   */
  public boolean isFree() {
    return hasFlag(4194304) && content != null && !content.trailer;
  }

  public boolean isPlaceholder() {
    return Strings.nullToEmpty(id).startsWith(Media.NO_EPG_ID)
            || Strings.nullToEmpty(id).startsWith(Media.NO_SHOW_ID);
  }

  public boolean hasEPG() {
    return !Strings.isNullOrEmpty(id) && !id.startsWith(Media.NO_EPG_ID);
  }

  public boolean isCountryRestricted() {
    return channel != null && channel.locationRestrictions == Channel.LOCATION_RESTRICTIONS_IN_COUNTRY;
  }

  /**
   * Returns everything from the first "imi:" on, for example "crid:x,imi:42" gives "imi:42", or
   * null if the id is null or has no "imi:".
   */
  public String getImi() {
    if(id == null){
      return null;
    }
    int imi_start = id.indexOf("imi:");
    return imi_start < 0 ? null : id.substring(imi_start);
  }

  /**
   * With season 2, episode 5 and name "Pilot" this gives "S2 E5, Pilot"; with no numbers just
   * "Pilot"; with no name "S2 E5", or null.
   */
  public String getEpisodeMeta() {
    String episode = getEpisodeNumber();
    boolean hasEpisodeName = !Strings.isNullOrEmpty(episodeName);
    if (!hasEpisodeName) {
      return episode;
    }
    return episode == null ? episodeName : episode + ", " + episodeName;
  }

  /**
   * Non-positive numbers are left out: season 3 with episode 0 gives "S3", episode 4 with season 0
   * gives "E4", and both zero give null.
   */
  public String getEpisodeNumber() {
    return seasonNumber > 0 ? (episodeNumber > 0 ? String.format("S%d E%d", seasonNumber, episodeNumber) : String.format("S%d", seasonNumber))
                            : (episodeNumber > 0 ? String.format("E%d", episodeNumber) : null);
  }

  /**
   * A year of 0 and a null category are skipped, for example 2019 with "Drama" gives "2019, Drama"
   * and 0 with "Drama" gives "Drama".
   */
  public String getYearAndCategory() {
    return Joiner.on(", ").skipNulls().join(year != 0 ? year : null, category);
  }

  /**
   * Items that are episodes show episode meta; others show country then a positive year separated
   * by a space, or an empty string if both are missing.
   */
  public String getShortMeta() {
    if (isEpisode()) {
      return getEpisodeMeta();
    }
    return Joiner.on(" ").skipNulls().join(country, year > 0 ? year : null);
  }

  /**
   * Only a null genre is skipped; the year is boxed and always printed, and duration 5400 gives
   * "90 Min.".
   */
  public String getMovieMeta() {
    return Joiner.on(", ").skipNulls().join(genre, year, getDurationInMinutes() + " Min.");
  }

  /**
   * Both ends are inclusive: the item counts as now from the exact start instant to the exact end
   * instant.
   */
  public boolean isNow() {
    return endsAt != null && startsAt != null && !TraxisClock.getInstance().isAfterNow(startsAt) && !TraxisClock.getInstance().isBeforeNow(endsAt);
  }

  public boolean isFuture() {
    return startsAt != null && TraxisClock.getInstance().isAfterNow(startsAt);
  }


  /**
   * A non-empty episode name alone is enough; without one, a series id plus a positive season or
   * episode number is needed.
   */
  public boolean isEpisode() {
    return !Strings.isNullOrEmpty(episodeName) || (!Strings.isNullOrEmpty(seriesCollectionId) && (episodeNumber > 0 || seasonNumber > 0));
  }

  /**
   * Divides by 60 and rounds half up, so 90 gives 2 and 89 gives 1.
   */
  public int getDurationInMinutes() {
    return (int) Math.round(duration / 60d);
  }

  /**
   * Returns 0 unless the item is running, then rounds the percentage up: 10 minutes into a
   * 30-minute slot gives ceil(33.3) = 34.
   */
  public int getProgress() {
    if (endsAt == null || startsAt == null || TraxisClock.getInstance().isAfterNow(startsAt) || TraxisClock.getInstance().isBeforeNow(endsAt)) {
      return 0;
    }
    return (int) Math.ceil(getElapsed() / (float) (endsAt.getMillis() - startsAt.getMillis()) * 100f);
  }

  /**
   * Milliseconds since startsAt, cast to int; returns 0 once the item has ended or when either
   * time is missing.
   */
  public int getElapsed() {
    if (endsAt == null || startsAt == null || TraxisClock.getInstance().isBeforeNow(endsAt)) {
      return 0;
    }
    return (int) (TraxisClock.getInstance().getMillis() - startsAt.getMillis());
  }

  /**
   * Every bit of flag must be set, so a mask with several bits needs all of them.
   */
  public boolean hasFlag(int flag) {
    return (flags & flag) == flag;
  }

  /**
   * Sets or clears exactly the bits in flag and leaves the other bits as they are.
   */
  public void setFlag(int flag, boolean value) {
    if (value) {
      flags |= flag;
    } else {
      flags &= ~flag;
    }
  }

  /**
   * Needs the flag and a start that is either still ahead or has passed while the item is still
   * running.
   */
  public boolean isRecordable() {
    return hasFlag(65536) && (TraxisClock.getInstance().isAfterNow(startsAt) || isNow());
  }

  /**
   * Must read in the same order as writeToParcel; a stored timestamp of 0 or less leaves startsAt
   * or endsAt null.
   */
  public Media(Parcel in) {
    type = in.readInt();
    id = in.readString();
    name = in.readString();
    titleId = in.readString();
    posterUrl = in.readString();
    seriesCollectionId = in.readString();
    episodeName = in.readString();
    episodeNumber = in.readInt();
    seasonNumber = in.readInt();
    genre = in.readString();
    category = in.readString();
    categoryId = in.readString();
    synopsis = in.readString();
    duration = in.readInt();
    year = in.readInt();
    country = in.readString();
    originalLanguages = in.createStringArray();
    dubbedLanguages = in.createStringArray();
    captionLanguages = in.createStringArray();
    studio = in.readString();
    credits = in.readParcelable(Credits.class.getClassLoader());
    // readValue restores a null minimumAge, which readInt could not.
    minimumAge = (Integer) in.readValue(Integer.class.getClassLoader());
    long startTimestamp = in.readLong();
    long endTimestamp = in.readLong();
    if (startTimestamp > 0) {
      startsAt = new DateTime(startTimestamp);
    }
    if (endTimestamp > 0) {
      endsAt = new DateTime(endTimestamp);
    }
    channel = in.readParcelable(Channel.class.getClassLoader());
    flags = in.readInt();
    watched = in.readByte() == 1;
    isNetworkRecordingViewableOnCpe = in.readByte() == 1;
    isAdult = in.readByte() == 1;
    timeBasedRecordingId = in.readString();
  }

  public static final Creator CREATOR = new Creator() {
    @Override
    public Media createFromParcel(Parcel in) {
      return new Media(in);
    }

    @Override
    public Media[] newArray(int size) {
      return new Media[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Null when there is no content or the content has no last availability date.
   */
  public DateTime getLastAvailability(){
    return content != null && content.lastAvailability != null ? content.lastAvailability : null;
  }

  private boolean isPartOfSeriesWithoutSeasons() {
    return seriesType == 1;
  }

  /**
   * Gives the channel id only for seriesType 1 with a channel set; otherwise null.
   */
  public String getSeedChannelId() {
    return isPartOfSeriesWithoutSeasons() && channel != null ? channel.id : null;
  }

  /**
   * True if either the item or its channel is marked adult.
   */
  public boolean isAdult() {
    return isAdult || (channel != null && channel.isAdult);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(titleId);
    dest.writeString(posterUrl);
    dest.writeString(seriesCollectionId);
    dest.writeString(episodeName);
    dest.writeInt(episodeNumber);
    dest.writeInt(seasonNumber);
    dest.writeString(genre);
    dest.writeString(category);
    dest.writeString(categoryId);
    dest.writeString(synopsis);
    dest.writeInt(duration);
    dest.writeInt(year);
    dest.writeString(country);
    dest.writeStringArray(originalLanguages);
    dest.writeStringArray(dubbedLanguages);
    dest.writeStringArray(captionLanguages);
    dest.writeString(studio);
    dest.writeParcelable(credits, 0);
    dest.writeValue(minimumAge);
    // Null times are written as 0, which the Parcel constructor turns back into null.
    dest.writeLong(startsAt != null ? startsAt.getMillis() : 0);
    dest.writeLong(endsAt != null ? endsAt.getMillis() : 0);
    dest.writeParcelable(channel, 0);
    // The parameter named flags hides the field, so this.flags is needed to write the media flags.
    dest.writeInt(this.flags);
    dest.writeByte((byte) (watched ? 1 : 0));
    dest.writeByte((byte) (isNetworkRecordingViewableOnCpe ? 1 : 0));
    dest.writeByte((byte) (isAdult ? 1 : 0));
    dest.writeString(timeBasedRecordingId);
  }

  @Override
  public boolean equals(Object object) {
    // Compares only ids; an item with a null id equals nothing.
    if (object instanceof Media && id != null) {
      return id.equals(((Media) object).id);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", id).add("name", name).add("flags", flags).toString();
  }
}
