/*
 * Turns the SSO calls into Retrofit Calls through a UserApi proxy that is built only when the
 * first method runs. Authorisation/GetToken serves four grants, told apart by grant_type:
 * password, profile, profile_management and refresh_token. ManageToken/Token serves verify_token
 * and log_off with the same two fields. Profile reads use GET with the token in the query string,
 * while every write is a form-encoded POST.
 */
package ch.brironex.tv.data.authentication

import ch.brironex.tv.data.authentication.model.Profile
import ch.brironex.tv.data.authentication.model.TokenInfo
import java.util.HashMap
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The SSO endpoints, relative to the Retrofit base URL. Each method only builds the Call; the
 * repository executes it. The fixed form fields (grant types, permanent=yes) are filled in here.
 */
@Singleton
class UserService @Inject constructor(retrofit: Retrofit) {

    /**
     * lazy initialises under synchronisation by default, so concurrent first calls still share one
     * proxy.
     */
    private val api by lazy { retrofit.create(UserApi::class.java) }

    fun subscribeToken(username: String, password: String): Call<TokenInfo> =
        api.subscribeToken("password", "yes", username, password)

    /**
     * Sends the existing token together with profile_identification to obtain a token for that
     * profile.
     */
    fun getProfileToken(token: String, profileId: String): Call<TokenInfo> =
        api.getProfileToken("profile", "yes", token, profileId)

    /**
     * Besides the token, this grant needs the PIN and the adult id, sent as pin_code and
     * adult_identification.
     */
    fun getManagementToken(token: String, pin: String, adultId: String): Call<TokenInfo> =
        api.getManagementToken("profile_management", "yes", token, pin, adultId)

    /**
     * The form names Nickname, EMail, MobileNumber and IsChildProfile match the SerializedName
     * keys of Profile, but PinCode and IsProfilePinProtectionEnabled do not.
     */
    fun createProfile(token: String, nickname: String, email: String, mobile: String, pinCode: String, isChildProfile: Boolean, profileProtected: Boolean): Call<Profile> =
        api.createProfile(token, nickname, email, mobile, pinCode, isChildProfile, profileProtected)

    fun deleteProfile(token: String): Call<HashMap<String, String>> = api.deleteProfile(token)

    fun getProfile(token: String): Call<Profile> = api.getProfile(token)

    fun getProfiles(token: String): Call<List<Profile>> = api.getProfiles(token)

    /**
     * Logging off reuses the ManageToken/Token path of verifyToken; only grant_type log_off and
     * the reply type differ.
     */
    fun logout(token: String): Call<HashMap<String, String>> = api.manageToken("log_off", token)

    /**
     * The token given is sent as the refresh_token field, with no permanent flag, unlike the other
     * grants.
     */
    fun refreshToken(token: String): Call<TokenInfo> = api.refreshToken("refresh_token", token)

    /**
     * Typed Any, so the reply body is not mapped to a model class.
     */
    fun verifyToken(token: String): Call<Any> = api.verifyToken("verify_token", token)

    fun updateProfile(token: String): Call<HashMap<String, String>> = api.updateProfile(token)

    /**
     * notificationType is forwarded as is in the notification_type field; no PIN or profile id is
     * sent.
     */
    fun resetPin(token: String, notificationType: String): Call<TokenInfo> = api.resetPin(token, notificationType)

    /**
     * Only the lazy api property creates an implementation of this interface, through Retrofit.
     */
    internal interface UserApi {
        @FormUrlEncoded
        @POST("Authorisation/GetToken")
        fun subscribeToken(@Field("grant_type") grantType: String, @Field("permanent") permanent: String,
                           @Field("username") username: String, @Field("password") password: String): Call<TokenInfo>

        @FormUrlEncoded
        @POST("Authorisation/GetToken")
        fun getProfileToken(@Field("grant_type") grantType: String, @Field("permanent") permanent: String,
                            @Field("token") token: String, @Field("profile_identification") profileId: String): Call<TokenInfo>

        @FormUrlEncoded
        @POST("Authorisation/GetToken")
        fun getManagementToken(@Field("grant_type") grantType: String, @Field("permanent") permanent: String,
                               @Field("token") token: String, @Field("pin_code") pin: String,
                               @Field("adult_identification") adultId: String): Call<TokenInfo>

        @FormUrlEncoded
        @POST("Authorisation/GetToken")
        fun refreshToken(@Field("grant_type") grantType: String, @Field("refresh_token") refreshToken: String): Call<TokenInfo>

        @FormUrlEncoded
        @POST("ManageToken/Token")
        fun verifyToken(@Field("grant_type") grantType: String, @Field("access_token") token: String): Call<Any>

        @FormUrlEncoded
        @POST("ManageToken/Token")
        fun manageToken(@Field("grant_type") grantType: String, @Field("access_token") token: String): Call<HashMap<String, String>>

        // Both GET methods carry the token as an access_token query parameter, so it is part of
        // the request URL rather than a form body.
        @GET("Subscriber/GetProfiles")
        fun getProfiles(@Query("access_token") token: String): Call<List<Profile>>

        @GET("UserProfile/GetProfile")
        fun getProfile(@Query("access_token") token: String): Call<Profile>

        @FormUrlEncoded
        @POST("UserProfile/Create")
        fun createProfile(@Field("access_token") token: String, @Field("Nickname") nickname: String,
                          @Field("EMail") email: String, @Field("MobileNumber") mobile: String,
                          @Field("PinCode") pinCode: String, @Field("IsChildProfile") isChildProfile: Boolean,
                          @Field("IsProfilePinProtectionEnabled") profileProtected: Boolean): Call<Profile>

        @FormUrlEncoded
        @POST("UserProfile/Update")
        fun updateProfile(@Field("access_token") token: String): Call<HashMap<String, String>>

        @FormUrlEncoded
        @POST("UserProfile/Delete")
        fun deleteProfile(@Field("access_token") token: String): Call<HashMap<String, String>>

        @FormUrlEncoded
        @POST("UserProfile/ResetPin")
        fun resetPin(@Field("access_token") token: String, @Field("notification_type") notificationType: String): Call<TokenInfo>
    }
}
