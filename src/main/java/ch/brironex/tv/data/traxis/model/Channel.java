/*
 * Holds one channel's identity, access flags and playback attributes, and moves them between
 * Android components through a Parcel. The full constructor and the Parcel constructor set every
 * field, while the two short constructors build minimal channels with fixed defaults.
 * writeToParcel and Channel(Parcel) must handle fields in the same order, and CREATOR sends
 * unparcelling to the latter. Channels compare and hash by id alone, so two instances with the
 * same id but different flags are equal.
 */
package ch.brironex.tv.data.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Channel implements Parcelable {

    public final String id;
    public final String name;
    /**
     * Unlike most fields this is not final, so blocking, recording opt-in, adult, lcn, location
     * and sports state can change after construction.
     */
    public boolean isBlocked;
    public final String posterUrl;
    public final boolean isEntitled;
    public final boolean isViewableOnCpe;
    public final boolean isNetworkRecordingAllowed;
    public boolean isOnRecordingOptInList;
    public final String rollingBufferId;
    public final int rollingBufferDuration;
    public boolean isAdult;
    public int lcn;
    /**
     * Values for locationRestrictions; Media.isCountryRestricted only tests for
     * LOCATION_RESTRICTIONS_IN_COUNTRY.
     */
    public static final int LOCATION_RESTRICTIONS_NONE = 0;
    public static final int LOCATION_RESTRICTIONS_IN_COUNTRY = 1;
    public static final int LOCATION_RESTRICTIONS_OUT_OF_COUNTRY = 2;
    public int locationRestrictions = LOCATION_RESTRICTIONS_NONE;
    public boolean isMySportsChannel;

    public Channel(String id, String name, boolean isBlocked, boolean isEntitled, boolean isViewableOnCpe,
            boolean isNetworkRecordingAllowed, boolean isOnRecordingOptInList,
            String posterUrl, String rollingBufferId, int rollingBufferDuration, boolean isAdult,  int locationRestrictions,
            int lcn, boolean isMySportsChannel) {
        this.id = id;
        this.name = name;
        this.isBlocked = isBlocked;
        this.posterUrl = posterUrl;
        this.isEntitled = isEntitled;
        this.isViewableOnCpe = isViewableOnCpe;
        this.isNetworkRecordingAllowed = isNetworkRecordingAllowed;
        this.isOnRecordingOptInList = isOnRecordingOptInList;
        this.rollingBufferId = rollingBufferId;
        this.rollingBufferDuration = rollingBufferDuration;
        this.isAdult = isAdult;
        this.locationRestrictions = locationRestrictions;
        this.lcn = lcn;
        this.isMySportsChannel = isMySportsChannel;
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, posterUrl, five flag bytes,
     * buffer id and duration, adult, location, lcn, sports. Any byte other than 1 reads as false.
     */
    public Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        posterUrl = in.readString();
        isBlocked = in.readByte() == 1;
        isEntitled = in.readByte() == 1;
        isViewableOnCpe = in.readByte() == 1;
        isNetworkRecordingAllowed = in.readByte() == 1;
        isOnRecordingOptInList = in.readByte() == 1;
        rollingBufferId = in.readString();
        rollingBufferDuration = in.readInt();
        isAdult = in.readByte() == 1;
        locationRestrictions = in.readInt();
        lcn = in.readInt();
        isMySportsChannel = in.readByte() == 1;
    }

    /**
     * Minimal channel known only by id: empty name, poster and buffer id, all access flags true,
     * rollingBufferDuration Integer.MAX_VALUE; lcn and isMySportsChannel keep the Java defaults 0
     * and false.
     */
    public Channel(String id) {
      this.id = id;
      name = STRING_EMPTY;
      posterUrl = STRING_EMPTY;
      isBlocked = true;
      isEntitled = true;
      isViewableOnCpe = true;
      isNetworkRecordingAllowed = true;
      isOnRecordingOptInList = true;
      rollingBufferId = STRING_EMPTY;
      rollingBufferDuration = Integer.MAX_VALUE;
      isAdult = false;
      locationRestrictions = LOCATION_RESTRICTIONS_NONE;
    }

    /**
     * Same defaults as Channel(String id), but the poster and entitlement come from the caller.
     */
    public Channel(String id, String posterUrl, boolean isEntitled) {
        this.id = id;
        name = STRING_EMPTY;
        this.posterUrl = posterUrl;
        isBlocked = true;
        this.isEntitled = isEntitled;
        isViewableOnCpe = true;
        isNetworkRecordingAllowed = true;
        isOnRecordingOptInList = true;
        rollingBufferId = STRING_EMPTY;
        rollingBufferDuration = Integer.MAX_VALUE;
        isAdult = false;
        locationRestrictions = LOCATION_RESTRICTIONS_NONE;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Tests only for null, so the empty poster set by Channel(String id) counts as a poster.
     */
    public boolean hasPoster() {
        return posterUrl != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel format; a new field must go at the same position in
        // Channel(Parcel), or every later read is shifted.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(posterUrl);
        dest.writeByte((byte) (isBlocked ? 1 : 0));
        dest.writeByte((byte) (isEntitled ? 1 : 0));
        dest.writeByte((byte) (isViewableOnCpe ? 1 : 0));
        dest.writeByte((byte) (isNetworkRecordingAllowed ? 1 : 0));
        dest.writeByte((byte) (isOnRecordingOptInList ? 1 : 0));
        dest.writeString(rollingBufferId);
        dest.writeInt(rollingBufferDuration);
        dest.writeByte((byte) (isAdult ? 1 : 0));
        dest.writeInt(locationRestrictions);
        dest.writeInt(lcn);
        dest.writeByte((byte) (isMySportsChannel ? 1 : 0));
    }

    @Override
    public boolean equals(Object object) {
        // A channel whose id is null equals nothing, not even itself.
        if (object instanceof Channel && id != null) {
            return id.equals(((Channel) object).id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        // Returns only the name, which is empty for channels built by the short constructors.
        return name;
    }

    /**
     * Static, so it is set when the class initialises, before any constructor reads it.
     */
    private static String STRING_EMPTY = "";

}
