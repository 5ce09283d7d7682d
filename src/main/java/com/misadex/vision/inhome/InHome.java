/*
 * Keeps this device's link to boxes found on the local network. A discovered service is checked
 * against the logged-in customer and, on a match, registered by service name with its host:port
 * address and open event stream. Pull and push go to the endpoint chosen by
 * setCurrentEndpointName. Replies arrive through the single listener held by the shared
 * InHomeDevice, so each requestCustomer, pull or checkStb call replaces the previous listener.
 * pullBlocked stops a new pull until allowPull, restart or requestCustomer clears it, and init
 * must run with the Application before getInstance.
 */
package com.misadex.vision.inhome;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdServiceInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.inhome.requests.InHomeRequests;
import com.misadex.vision.traxis.requests.InHomeDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.glassfish.jersey.media.sse.EventSource;
import org.json.JSONObject;

public class InHome {

    private static final String PREF_KEY_DISCOVER_IN_HOME = "pref_key_discover_in_home";
    private static final String PREF_KEY_IN_HOME_HOST = "pref_key_in_home_host";
    private static final String PREF_KEY_IN_HOME_CPE_ID = "pref_key_in_home_cpe_id";
    private static final String PREF_KEY_DISCOVER_ANY_HOST = "pref_key_discover_any_host";

    private static final String TAG = "InHome";
    private static final String IN_HOME_BASE_URL = "http://%1$s/ajax";
    private static final String EMPTY_STRING = "";
    private static OnEndpointListener onEndpointListener;
    private static InHome INSTANCE;
    /**
     * Service name to the "host:port" address of each registered box.
     */
    private HashMap<String, String> endpointsNameMap;
    /**
     * Service name to the event stream opened for that box; its keys match endpointsNameMap, since
     * both maps are filled and emptied together.
     */
    private HashMap<String, EventSource> connectionsMap;
    private Context mContext;
    /**
     * Name of the endpoint that pull and push target; null until set and after restart, in which
     * case lookups give a null address.
     */
    private String currentEndpointName;
    /**
     * Set while a pull awaits its reply; only the four-argument pull checks it.
     */
    private boolean pullBlocked = false;
    private InHomeDevice mDevice;

    public InHome(Context mContext) {
        this.mContext = mContext;
        this.endpointsNameMap = new HashMap<>();
        this.connectionsMap = new HashMap<>();
        this.pullBlocked = false;
        this.mDevice = new InHomeDevice();
    }

    /**
     * Only the first call creates the instance, so the singleton holds the Application rather than
     * a shorter-lived context.
     */
    public static synchronized void init(Application application) {
        if (INSTANCE == null) {
            INSTANCE = new InHome(application);
        }
    }

    @NonNull
    public static InHome getInstance() {
        // Throws NullPointerException with this message if init has not run.
        Preconditions.checkNotNull(INSTANCE,
                "InHome is not yet initialized, ensure to call InHome.init before using it");
        return INSTANCE;
    }

    public static String inHomeEndpoint(String gwIp) {
        Preconditions.checkNotNull(gwIp);

        return String.format(IN_HOME_BASE_URL, gwIp);
    }

    /**
     * Based only on the pinned host preference, not on the endpoints discovered in this session.
     */
    public static boolean isInHome() {
        return !Strings.isNullOrEmpty(InHome.getInstance().getEndpoint());
    }

    public synchronized void allowPull() {
        pullBlocked = false;
    }

    public synchronized void disallowPull() {
        pullBlocked = true;
    }

    /**
     * Disconnects every open stream, forgets all endpoints and the current selection, and stops
     * network discovery; the endpoint listener is not told about the removed entries.
     */
    public synchronized void restart() {
        pullBlocked = false;
        for (EventSource connection : connectionsMap.values()) {
            mDevice.disconnect(connection);
        }
        endpointsNameMap = new HashMap<>();
        connectionsMap = new HashMap<>();
        currentEndpointName = null;
        InHomeDiscovery.stop();
    }

