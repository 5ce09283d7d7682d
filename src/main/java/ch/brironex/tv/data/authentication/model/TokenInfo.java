/*
 * Holds an access token, either read from JSON through Gson field names or built from an integer
 * type code, and carries it between components as a Parcelable. The type is kept as a string and
 * mapped to and from the TOKEN_* integer codes. initialize turns the relative expires_in into an
 * absolute expiresAt, and isExpired compares that value with the clock. The class has no
 * no-argument constructor, so instances filled from JSON skip the constructors, and initialize
 * must be called on them before expiry is checked.
 */
package ch.brironex.tv.data.authentication.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

public class TokenInfo implements Parcelable {

    /**
     * Returned by getTypeInt when type is null or unrecognised, and passed in by empty().
     */
    public static final int TOKEN_UNKNOWN = -1;

    public static final int TOKEN_SUBSCRIBER = 0;
    public static final int TOKEN_PROFILE = 1;
    public static final int TOKEN_PURCHASE = 2;
    public static final int TOKEN_ADULT = 3;
    public static final int TOKEN_MANAGEMENT = 4;

    public static final long ONE_TIME_TOKEN = 0;

    public static final String TOKEN_TYPE_SUBSCRIBER = "subscriber";
    public static final String TOKEN_TYPE_PROFILE = "profile";
    public static final String TOKEN_TYPE_MANAGEMENT = "management";
    public static final String TOKEN_TYPE_PURCHASE = "purchase";
    public static final String TOKEN_TYPE_ADULT = "adult";

    /**
     * Milliseconds in a minute; initialize multiplies expires_in by this, so expires_in is read as
     * minutes.
     */
    private static final int ONE_MINUTE = 60000;

    @SerializedName("access_token")
    private String token;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private double expiresIn;

    @SerializedName("token_type")
    private String type;

    @SerializedName("parameters")
    private Parameters parameters;

    public class Parameters {
        @SerializedName("onetime")
        private String onetime;

        @SerializedName("cacheexpiration")
        private String cacheexpiration;

        @SerializedName("profileid")
        private String profileid;

        public String getOnetime() {
            return onetime;
        }

        public String getCacheexpiration() {
            return cacheexpiration;
        }

        public String getProfileid() {
            return profileid;
        }
    }

    /**
     * Absolute expiry time in epoch milliseconds. A value of 0 or less means it is not yet
     * computed, which is what makes initialize act.
     */
    private long expiresAt;

    /**
     * Reads fields in the order writeToParcel writes them: type, token, refresh token, expiresAt.
     * An empty refresh token becomes null, and neither parameters nor expiresIn is carried.
     */
    protected TokenInfo(Parcel in) {
        this.type = in.readString();
        this.token = in.readString();
        this.refreshToken = Strings.emptyToNull(in.readString());
        this.expiresAt = in.readLong();
        initialize();
    }


    /**
     * value picks the type string, and any code outside 0..4 leaves type null. timeout becomes the
     * absolute expiresAt; if it is 0 or less, initialize leaves expiresAt at 0 because expiresIn
     * is unset.
     */
    public TokenInfo(String token, int value, long timeout, String refreshToken) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.expiresAt = timeout;
        if (TOKEN_SUBSCRIBER == value) {
            type = TOKEN_TYPE_SUBSCRIBER;
        } else if (TOKEN_PROFILE == value) {
            type = TOKEN_TYPE_PROFILE;
        } else if (TOKEN_PURCHASE == value) {
            type = TOKEN_TYPE_PURCHASE;
        } else if (TOKEN_ADULT == value) {
            type = TOKEN_TYPE_ADULT;
        } else if (TOKEN_MANAGEMENT == value) {
            type = TOKEN_TYPE_MANAGEMENT;
        }
        initialize();
    }

    /**
     * Has no token string, a null type and expiresAt 0, so isExpired reports true and
     * isRefreshable reports false.
     */
    public static TokenInfo empty() {
        return new TokenInfo(null, TOKEN_UNKNOWN, 0, null);
    }

    public int getTypeInt() {
        if (TOKEN_TYPE_SUBSCRIBER.equals(this.type)) {
            return TOKEN_SUBSCRIBER;
        } else if (TOKEN_TYPE_PROFILE.equals(this.type)) {
            return TOKEN_PROFILE;
        } else if (TOKEN_TYPE_PURCHASE.equals(this.type)) {
            return TOKEN_PURCHASE;
        } else if (TOKEN_TYPE_ADULT.equals(this.type)) {
            return TOKEN_ADULT;
        } else if (TOKEN_TYPE_MANAGEMENT.equals(this.type)) {
            return TOKEN_MANAGEMENT;
        } else {
            return TOKEN_UNKNOWN;
        }
    }

    /**
     * Returns early once expiresAt is positive, so repeated calls keep the first result. For
     * example, expires_in 30 at now = 1,000,000 ms gives 1,000,000 + 30 × 60,000 = 2,800,000.
     */
    public TokenInfo initialize() {
        if (expiresAt > 0) {
            return this;
        }

        long endInMillis;

        if (this.expiresIn <= 0) {
            endInMillis = 0;
        } else {
            long now =  System.currentTimeMillis();
            endInMillis = Double.valueOf(now + this.expiresIn * ONE_MINUTE).longValue();
        }

        this.expiresAt = endInMillis;
        return this;
    }

    public boolean isExpired() {
        return getExpiresAt() < System.currentTimeMillis();
    }

    public boolean isRefreshable() {
        return !Strings.isNullOrEmpty(refreshToken);
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * Builds an authorization value with the token in quotes, such as SeacToken token="abc"; a
     * null token prints as null.
     */
    public String toSeacToken() {

        return String.format("SeacToken token=\"%s\"", this.token);
    }

    public static final Creator<TokenInfo> CREATOR = new Creator<TokenInfo>() {
        @Override
        public TokenInfo createFromParcel(Parcel in) {
            return new TokenInfo(in);
        }

        @Override
        public TokenInfo[] newArray(int size) {
            return new TokenInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.token);
        dest.writeString(this.refreshToken);
        dest.writeLong(this.expiresAt);
    }
}
