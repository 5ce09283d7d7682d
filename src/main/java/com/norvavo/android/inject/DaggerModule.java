/*
 * Supplies the dependency graph through @Provides methods that build Android system services,
 * dialogs, network adapters, storage and reporting objects from the application context and
 * Configuration held since construction. Providers chain through their parameters: Context yields
 * WindowManager, which feeds WindowManagerWrapper and the screen-size Point. SdkProperties selects
 * an AbstractClient, and that client's active Session yields the bootstrap Permission and
 * BootstrapConfiguration. Configuration's mode and betaEnabled pick between implementations.
 * Methods marked @Singleton are meant to give one shared instance per graph, while the rest run
 * again on every request.
 */
package com.norvavo.android.inject;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.WindowManager;

import com.norvavo.android.Applause;
import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.conditions.ManifestProvider;
import com.norvavo.android.conditions.network.WifiNetworkingCondition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.db.Dao;
import com.norvavo.android.db.DbInterface;
import com.norvavo.android.dialog.BetaPasswordLoginDialog;
import com.norvavo.android.dialog.DisableAppDialog;
import com.norvavo.android.dialog.LoginDialogWrapper;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.QuickLoginDialog;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.dialog.report.ReportDialogWrapper;
import com.norvavo.android.dialog.tutorial.TutorialDialog;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.log.Logger;
import com.norvavo.android.log.LoggerInterface;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.ConditionWatcher;
import com.norvavo.android.logic.ContextualFeedbackReceiver;
import com.norvavo.android.logic.IdentifyFinishedListener;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.messages.Report;
import com.norvavo.android.navigation.NavigationCenter;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.notification.UploadNotification;
import com.norvavo.android.protocol.ApiAdapter;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.ApiResponseCache;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.report.AttachmentType;
import com.norvavo.android.report.ReportImpl;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.report.ScreenshotHelper;
import com.norvavo.android.report.video.RecordingSession;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.packet.PacketUploader;
import com.norvavo.android.session.packet.ProductionPacketUploader;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.ui.util.PreferencesStore;
import com.norvavo.android.ui.util.SmallBitmapCache;
import com.norvavo.android.util.AttachmentTypeProvider;
import com.norvavo.android.util.BitmapUtils;
import com.norvavo.android.util.MediaProjectionManagerWrapper;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.util.VersionProvider;
import com.norvavo.android.util.WifiState;
import com.norvavo.android.util.monitor.WindowManagerWrapper;

import ext.dagger.Provides;
import ext.javax.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@ext.dagger.Module
public class DaggerModule {

    /**
     * Holds the application context taken in the constructor. Providers that read this field
     * directly (database, manifest, assets, some dialogs, screenshots) therefore never keep the
     * caller's possibly shorter-lived Context.
     */
    private final Context context;
    /**
     * Read by the providers that choose implementations by mode or beta flag, and by the shake
     * detector; provideConfiguration hands out this same instance.
     */
    private Configuration configuration;

    public DaggerModule(Context context, Configuration configuration) {
        // Calling getApplicationContext on a null context throws, so construction fails at once.
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }
    
    /**
     * Used only by provideTempFile to vary file names; it is seeded from the clock in
     * milliseconds.
     */
    Random random = new Random(System.currentTimeMillis());

    @Provides
    public Context provideContext() {
        return context;
    }

    @Provides
    public Configuration provideConfiguration() {
        return configuration;
    }

    /**
     * Looks the window service up on the injected Context and casts it; unscoped, so each request
     * repeats the lookup.
     */
    @Provides
    public WindowManager provideWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Provides
    public WindowManagerWrapper provideWindowManagerWrapper(WindowManager windowManager) {
        return new WindowManagerWrapper(windowManager);
    }

    @Provides
    public AuthStorage provideAuth() {
        return new AuthStorage();
    }

    /**
     * One Dao per graph over the database named sdk.db, so every consumer shares the same database
     * handle.
     */
    @Provides
    @Singleton
    public DbInterface provideDbInterface() {
        return new Dao(context, "sdk.db");
    }