    public void pushMedia(String mediaId, String channelId, long position, int playRate) {
        // The address is null when no current endpoint is set or it is not registered. The request
        // helper takes playRate before position, and a null media id sends nothing.
        String endpoint = getEndpointAddress(getCurrentEndpointName());

        if (mediaId != null) {
            InHomeRequests.pushMedia(mediaId, channelId, playRate, position, mContext, endpoint);
        }
    }

    private EventSource getConnection() {
        return getConnection(getCurrentEndpointName());
    }

    private EventSource getConnection(String name) {
        return connectionsMap.get(name);
    }

    /**
     * mDevice holds one listener, so this replaces any pull listener and releases its pull lock.
     * The endpoint is registered only when the reported value equals the customer id.
     */
    public void requestCustomer(NsdServiceInfo serviceInfo) {
        InetAddress h = serviceInfo.getHost();
        int port = serviceInfo.getPort();
        // The address stored for later requests has the form "host:port".
        String endPoint = String.format("%s:%d", h.getHostAddress(), port);

        // The stream is opened and the listener installed before the customer request is sent, so
        // the box's reply arrives at the check below.
        final EventSource eventSource = mDevice.connect(endPoint);
        allowPull();
        mDevice.setListener(new InHomeDevice.OnEventListener() {
            @Override
            public void onEvent(String event) {
                try {
                    JSONObject jsonObject = new JSONObject(event);
                    String cpeId = jsonObject.getString("value");

                    if (AuthManager.getInstance().getCustomerId().equals(cpeId)) {
                        addEndpoint(serviceInfo.getServiceName(), endPoint, eventSource);
                    } else {
                        disconnectUnregistered(serviceInfo.getServiceName(), eventSource);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error: " + e.getLocalizedMessage());
                    disconnectUnregistered(serviceInfo.getServiceName(), eventSource);
                }
            }
        });

        InHomeRequests.requestCustomer(endPoint, mContext);
    }

    /**
     * Reference comparison: a stream already registered under this service name is kept, and any
     * other stream, including a new one from a repeated lookup of the same service, is closed.
     */
    private void disconnectUnregistered(String key, EventSource eventSource) {
        if (connectionsMap.get(key) != eventSource) {
            mDevice.disconnect(eventSource);
        }
    }

    /**
     * Asks the current box for its content without checking or setting the pull lock, and hands
     * the result to the listener with no local content. Does nothing when no endpoint is
     * registered; parse and listener errors are only logged.
     */
    public void checkStb(final Context context, final OnPullResponseListener listener) {
        if (endpointsNameMap.size() > 0) {
            mDevice.setListener(new InHomeDevice.OnEventListener() {
                @Override
                public void onEvent(String event) {
                    try {
                        InHomePulledContent pulledContent = InHomePulledContent.fromStringContent(event);
                        listener.onPullResponse(pulledContent, null, context);
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }
            });

            String endpoint = getEndpointAddress(getCurrentEndpointName());
            InHomeRequests.pull(context, endpoint);
        }
    }

    public void pull(Context context, boolean forceIndepth, OnPullResponseListener listener) {
        pull(null, context, forceIndepth, listener);
    }

    /**
     * Sends at most one pull at a time: when unlocked and at least one endpoint exists, it
     * installs the reply listener, sets the lock and sends the request. The lock is cleared here
     * only if parsing or the listener throws, so the listener must call allowPull itself when
     * done. With no endpoints the call does nothing.
     */
    public synchronized void pull(final InhomeContent content,
                                  final Context context,
                                  final boolean forceIndepth,
                                  final OnPullResponseListener listener) {
        if (!pullBlocked) {
            if (endpointsNameMap.size() > 0) {
                mDevice.setListener(new InHomeDevice.OnEventListener() {
                    @Override
                    public void onEvent(String event) {
                        try {
                            InHomePulledContent pulledContent = InHomePulledContent.fromStringContent(event);
                            listener.onPullResponse(pulledContent, content, context);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                            allowPull();
                        }
                    }
                });

                disallowPull();
                String endpoint = getEndpointAddress(getCurrentEndpointName());
                InHomeRequests.pull(context, endpoint);
            }
        }
    }

    /**
     * A name already present gets its address and stream replaced; the static endpoint listener is
     * then notified.
     */
    private void addEndpoint(String key, String value, EventSource eventSource) {
        endpointsNameMap.put(key, value);
        connectionsMap.put(key, eventSource);

        if (onEndpointListener != null) {
            onEndpointListener.onEndpointChanged();
        }
    }

    /**
     * Unknown names are ignored; otherwise the stream is disconnected before both map entries are
     * removed and the listener is notified.
     */
    public void deleteEndpoint(String key) {
        if (endpointsNameMap.containsKey(key)) {
            mDevice.disconnect(getConnection(key));

            endpointsNameMap.remove(key);
            connectionsMap.remove(key);

            if (onEndpointListener != null) {
                onEndpointListener.onEndpointChanged();
            }
        }
    }

    public String getCurrentEndpointName() {
        return currentEndpointName;
    }

    public void setCurrentEndpointName(String currentEndpointName) {
        this.currentEndpointName = currentEndpointName;
    }

    /**
     * Returns a new list, so callers may change it; its order follows HashMap iteration and is
     * unspecified.
     */
    public List<String> getEndpointsNames() {
        List<String> list = new ArrayList<>();

        if (endpointsNameMap.size() > 0) {
            list.addAll(endpointsNameMap.keySet());
        }

        return list;
    }

    private String getEndpointAddress(String key) {
        return endpointsNameMap.get(key);
    }

    /**
     * Stored in a static field, so it is shared by all instances and replaced by each call; null
     * turns notifications off.
     */
    public void setOnEndpointListener(OnEndpointListener onEndpointChanged) {
        InHome.onEndpointListener = onEndpointChanged;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Pins a host as "ip:port" in the default shared preferences; getEndpoint turns it into the
     * base URL, and isInHome reports true while it is set.
     */
    public void setEndpoint(String ipAddress, int port) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_KEY_IN_HOME_HOST, String.format("%s:%d", ipAddress, port));
        editor.apply();
    }

    public String getEndpoint() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String pinnedHost = sharedPref.getString(PREF_KEY_IN_HOME_HOST, null);

        return Strings.isNullOrEmpty(pinnedHost) ? null : inHomeEndpoint(pinnedHost);
    }

