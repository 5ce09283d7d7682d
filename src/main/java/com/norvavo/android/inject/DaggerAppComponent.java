/*
 * Declares the Dagger component that builds the object graph from DaggerModule and is the single
 * access point to it. Provision methods return objects bound in the graph, from Android system
 * services and the session, API, network and report layers to bitmap helpers and dialogs.
 * Members-injection methods fill the injectable fields of objects constructed elsewhere, such as
 * conditions, dialogs, fragments, activities, requests and loader runnables. Initializer.init
 * creates the component, and DaggerInjector.start stores it in a static field that
 * DaggerInjector.get reads. Until start runs, get returns null, so every inject or provision call
 * has to come after it.
 */
package com.norvavo.android.inject;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.conditions.BuildCondition;
import com.norvavo.android.conditions.ManifestProvider;
import com.norvavo.android.conditions.bluetooth.BluetoothConditionWatcher;
import com.norvavo.android.conditions.location.CellLocationCondition;
import com.norvavo.android.conditions.location.GpsLocationCondition;
import com.norvavo.android.conditions.location.LocationConditionWatcher;
import com.norvavo.android.conditions.network.NetworkingCondition;
import com.norvavo.android.conditions.network.WifiNetworkingCondition;
import com.norvavo.android.conditions.system.SystemCondition;
import com.norvavo.android.conditions.telephony.TelephonyCondition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.db.DbInterface;
import com.norvavo.android.dialog.ApplauseDialog;
import com.norvavo.android.dialog.DisableAppDialog;
import com.norvavo.android.dialog.LoginDialog;
import com.norvavo.android.dialog.LoginDialogWrapper;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.QuickLoginDialog;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.dialog.report.ReportDialog;
import com.norvavo.android.dialog.report.ReportDialogWrapper;
import com.norvavo.android.dialog.report.ReportView;
import com.norvavo.android.dialog.report.SettingsView;
import com.norvavo.android.dialog.tutorial.TutorialDialog;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.log.LoggerInterface;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.ConditionWatcher;
import com.norvavo.android.logic.ContextualFeedbackReceiver;
import com.norvavo.android.logic.IdentifyFinishedListener;
import com.norvavo.android.logic.QaIdentifyHandler;
import com.norvavo.android.logic.SilentLoginFinishedListener;
import com.norvavo.android.messages.Report;
import com.norvavo.android.navigation.NavigationCenter;
import com.norvavo.android.notification.BaseNotification;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.notification.ReportNotification;
import com.norvavo.android.notification.VideoNotification;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.ApiResponseCache;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.protocol.model.SplashMessage;
import com.norvavo.android.report.AttachmentType;
import com.norvavo.android.report.GalleryImporter;
import com.norvavo.android.report.ReportImpl;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.report.ScreenshotHelper;
import com.norvavo.android.report.video.RecordingSession;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.packet.PacketUploader;
import com.norvavo.android.ui.FeedbackDescriptionFragment;
import com.norvavo.android.ui.ProblemActionPerformedFragment;
import com.norvavo.android.ui.ProblemActivity;
import com.norvavo.android.ui.ProblemActualResultFragment;
import com.norvavo.android.ui.ProblemAttachmentsFragment;
import com.norvavo.android.ui.ProblemExpectedResultFragment;
import com.norvavo.android.ui.ProblemSeverityFragment;
import com.norvavo.android.ui.ProblemTitleFragment;
import com.norvavo.android.ui.ReportActivity;
import com.norvavo.android.ui.ScreenshotEditorActivity;
import com.norvavo.android.ui.StepsAdapter;
import com.norvavo.android.ui.StepsTextWatcher;
import com.norvavo.android.ui.UserListAdapterRow;
import com.norvavo.android.ui.util.BitmapLoaderRunnable;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.ui.util.NetworkBitmapLoaderRunnable;
import com.norvavo.android.ui.util.PreferencesStore;
import com.norvavo.android.ui.util.ScaledBitmapLoaderRunnable;
import com.norvavo.android.ui.util.SmallBitmapCache;
import com.norvavo.android.ui.util.VideoThumbnailLoaderRunnable;
import com.norvavo.android.util.AttachmentTypeProvider;
import com.norvavo.android.util.BitmapUtils;
import com.norvavo.android.util.DeviceShakenListener;
import com.norvavo.android.util.MediaProjectionManagerWrapper;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.util.VersionProvider;
import com.norvavo.android.util.WifiState;
import com.norvavo.android.util.monitor.WindowManagerWrapper;