    @Provides
    public SdkProperties provideSdkProperties(Context context) {
        return new SdkProperties(context);
    }

    @Provides
    public ManifestProvider provideManifest() {
        // Uses the stored application context; provideWifiState relies on this provider for its
        // permission check.
        return new ManifestProvider(context);
    }

    @Provides
    public VersionProvider provideVersion() {
        return new VersionProvider();
    }

    /**
     * Bound to the main looper, so work posted through this Handler runs on the UI thread
     * whichever thread requested it; a new Handler is made per request.
     */
    @Provides
    public Handler provideHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Combines the Wi-Fi and connectivity managers from the providers below into one network
     * condition.
     */
    @Provides
    WifiNetworkingCondition provideWifiNetworkCondition(WifiManager wifiManager, ConnectivityManager connectivityManager) {
        return new WifiNetworkingCondition(wifiManager, connectivityManager);
    }

    @Provides
    AssetManager provideAssetManager() {
        return context.getAssets();
    }

    /**
     * Scoped as a singleton, so the Session, QaLoginHandler and CaughtExceptionInterface providers
     * all receive the same client.
     */
    @Provides
    @Singleton
    public AbstractClient provideClient(SdkProperties sdkProperties) {
        // An SDK variant of MARKET forces MarketClient whatever the configured mode. Otherwise QA
        // mode gives QaClient and any other mode gives MarketClient, so variant MARKET with mode
        // QA still yields MarketClient.
        if ("MARKET".equals(sdkProperties.getVariant())) {
            return new MarketClient();
        }
        return configuration.mode == Applause.Mode.QA ? new QaClient() : new MarketClient();
    }

    @Provides
    public Session provideSession(AbstractClient client) {
        // Not scoped, so every injection asks the client again and gets whatever session is active
        // at that moment.
        return client.getActiveSession();
    }

    @Provides
    public Permission provideBootstrapPermission(Session session) {
        // Reads the permission field of the active session's bootstrap. The factory rejects a null
        // permission with NullPointerException, and a null bootstrap fails here first.
        return session.getBootstrap().permission;
    }

    @Provides
    public AppInfo provideAppInfo(Context context, Configuration configuration) {
        // Name and version are read from the installed package on each request and combined with
        // the API key from the injected Configuration.
        Version applicationVersion = com.norvavo.android.util.System.getApplicationVersion(context);
        String applicationName = com.norvavo.android.util.System.getApplicationName(context, context.getPackageName());
        return new AppInfo(applicationName, applicationVersion, configuration.apiKey);
    }

    @Provides
    @Singleton
    public SmallBitmapCache provideBitmapCache(final Context context) {
        // getMemoryClass reports the per-app heap limit in megabytes, and multiplying before
        // dividing keeps the int result exact. For example, a memory class of 48 gives
        // 1024*1024*48/24 = 2,097,152 bytes.
        int memClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Cache gets 1/24 of the app's memory class, in bytes
        final int memCacheSize = 1024 * 1024 * memClass / 24;
        return new SmallBitmapCache(memCacheSize);
    }

    @Provides
    public TutorialDialog provideTutorialDialog(Context context) {
        return new TutorialDialog(context);
    }

    @Provides
    public TestCycleDialog provideTestCycleDialog(Context context) {
        return new TestCycleDialog(context);
    }

    @Provides
    public QuickLoginDialog provideQuickLoginDialog(Context context) {
        return new QuickLoginDialog(context);
    }

    @Provides
    public PasswordLoginDialog providePasswordLoginDialog(Context context) {
        // betaEnabled swaps in BetaPasswordLoginDialog, a subtype, so consumers injecting
        // PasswordLoginDialog get the beta form without changing their type.
        return configuration.betaEnabled ? new BetaPasswordLoginDialog(context) : new PasswordLoginDialog(context);
    }

