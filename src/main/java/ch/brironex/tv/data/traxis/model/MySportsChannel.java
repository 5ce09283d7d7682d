/*
 * A Channel that also carries a sports subscription and an OTT-only indicator, and can be written
 * to and rebuilt from an Android Parcel. The parent's fields go into the parcel first, then the
 * subscription, then the indicator as one byte, and the Parcel constructor reads them back in that
 * same order.
 */
package ch.brironex.tv.data.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MySportsChannel extends Channel implements Parcelable {
    
    private MySportsSubscription mSubscription;
    private boolean mOttOnlyIndicator;
    
    public MySportsChannel(
            String id,
            String name,
            boolean isOnWatchlist,
            boolean isHd,
            boolean isRecordable,
            boolean isAdult,
            boolean isProtected,
            String logoUrl,
            String logoBackgroundUrl,
            int positionId,
            boolean isDolby,
            int groupId,
            int sortIndex,
            MySportsSubscription subscription,
            boolean ottOnlyIndicator) {
        // All channel fields go to the parent constructor unchanged; its last argument is fixed to
        // true for every instance of this class.
        super(
                id,
                name,
                isOnWatchlist,
                isHd,
                isRecordable,
                isAdult,
                isProtected,
                logoUrl,
                logoBackgroundUrl,
                positionId,
                isDolby,
                groupId,
                sortIndex,
                true);
        mSubscription = subscription;
        mOttOnlyIndicator = ottOnlyIndicator;
    }

    public MySportsChannel(Parcel source) {
        super(source);
        mSubscription = source.readParcelable(MySportsSubscription.class.getClassLoader());
        // A zero byte means false and any other value true, mirroring the 1 or 0 written in
        // writeToParcel.
        mOttOnlyIndicator = source.readByte() == 0 ? false : true;
    }

    public MySportsSubscription getSubscription() {
        return mSubscription;
    }

    public boolean getOttOnlyIndicator() {
        return mOttOnlyIndicator;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel target, int flags) {
        super.writeToParcel(target, flags);
        // Written after super.writeToParcel so it lines up with the reads in the constructor;
        // reordering either side shifts every later field.
        target.writeParcelable(mSubscription, 0);
        target.writeByte((byte) (mOttOnlyIndicator ? 1 : 0));
    }
    
    public static final Creator CREATOR = new Creator() {
        @Override
        public MySportsChannel createFromParcel(Parcel source) {
            return new MySportsChannel(source);
        }

        @Override
        public MySportsChannel[] newArray(int size) {
            return new MySportsChannel[size];
        }
    };

}
