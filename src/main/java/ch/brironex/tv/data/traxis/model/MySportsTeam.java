/*
 * A sports team with an id, name, logo URL and code, parcelable for Android. The shorter
 * constructors fill a missing id and code with null, only the logo URL can change afterwards, and
 * equality and hashing rest on the code alone.
 */
package ch.brironex.tv.data.traxis.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

public class MySportsTeam implements Parcelable {
    
    private String mId;
    private String mName;
    private String mLogoUrl;
    private String mCode;
    
    public MySportsTeam(String name, String logoUrl) {
        this(name, logoUrl, null);
    }
    
    public MySportsTeam(String name, String logoUrl, String code) {
        this(null, name, logoUrl, code);
    }
    
    public MySportsTeam(String id, String name, String logoUrl, String code) {
        mId = id;
        mName = name;
        mLogoUrl = logoUrl;
        mCode = code;
    }

    public MySportsTeam (Parcel source) {
        mId = source.readString();
        mName = source.readString();
        mLogoUrl = source.readString();
        mCode = source.readString();        
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getLogoUrl() {
        return mLogoUrl;
    }

    public void setLogoUrl(String url) {
        mLogoUrl = url;
    }

    public String getCode() {
        return mCode;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel target, int flags) {
        // Id and code pass through nullToEmpty, so a null id or code comes back as an empty string
        // after unparcelling, while name and logo URL keep null; the constructor reads in this
        // same order.
        target.writeString(Strings.nullToEmpty(mId));
        target.writeString(mName);
        target.writeString(mLogoUrl);
        target.writeString(Strings.nullToEmpty(mCode));
    }
    
    @Override
    public boolean equals(Object that) {
        // Equal only when the other object is a MySportsTeam, this code is non-null and both codes
        // match; a team with a null code equals nothing, itself included.
        return (that instanceof MySportsTeam) && getCode() != null ? getCode().equals(((MySportsTeam) that).getCode()) : false;
    }

    @Override
    public int hashCode() {
        return getCode() != null ? getCode().hashCode() : 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        
        @Override
        public MySportsTeam createFromParcel(Parcel source) {
            return new MySportsTeam(source);
        }

        @Override
        public MySportsTeam[] newArray(int size) {
            return new MySportsTeam[size];
        }
    };

}