import ext.dagger.Component;
import ext.javax.inject.Singleton;

import java.io.File;
import java.util.ArrayList;

@Component(modules = DaggerModule.class)
@Singleton
public interface DaggerAppComponent {

    /**
     * Static factory nested in the interface so callers such as DaggerInjector.start need not
     * reference Dagger_DaggerAppComponent directly.
     */
    final class Initializer {
        /**
         * Builds a fresh component from the given module on every call and caches nothing here;
         * DaggerInjector.start overwrites its stored component with the result.
         */
        public static DaggerAppComponent init(DaggerModule daggerModule) {
            return Dagger_DaggerAppComponent.builder()
                    .daggerModule(daggerModule)
                    .build();
        }
    }

    /**
     * Expose
     */
    public Context getContext();

    /**
     * Provision methods from here on return whatever the graph binds for their return type: a
     * scoped binding gives the same object on every call, while an unscoped one runs its provider
     * again.
     */
    public Handler getHandler();

    public ContentResolver getContentResolver();

    public Resources getResources();

    /**
     * Dagger looks bindings up by return type, not by method name, so this returns the graph's
     * WindowManager binding.
     */
    public WindowManager getManager();

    public LayoutInflater getLayoutInflater();

    public ConnectivityManager getConnectivityManager();

    public PackageManager getPackageManager();

    /**
     * ContextualFeedbackReceiver, RecordingSession, QaLoginHandler, Session, BuildCondition,
     * AbstractClient, AuthStorage, IdentifyFinishedListener, LoginRequest, NavigationCenter,
     * Notifier and LocalAsyncImageLoader each appear both as a provision method and as an inject
     * overload below, so instances built outside the graph can be filled in as well.
     */
    public ContextualFeedbackReceiver getContextualFeedbackReceiver();

    public WindowManagerWrapper getWindowManagerWrapper();

	public ScreenshotHelper getScreenshotHelper();

	public RecordingSession getRecordingSession();

    /**
     * Code that may run before the component exists should go through DaggerInjector.getLogger,
     * which returns LoggerInterface.NULL_LOGGER in that case instead of failing on a null
     * component.
     */
    public LoggerInterface getLoggerInterface();

    /**
     * The crash handler reaches this through DaggerInjector.getExceptionInterface, which falls
     * back to CaughtExceptionInterface.NULL before DaggerInjector.start has run.
     */
    public CaughtExceptionInterface getCaughtExceptionInterface();

    public SdkProperties getProperties();

    public QaLoginHandler getQaLoginHandler();

    public Session getSession();

    public WifiNetworkingCondition getWifiNetworkCondition();

    public ConditionWatcher getConditionWatcher();

    public BuildCondition getBuildCondition();

    public ManifestProvider getManifestProvider();

    public ReportInterface getReportInterface();

    public Configuration getConfiguration();

    public BootstrapConfiguration getBootstrapConfiguration();

    public AppInfo getAppInfo();

    public PreferencesStore getPreferencesStore();

    public DbInterface getDbInterface();

    public Permission getBootstrapPermission();

    /**
     * Carries no qualifier, so it resolves the graph's unqualified Point binding; the File and
     * boolean getters below likewise each name a single unqualified key.
     */
    public Point getScreenSizePortrait();

    public Report.Executor getReportExecutor();

    public File getTempFile();

    /**
     * A primitive boolean return is served by the graph's boolean binding, boxed or not, since
     * Dagger treats both as one key.
     */
    public boolean getHasCamera();

    /**
     * Dagger keys include type arguments, so this needs a binding for exactly
     * ArrayList<AttachmentType>; a List<AttachmentType> or raw ArrayList binding would not satisfy
     * it.
     */
    public ArrayList<AttachmentType> getSupportedAttachmentTypes();

    public VersionProvider getVersionProvider();

    public ApiInterface getApiInterface();

    public ApiResponseCache getApiResponseCache();

    public NetworkInterface getNetworkInterface();

    public AbstractClient getAbstractClient();

    public AuthStorage getAuthStorage();

    public IdentifyFinishedListener getIdentifyFinishedListener();

    public LoginRequest getLoginRequest();

    public NavigationCenter getNavigationCenter();

    public Notifier getNotifier();

    public ShakeDetector getShakeDetector();

    public Report getReport();

    public WifiState getWifiState();

    public SmallBitmapCache getSmallBitmapCache();

    public LocalAsyncImageLoader getLocalAsyncImageLoader();

