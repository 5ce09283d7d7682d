/*
 * Browses the local network with Android's NsdManager for one service type and feeds each resolved
 * service to InHome.requestCustomer, which decides whether it becomes an endpoint. A lost service
 * is removed from InHome. While discovery is enabled in preferences, losses and failed resolutions
 * also clear the pinned host. start and stop use the static isRun flag so repeated calls do not
 * register this listener twice, and init must run with the Application before either.
 */
package com.misadex.vision.inhome;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.google.common.base.Preconditions;

public class InHomeDiscovery implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {

    private static final String TAG = "InHomeDiscovery";

    private static final String SERVICE_TYPE = "_mediawareGW._tcp.";
    private static InHomeDiscovery INSTANCE;
    private final Context mContext;
    private final NsdManager mNsdManager;
    /**
     * Static, so it tracks one registered discovery for the whole process; cleared by stop and by
     * a start call that throws.
     */
    private static boolean isRun = false;

    private InHomeDiscovery(Context context) {
        mContext = context;
        mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    public static synchronized void init(Application application) {
        if (INSTANCE == null) {
            INSTANCE = new InHomeDiscovery(application);
        }
    }

    public static InHomeDiscovery getInstance() {
        Preconditions.checkNotNull(INSTANCE,
                "InHomeDiscovery is not yet initialized, ensure to call InHome.init before using it");
        return INSTANCE;
    }

    public static void start() {

        // Set before the call. startDiscovery clears the flag again if the start throws, so a
        // later start call can retry.
        if (!isRun) {
            isRun = true;
            InHomeDiscovery.getInstance().startDiscovery();
        }

    }

    /**
     * Called from InHome.restart; does nothing unless discovery is marked running.
     */
    public static void stop() {

        if (isRun) {
            isRun = false;
            InHomeDiscovery.getInstance().stopDiscovery();
        }

    }

    private void startDiscovery() {
        try {
            // This object is itself the discovery listener, and NsdManager accepts a listener only
            // once at a time, which the isRun guard keeps to.
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this);
        } catch (Exception e) {
            isRun = false;
            Log.e(TAG, e.getLocalizedMessage());
        }

    }

    private void stopDiscovery() {
        mNsdManager.stopServiceDiscovery(this);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.e(TAG, String.format("Start Discovery Failed, (serviceType=%s, errorCode=%d)",
                serviceType, errorCode));
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Log.e(TAG, String.format("Stop Discovery Failed, (serviceType=%s, errorCode=%d)",
                serviceType, errorCode));
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Log.i(TAG, String.format("Discovery Started, (serviceType=%s)", serviceType));
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        Log.i(TAG, String.format("Discovery Stopped, (serviceType=%s)", serviceType));
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        Log.i(TAG, String.format("Service found (name=%s, type=%s)", serviceInfo.getServiceName(),
                serviceInfo.getServiceType()));

        // Services are resolved only while discovery is enabled. Each call gets a fresh listener,
        // forwarding to this object's handlers, because NsdManager rejects a ResolveListener still
        // in use by another request.
        if (InHome.getInstance().isDiscoveryEnabled()) {
            mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    InHomeDiscovery.this.onResolveFailed(serviceInfo, errorCode);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    InHomeDiscovery.this.onServiceResolved(serviceInfo);
                }
            });
        }

    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        Log.i(TAG, String.format("Service lost (name=%s, type=%s)", serviceInfo.getServiceName(),
                serviceInfo.getServiceType()));

        // Removes the endpoint by service name, ignored if it was never registered; with discovery
        // enabled the pinned host is cleared as well.
        InHome.getInstance().deleteEndpoint(serviceInfo.getServiceName());

        if (InHome.getInstance().isDiscoveryEnabled()) {
            InHome.getInstance().resetEndpoint();
        }
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.e(TAG, String.format("On Resolve Failed (errorCode=%d)", errorCode));

        if (InHome.getInstance().isDiscoveryEnabled()) {
            InHome.getInstance().resetEndpoint();
        }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Log.d(TAG, String.format("Service resolved (name=%s, type=%s, host=%s, port=%d)",
                serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                serviceInfo.getHost().toString(), serviceInfo.getPort()));
        // Hands the resolved host and port to InHome, which connects and registers the service
        // only if the box reports the logged-in customer id.
        InHome.getInstance().requestCustomer(serviceInfo);
    }
}