    @Provides
    public ApiInterface provideApiInterface(Context context, NetworkInterface network) {
        // Checks the INTERNET permission at injection time. Without it, callers get the
        // NO_INTERNET_INTERFACE constant instead of an ApiAdapter over the provided network, so
        // the binding yields an ApiInterface either way.
        if (context.getPackageManager()
                .checkPermission(Manifest.permission.INTERNET, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED) {
            return new ApiAdapter(network);
        }
        return ApiInterface.NO_INTERNET_INTERFACE;
    }

    /**
     * Binds the plain boolean type, so any unqualified boolean injection point receives whether
     * the device reports a camera.
     */
    @Provides
    public boolean provideHasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Provides
    public NetworkInterface provideNetworkInterface() {
        // Hands out the shared SIMPLE_NETWORK_INTERFACE constant rather than building a new
        // object.
        return NetworkInterface.SIMPLE_NETWORK_INTERFACE;
    }

    @Provides
    public UploadNotification provideUploadNotification() {
        return new UploadNotification();
    }

    @Provides
    @Singleton
    public Notifier provideNotifier() {
        return new Notifier();
    }

    /**
     * Scoped, so one detector serves all consumers; it is built with the sensor manager and this
     * module's configuration.
     */
    @Provides
    @Singleton
    public ShakeDetector provideShakeDetector(SensorManager sensorManager) {
        return new ShakeDetector(sensorManager, configuration);
    }

    @Provides
    public LoginDialogWrapper provideLoginDialogWrapper() {
        return new LoginDialogWrapper();
    }

    @Provides
    public DisableAppDialog provideDisableAppDialog() {
        // Uses the stored application context rather than an injected one.
        return new DisableAppDialog(context);
    }

    @Provides
    public QaLoginHandler provideQaLoginHandler(AbstractClient client) {
        return new QaLoginHandler(client);
    }

    @Provides
    public IdentifyFinishedListener provideIdentifyFinishedListener() {
        return new IdentifyFinishedListener();
    }

    @Provides
    public LoggerInterface provdeLoggerInterface() {
        return new Logger();
    }

    @Provides
    public ReportInterface provideReportInterface() {
        return new ReportImpl();
    }

    @Provides
    public ReportDialogWrapper provideReportDialogWrapper() {
        return new ReportDialogWrapper();
    }

    @Provides
    @Singleton
    public Report provideReport() {
        return new Report();
    }

    @Provides
    public LoginRequest provideLoginRequest() {
        return new LoginRequest();
    }

    @Provides
    @Singleton
    public NavigationCenter provideNavigationCenter() {
        return new NavigationCenter();
    }

    @Provides
    @Singleton
    public RecordingSession provideRecordingSession(Context context, Handler handler) {
        return new RecordingSession(context, handler);
    }

    @Provides
    @Singleton
    public MediaProjectionManagerWrapper provideMediaProjectionManagerWrapper(Context context) {
        return new MediaProjectionManagerWrapper(context);
    }

    @Provides
    @Singleton
    public PacketUploader providePacketUploader() {
        // Unlike provideClient, only the configured mode matters here. MARKET mode gives
        // ProductionPacketUploader and every other mode gives the base PacketUploader, regardless
        // of SDK variant.
        return configuration.mode == Applause.Mode.MARKET ? new ProductionPacketUploader() : new PacketUploader();
    }

    @Provides
    public Point provideScreenSizePortrait(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        // A fresh Point per request, so a caller changing its fields affects no one else.
        Point size = new Point();
        int rotation = display.getRotation();

        // Reports the size as it would be at rotation 0 by swapping width and height when the
        // screen is turned a quarter. For example, a display reading 1920x1080 at ROTATION_90
        // gives x=1080, y=1920.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            size.x = display.getHeight();
            size.y = display.getWidth();
        }
        else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        return size;
    }

