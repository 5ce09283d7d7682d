/*
 * Holds actor and director names for a media item and carries them through a Parcel. emptyCredits
 * returns one shared instance, and the Parcel constructor reads the two lists in the same order
 * writeToParcel writes them.
 */
package ch.brironex.tv.data.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Credits implements Parcelable {
    public final List<String> actors;
    public final List<String> directors;

    /**
     * Each call returns the same object, so adding to its lists changes them for every caller.
     */
    public static Credits emptyCredits() {
      return EMPTY_CREDITS;
    }

    /**
     * Keeps the given lists as they are, so later changes to them show through here.
     */
    public Credits(List<String> actors, List<String> directors) {
      this.actors = actors;
      this.directors = directors;
    }

    /**
     * Reads into fresh ArrayLists, so the unparcelled lists can always be modified; actors come
     * first, as in writeToParcel.
     */
    public Credits(Parcel in) {
      actors = new ArrayList<String>();
      directors = new ArrayList<String>();
      in.readList(actors, String.class.getClassLoader());
      in.readList(directors, String.class.getClassLoader());
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Credits createFromParcel(Parcel in) {
            return new Credits(in);
        }

        @Override
        public Credits[] newArray(int size) {
            return new Credits[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeList(actors);
      dest.writeList(directors);
    }

    private static final Credits EMPTY_CREDITS = new Credits(new ArrayList<String>(0), new ArrayList<String>(0));
}