    public BitmapUtils getBitmapUtils();

    public MediaProjectionManagerWrapper getMediaProjectionManagerWrapper();



    public void inject(AuthStorage authStorage);

    public void inject(BuildCondition buildCondition);

    public void inject(BluetoothConditionWatcher bluetoothCondition);

    public void inject(CellLocationCondition cellLocationCondition);

    public void inject(GpsLocationCondition gpsLocationCondition);

    public void inject(LocationConditionWatcher locationCondition);

    public void inject(NetworkingCondition networkingCondition);

    public void inject(SystemCondition systemCondition);

    public void inject(TelephonyCondition telephonyCondition);

    public void inject(ApplauseDialog applauseDialog);

    public void inject(LoginDialog loginDialog);

    public void inject(QuickLoginDialog quickLoginDialog);

    public void inject(TestCycleDialog testCycleDialog);

    public void inject(ReportDialog reportDialog);

    public void inject(ReportDialogWrapper reportDialogWrapper);

    public void inject(ReportView reportView);

    public void inject(SettingsView settingsView);

    public void inject(TutorialDialog tutorialDialog);

    public void inject(AbstractClient abstractClient);

    public void inject(ContextualFeedbackReceiver contextualFeedbackReceiver);

    public void inject(IdentifyFinishedListener identifyFinishedListener);

    public void inject(QaIdentifyHandler qaIdentifyHandler);

    public void inject(SilentLoginFinishedListener silentLoginFinishedListener);

    public void inject(NavigationCenter navigationCenter);

    public void inject(BaseNotification baseNotification);

    public void inject(Notifier notifier);

    public void inject(ReportNotification reportNotification);

    public void inject(VideoNotification videoNotification);

    public void inject(IdentifyRequest identifyRequest);

    public void inject(LoginRequest loginRequest);

    public void inject(SplashMessage splashMessage);

    public void inject(GalleryImporter galleryImporter);

    public void inject(ReportImpl reportImpl);

    public void inject(RecordingSession recordingSession);

    public void inject(QaLoginHandler qaLoginHandler);

    public void inject(Session session);

    public void inject(PacketUploader packetUploader);

    /**
     * Each fragment and activity class has its own overload. A new screen class needs one added
     * here; otherwise Java either rejects the call or picks a supertype's overload, and the new
     * class's own fields stay unset.
     */
    public void inject(FeedbackDescriptionFragment feedbackDescriptionFragment);

    public void inject(ProblemActionPerformedFragment problemActionPerformedFragment);

    public void inject(ProblemActivity problemActivity);

    public void inject(ProblemActualResultFragment problemActualResultFragment);

    public void inject(ProblemAttachmentsFragment problemAttachmentsFragment);

    public void inject(ProblemExpectedResultFragment problemExpectedResultFragment);

    public void inject(ProblemSeverityFragment problemSeverityFragment);

    public void inject(ProblemTitleFragment problemTitleFragment);

    public void inject(ReportActivity reportActivity);

    public void inject(ScreenshotEditorActivity screenshotEditorActivity);

    public void inject(StepsAdapter stepsAdapter);

    public void inject(StepsTextWatcher stepsTextWatcher);

    public void inject(UserListAdapterRow userListAdapterRow);

    public void inject(BitmapLoaderRunnable bitmapLoaderRunnable);

    public void inject(LocalAsyncImageLoader localAsyncImageLoader);

    public void inject(NetworkBitmapLoaderRunnable networkBitmapLoaderRunnable);

    public void inject(ScaledBitmapLoaderRunnable scaledBitmapLoaderRunnable);

    public void inject(VideoThumbnailLoaderRunnable videoThumbnailLoaderRunnable);

    public void inject(AttachmentTypeProvider attachmentTypeProvider);

    public void inject(DeviceShakenListener deviceShakenListener);

    /**
     * Dialog provision methods return the graph's binding for each dialog type; without a scope on
     * that binding, every call yields a new dialog.
     */
    public DisableAppDialog getDisableAppDialog();

    public LoginDialogWrapper getLoginDialogWrapper();

    public PasswordLoginDialog getPasswordLoginDialog();

    /**
     * QuickLoginDialog, TestCycleDialog and TutorialDialog can also be filled through the inject
     * overloads above when they are built outside the graph.
     */
    public QuickLoginDialog getQuickLoginDialog();

    public TestCycleDialog getTestCycleDialog();

    public TutorialDialog getTutorialDialog();


}
