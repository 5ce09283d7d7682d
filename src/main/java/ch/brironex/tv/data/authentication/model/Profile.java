package ch.brironex.tv.data.authentication.model;

import ch.brironex.tv.data.traxis.model.Channel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A user profile. The SSO fills the identity, contact and auth-type fields; the Traxis profile
 * fills the settings (theme colour, PIN, languages, viewing periods...). Two profiles are equal
 * when their ids are.
 */
public class Profile {

    @SerializedName("ProfileIdentificationGuid")
    public String id;

    @SerializedName("Nickname")
    public String nickname;

    @SerializedName("IsChildProfile")
    public boolean isChildProfile;

    @SerializedName("IsMainProfile")
    public boolean isMainProfile;

    @SerializedName("EMail")
    public String email;

    @SerializedName("MobileNumber")
    public String mobile;

    @SerializedName("Language")
    private String language;

    public AuthType profileAuthType;
    public AuthType managementAuthType;
    public AuthType adultAuthType;
    public AuthType purchaseAuthType;

    public String pin;
    public String color;
    public boolean isFirstInstallDone;
    public boolean recommendationsEnabled;
    public boolean hideUnsubscribedChannels;
    public String viewingPeriods;
    public String audioLanguage;
    public String subtitleLanguage;
    public String myClub;
    public DateTime dayPassPurchaseDate;
    public List<Channel> allowedChannelsList;

    public Profile(String id, String nickname, boolean isChildProfile, boolean isMainProfile) {
        this.id = id;
        this.nickname = nickname;
        this.isChildProfile = isChildProfile;
        this.isMainProfile = isMainProfile;
    }

    /**
     * A profile with no id and no name, used where a reply has no body.
     */
    public static Profile empty() {
        return new Profile(null, null, false, false);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Profile)) {
            return false;
        }
        return id != null && id.equals(((Profile) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
