/*
 * Stores a reminder for a broadcast event as its id, name, channel and start time, so it can be
 * passed between Android components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them. Equality and hashing use only eventId.
 */
package ch.brironex.tv.data.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Reminder implements Parcelable {

    public final String eventId;
    public final String eventName;
    public final DateTime dateTime; // UTC
    public final Channel channel;

    public Reminder(String eventId, Channel channel, String eventName, DateTime dataTime) {
        this.eventId = eventId;
        this.channel = channel;
        this.eventName = eventName;
        // Normalises to UTC, so reminders created from any zone compare and parcel the same way.
        this.dateTime = dataTime.toDateTime(DateTimeZone.UTC);
    }

    public Reminder(Parcel source) {
        eventId = source.readString();
        eventName = source.readString();
        dateTime = new DateTime(source.readLong(), DateTimeZone.UTC);
        // Must stay in the same order as the writes in writeToParcel: two strings, the epoch
        // millis, then the channel.
        channel = source.readParcelable(getClass().getClassLoader());
    }

    /**
     * Throws NullPointerException before construction when the event has no channel or no start
     * time.
     */
    public static Reminder makeFromEvent(Media event) {
        Preconditions.checkNotNull(event.channel);
        Preconditions.checkNotNull(event.startsAt);
        return new Reminder(event.id, event.channel, event.name, event.startsAt);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Reminder && eventId != null) {
            return eventId.equals(((Reminder) o).eventId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Assumes a non-null eventId; a null one throws here.
        return eventId.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(eventName);
        // Only epoch millis are written; the Parcel constructor rebuilds the time in UTC.
        dest.writeLong(dateTime.getMillis());
        dest.writeParcelable(channel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {

        @Override
        public Reminder createFromParcel(Parcel source) {
            return new Reminder(source);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };
}