    public void resetEndpoint() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Storing null removes the key, so getEndpoint returns null afterwards.
        editor.putString(PREF_KEY_IN_HOME_HOST, null);
        editor.apply();
    }

    public String getDeviceId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String cpeId = sharedPref.getString(PREF_KEY_IN_HOME_CPE_ID, null);

        // A stored value wins; an empty or missing one falls back to the authenticated device's
        // id.
        return Strings.isNullOrEmpty(cpeId) ? AuthManager.getDevice().id : cpeId;
    }

    public boolean isCpeIdCheckEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The discover-any-host switch defaults to false, so the check is on unless that switch
        // has been set.
        return !sharedPref.getBoolean(PREF_KEY_DISCOVER_ANY_HOST, false);
    }

    public boolean isDiscoveryEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Defaults to true when the preference was never written.
        return sharedPref.getBoolean(PREF_KEY_DISCOVER_IN_HOME, true);
    }

    /**
     * inhomeContent is the local item given to the four-argument pull, or null from checkStb and
     * the three-argument pull.
     */
    public interface OnPullResponseListener {

        void onPullResponse(final InHomePulledContent content,
                            final InhomeContent inhomeContent,
                            final Context context);
    }

    public interface OnEndpointListener {

        void onEndpointChanged();
    }
}