    @Provides
    public ConnectivityManager provideConnectivityManager(Context context) {
        // Looks up the connectivity service on the injected Context and casts it. The location,
        // telephony, Wi-Fi and sensor providers below follow the same unscoped lookup-and-cast
        // pattern.
        return (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    public LocationManager provideLocationManager(Context context) {
        return (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    @Provides
    public TelephonyManager provideTelephonyManager(Context context) {
        return (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Provides
    public WifiManager provideWifiManager(Context context) {
        return (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
    }

    @Provides
    public SensorManager provideSensorManager(Context context) {
        return (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
    }

    @Provides
    public ExecutorService provideSingleThreadExecutorService() {
        // Unscoped, so each request creates its own single-thread executor; PreferencesStore
        // receives one of these.
        return Executors.newSingleThreadExecutor();
    }

    @Provides
    public PackageManager providePackageManager(Context context) {
        return context
                .getPackageManager();
    }

    @Provides
    public File provideTempFile(Context context) {
        // Builds a path in the cache directory named with a random int, which can be negative.
        // Constructing a File does not create anything on disk.
        return new File(context.getCacheDir(), "temp_file " + random.nextInt());
    }

    @Provides
    public ContentResolver provideContentResolver(Context context) {
        return context.getContentResolver();
    }

    @Provides
    public LayoutInflater provideLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    @Provides
    public ArrayList<AttachmentType> provideSupportedAttachmentTypes() {
        // Builds a new list on each request from AttachmentTypeProvider.
        return new AttachmentTypeProvider().getSupportedTypes();
    }

    @Provides
    @Singleton
    public PreferencesStore providePreferencesStore(Context context, AppInfo appInfo, ExecutorService executorService) {
        // Scoped, so one store is shared across the graph, together with the executor it was built
        // with.
        return new PreferencesStore(context, appInfo, executorService);
    }

    @Provides
    public WifiState provideWifiState(ConnectivityManager connectivityManager, ManifestProvider manifestProvider) {
        // Without ACCESS_NETWORK_STATE the state is UNKNOWN and the connectivity manager is never
        // queried.
        if(!manifestProvider.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return WifiState.UNKNOWN;
        }

        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo, as for a device without the Wi-Fi network type, counts as
        // DISCONNECTED. The value is a snapshot taken at injection and does not track later
        // changes.
        return wifiInfo != null && wifiInfo.isConnectedOrConnecting()
                ? WifiState.CONNECTING_OR_CONNECTED : WifiState.DISCONNECTED;
    }

    @Provides
    public ConditionWatcher provideConditionWatcher(Context context) {
        return new ConditionWatcher(context);
    }

    @Provides
    public BootstrapConfiguration provideBootstrapConfiguration(Session session) {
        // Taken from the active session's bootstrap on each request; the matching factory throws
        // NullPointerException if it is null.
        return session.getBootstrap().getConfiguration();
    }

    @Provides
    @Singleton
    public ContextualFeedbackReceiver provideContextualFeedbackReceiver() {
        return new ContextualFeedbackReceiver();
    }

    @Provides
    public BitmapUtils provideBitmapUtils(Context context) {
        // Delegates to BitmapUtils.newInstance with the injected Context on each request.
        return BitmapUtils.newInstance(context);
    }

    @Provides
    @Singleton
    public LocalAsyncImageLoader provideLocalAsyncTaskLoader() {
        return LocalAsyncImageLoader.newInstance();
    }

    @Provides
    public ScreenshotHelper provideScreenshotHelper() {
        return new ScreenshotHelper(context);
    }

    @Provides
    @Singleton
    public ApiResponseCache provideApiResponseCache() {
        return new ApiResponseCache();
    }

    @Provides
    @Singleton
    public Report.Executor provideReportExecutor() {
        return Report.Executor.DEFAULT;
    }

    @Provides
    @Singleton
    public Resources provideResources(Context context) {
        // Scoped, so the Resources object obtained at the first request is reused for the whole
        // graph.
        return context.getResources();
    }

    @Provides
    public CaughtExceptionInterface provideExceptionInterface(AbstractClient client) {
        // The client itself serves as the exception interface, so caught exceptions reach the same
        // singleton AbstractClient that supplies sessions.
        return client;
    }
}
