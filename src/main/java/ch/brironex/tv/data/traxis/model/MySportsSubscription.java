/*
 * A sports subscription with a start and end time, a pass type and a price, parcelable for
 * Android. Fields are written as start millis, end millis, type, then price, and the Parcel
 * constructor reads them in that order.
 */
package ch.brironex.tv.data.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class MySportsSubscription implements Parcelable {
    
    /**
     * Values for the type field; the constructors do not check that a given type is one of them.
     */
    public static final int SUBSCRIPTION_TYPE_NONE = 0;
    public static final int SUBSCRIPTION_TYPE_DAY_PASS = 1;
    public static final int SUBSCRIPTION_TYPE_MONTHLY_PASS = 2;
    
    private DateTime mStartTime;
    private DateTime mEndTime;
    private int mType;
    private double mPrice;
    
    public MySportsSubscription(DateTime startTime, DateTime endTime, int type, double price) {
        mStartTime = startTime;
        mEndTime = endTime;
        mType = type;
        mPrice = price;
    }
    
    /**
     * Leaves both times null and the price 0.0, with type set to SUBSCRIPTION_TYPE_NONE.
     */
    public MySportsSubscription() {
        mType = SUBSCRIPTION_TYPE_NONE;
    }
    
    public MySportsSubscription(Parcel source) {
        // Rebuilt from epoch milliseconds in the default time zone, so the instant survives the
        // round trip but the original zone does not.
        mStartTime = new DateTime(source.readLong());
        mEndTime = new DateTime(source.readLong());
        mType = source.readInt();
        mPrice = source.readDouble();
    }
    
    public int getType() {
        return mType;
    }

    public DateTime getStartTime() {
        return mStartTime;
    }

    public DateTime getEndTime() {
        return mEndTime;
    }
    
    public double getPrice() {
        return mPrice;
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel target, int flags) {
        target.writeLong(mStartTime.getMillis());
        target.writeLong(mEndTime.getMillis());
        target.writeInt(mType);
        target.writeDouble(mPrice);
    }
    
    public static final Creator CREATOR = new Creator() {
        public MySportsSubscription createFromParcel(Parcel source) {
            return new MySportsSubscription(source);
        }

        public MySportsSubscription[] newArray(int size) {
            return new MySportsSubscription[size];
        }
    };
}
