/*
 * Holds the app-wide authentication state: a subscriber context, a profile context, a management
 * token and the last customer record it was given. init creates the single instance, which loads
 * all three auth states from the default shared preferences, and also builds the Device from a DRM
 * identifier and a device name. getInstance and getDevice throw until init has run. The
 * authenticate methods replace the in-memory state and persist it through AuthPreferences. The
 * logout methods cascade downward (subscriber, then profile, then management), keeping ids while
 * clearing tokens.
 */
package com.misadex.vision.auth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Device;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.authentication.model.TokenInfo;
import ch.brironex.tv.data.traxis.model.Customer;

import com.android.volley.Response;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CustomerRequest;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.telvinex.VOAgamaLibrary.VOAgamaCommonPlayer;

import org.joda.time.DateTime;

public final class AuthManager {

    /**
     * INSTANCE and DEVICE are both assigned inside init under the class lock, so either both are
     * null or both are set.
     */
    private static AuthManager INSTANCE;
    private static Device DEVICE;

    public static final String TAG;

    static {
        TAG = "AuthManager";
    }

    private final Application mApplication;
    private final SharedPreferences mPrefs;

    private AuthContext<Profile> mProfile;
    private TokenInfo mManagementToken;
    private AuthContext<Void> mSubscriber;
    private Customer mCustomer;

    private AuthManager(Application application) {

        mApplication = application;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(application);

        // These loaders read through mPrefs, so they must run after mPrefs is assigned above.
        mSubscriber = loadSubscriberContext();
        mProfile = loadProfileContext();
        mManagementToken = loadManagementToken();

    }

    public static synchronized void init(Application application) {

        if (INSTANCE == null) {

            INSTANCE = new AuthManager(application);

            // The player exists only to read the DRM identifier and is destroyed at once.
            final VOAgamaCommonPlayer player = TelviNexPlayer.createPlayer(application, null);
            final String drmId;

            drmId = player.getDRMUniqueIdentifier();

            player.destroy();

            DEVICE = new Device(
                    drmId,
                    getDeviceName(),
                    application.getResources().getInteger(R.integer.vision_device_screen),
                    application.getResources().getDisplayMetrics().density
            );

        }

    }

    public static AuthManager getInstance() {

        // %1$s reuses the first argument, so the message reads "AuthManager is not yet
        // initialized, ensure to call AuthManager.init before using it".
        Preconditions.checkNotNull(INSTANCE,
                String.format("%s is not yet initialized, ensure to call %1$s.init before using it", TAG));

        return INSTANCE;

    }

    public static Device getDevice() {

        Preconditions.checkNotNull(DEVICE,
                String.format("%s is not yet initialized, ensure to call %1$s.init before using it", TAG));

        return DEVICE;

    }

    /*
        Determines the name of this device.
        Returns the Bluetooth device name, if it has been set, otherwise the model.
     */
    private static String getDeviceName() {

        // The model is the fallback: it stays in use when there is no Bluetooth adapter
        // (getDefaultAdapter returns null) or when the adapter name is null or empty.
        String result = Build.MODEL;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {

            String btBasedName = adapter.getName();

            if (!Strings.isNullOrEmpty(btBasedName)) {
                result = btBasedName;
            }

        }

        return result;

    }

    /**
     * Clears the cached customer at once. The listener below leaves mCustomer untouched, so it is
     * filled again only through updateCustomer(Customer).
     */
    public void updateCustomer(AuthContext<Profile> profileAuth) {

        mCustomer = null;

        CustomerRequest req = new CustomerRequest(profileAuth, new Response.Listener<Customer>() {

            @Override
            public void onResponse(Customer response) {

                // the response is discarded here

            }

        }, null);

        Traxis.add(req, TAG);

    }

    public void updateCustomer(Customer customer) {

        mCustomer = customer;

        // A null customer just clears the cache. The suspension broadcast is sent on every call
        // that passes a barred customer, not only the first.
        if (customer != null && customer.isBarred) {

            mApplication.sendBroadcast(new Intent("ch.yuu.tv.SERVICE_SUSPENSION"));

        }

    }

    /**
     * Each customer accessor returns null until a customer has been stored, and again after it is
     * cleared.
     */
    public String getCustomerId() {
        return mCustomer != null ? mCustomer.crmId : null;
    }

    public String getCustomerLongId() {
        return mCustomer != null ? mCustomer.id : null;
    }

    public DateTime getCustomerRecordingOptInDate() {
        return mCustomer != null ? mCustomer.recordingOptInDate : null;
    }

    @NonNull
    public AuthContext<Void> getSubscriberContext() {
        return mSubscriber;
    }

    @NonNull
    public AuthContext<Profile> getProfileContext() {
        return mProfile;
    }

    @NonNull
    public AuthContext<Profile> getManagementContext() {

        Preconditions.checkNotNull(mProfile, "tried to get management context for a null profile context!");

        // Builds a fresh context on each call from the profile's id and user info plus the
        // separate management token, which may be null.
        return new AuthContext<>(mProfile.id, mManagementToken, mProfile.userInfo);

    }

    /**
     * Null when the subscriber is logged out or no token was stored.
     */
    public TokenInfo getSubscriberToken() {
        return mSubscriber.token;
    }

    public TokenInfo getProfileToken() {
        return mProfile.token;
    }

    public TokenInfo getManagementToken() {
        return mManagementToken;
    }

    public synchronized void authenticateSubscriber(final String loginId, final TokenInfo token) {

        // A null or expired token throws IllegalArgumentException before any state or preference
        // changes.
        Preconditions.checkArgument(token != null && !token.isExpired(), "tried to authenticate subscriber with expired token - WTF");

        // A subscriber context carries no user info.
        mSubscriber = new AuthContext<>(loginId, token, null);

        AuthPreferences.storeSubscriber(mPrefs, loginId, token);

    }

    public synchronized void authenticateProfile(final Profile profile, final TokenInfo token) {

        Preconditions.checkArgument(token != null && !token.isExpired(), "tried to authenticate subscriber with expired token - WTF");
        // Both checks run before assignment, so a bad argument leaves the previous profile context
        // and the stored values intact.
        Preconditions.checkNotNull(profile);

        mProfile = new AuthContext<>(profile.id, token, profile);

        // Only the id and token are persisted, not the Profile, so after a restart
        // loadProfileContext yields null user info.
        AuthPreferences.storeProfile(mPrefs, mProfile.id, token);

    }

    public synchronized void authenticateManagement(final TokenInfo token) {

        Preconditions.checkArgument(token != null && !token.isExpired(), "tried to authenticate management context with expired token - WTF");
        Preconditions.checkNotNull(mProfile, "tried to create management context without profile!");

        mManagementToken = token;

        AuthPreferences.storeManagement(mPrefs, token);

    }

    public void logoutSubscriber() {

        // Profile and management are cleared first. The login id is then kept and re-stored with
        // no token, so the next start loads the id without a token.
        logoutProfile();

        mSubscriber = new AuthContext<>(mSubscriber.id, null, null);

        AuthPreferences.storeSubscriber(mPrefs, mSubscriber.id, null);

    }

    public void logoutProfile() {

        QLVActivity.invalidateExtendedViewingPeriod();
        logoutManagement();

        // The id and user info survive, and only the token is dropped.
        mProfile = new AuthContext<>(mProfile.id, null, mProfile.userInfo);

        AuthPreferences.storeProfile(mPrefs, mProfile.id, null);

    }

    public void logoutManagement() {

        mManagementToken = null;

        AuthPreferences.storeManagement(mPrefs, null);

    }

    protected AuthContext<Void> loadSubscriberContext() {

        final String id = AuthPreferences.getLoginId(mPrefs);
        // The token is null when its stored token string is missing or empty.
        final TokenInfo token = AuthPreferences.getToken(mPrefs, AuthPreferences.TOKEN_SUBSCRIBER);

        return new AuthContext<>(id, token, null);

    }

    protected AuthContext<Profile> loadProfileContext() {

        final String id = AuthPreferences.getProfileId(mPrefs);
        final TokenInfo token = AuthPreferences.getToken(mPrefs, AuthPreferences.TOKEN_PROFILE);

        // The user info is always null here, because the Profile object is never stored.
        return new AuthContext<>(id, token, null);

    }

    protected TokenInfo loadManagementToken() {
        return AuthPreferences.getToken(mPrefs, AuthPreferences.TOKEN_MANAGEMENT);
    }

    /**
     * The PIN-attempt bookkeeping is keyed only by the profile id, so it is independent of
     * whichever profile is currently authenticated.
     */
    public void updateFailedPinAttemptsForProfile(String profileId, DateTime dateTime, int count) {
        AuthPreferences.storeFailedPinAttemptForProfile(mPrefs, profileId, dateTime, count);
    }

    public int getFailedPinAttemptsForProfile(String profileId) {
        return AuthPreferences.getFailedPinAttemptsForProfile(mPrefs, profileId);
    }

    public DateTime getLastFailedPinAttemptDateForProfile(String profileId) {
        return AuthPreferences.getLastFailedPinAttemptDateForProfile(mPrefs, profileId);
    }

    public void resetFailedPinAttemptsForProfile(String profileId) {
        AuthPreferences.resetFailedPinAttemptsForProfile(mPrefs, profileId);
    }

}
