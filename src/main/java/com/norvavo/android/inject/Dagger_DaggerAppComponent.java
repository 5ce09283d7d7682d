/*
 * Builds the SDK's object graph from one DaggerModule held by the Builder: initialize turns the
 * module's methods into Provider fields, then builds MembersInjector fields from those providers,
 * and the getters and inject overloads only delegate to them. Most providers are anonymous Factory
 * classes that call the module again on every get(), while those wrapped in ScopedProvider call it
 * once and return that object afterwards. Dependencies are resolved by one provider calling
 * another's get(): asking for a Session first resolves the client, which resolves SdkProperties,
 * which resolves the Context. A component is usable only once build() has run initialize to
 * completion.
 */
package com.norvavo.android.inject;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.auth.AuthStorage$$MembersInjector;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.conditions.BuildCondition;
import com.norvavo.android.conditions.ManifestProvider;
import com.norvavo.android.conditions.bluetooth.BluetoothConditionWatcher;
import com.norvavo.android.conditions.location.CellLocationCondition;
import com.norvavo.android.conditions.location.CellLocationCondition$$MembersInjector;
import com.norvavo.android.conditions.location.GpsLocationCondition;
import com.norvavo.android.conditions.location.GpsLocationCondition$$MembersInjector;
import com.norvavo.android.conditions.location.LocationConditionWatcher;
import com.norvavo.android.conditions.network.NetworkingCondition;
import com.norvavo.android.conditions.network.NetworkingCondition$$MembersInjector;
import com.norvavo.android.conditions.network.WifiNetworkingCondition;
import com.norvavo.android.conditions.system.SystemCondition;
import com.norvavo.android.conditions.telephony.TelephonyCondition;
import com.norvavo.android.conditions.telephony.TelephonyCondition$$MembersInjector;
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
import com.norvavo.android.logic.ContextualFeedbackReceiver$$MembersInjector;
import com.norvavo.android.logic.IdentifyFinishedListener;
import com.norvavo.android.logic.IdentifyFinishedListener$$MembersInjector;
import com.norvavo.android.logic.QaIdentifyHandler;
import com.norvavo.android.logic.QaIdentifyHandler$$MembersInjector;
import com.norvavo.android.logic.SilentLoginFinishedListener;
import com.norvavo.android.messages.Report;
import com.norvavo.android.navigation.NavigationCenter;
import com.norvavo.android.navigation.NavigationCenter$$MembersInjector;
import com.norvavo.android.notification.BaseNotification;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.notification.Notifier$$MembersInjector;
import com.norvavo.android.notification.ReportNotification;
import com.norvavo.android.notification.UploadNotification;
import com.norvavo.android.notification.VideoNotification;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.ApiResponseCache;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyRequest$$MembersInjector;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginRequest$$MembersInjector;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.protocol.model.SplashMessage;
import com.norvavo.android.report.AttachmentType;
import com.norvavo.android.report.GalleryImporter;
import com.norvavo.android.report.GalleryImporter$$MembersInjector;
import com.norvavo.android.report.ReportImpl;
import com.norvavo.android.report.ReportImpl$$MembersInjector;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.report.ScreenshotHelper;
import com.norvavo.android.report.video.RecordingSession;
import com.norvavo.android.session.LoginHandler;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.QaLoginHandler$$MembersInjector;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.Session$$MembersInjector;
import com.norvavo.android.session.packet.PacketUploader;
import com.norvavo.android.session.packet.PacketUploader$$MembersInjector;
import com.norvavo.android.ui.FeedbackDescriptionFragment;
import com.norvavo.android.ui.FeedbackDescriptionFragment$$MembersInjector;
import com.norvavo.android.ui.ProblemActionPerformedFragment;
import com.norvavo.android.ui.ProblemActionPerformedFragment$$MembersInjector;
import com.norvavo.android.ui.ProblemActivity;
import com.norvavo.android.ui.ProblemActivity$$MembersInjector;
import com.norvavo.android.ui.ProblemActualResultFragment;
import com.norvavo.android.ui.ProblemActualResultFragment$$MembersInjector;
import com.norvavo.android.ui.ProblemAttachmentsFragment;
import com.norvavo.android.ui.ProblemAttachmentsFragment$$MembersInjector;
import com.norvavo.android.ui.ProblemExpectedResultFragment;
import com.norvavo.android.ui.ProblemExpectedResultFragment$$MembersInjector;
import com.norvavo.android.ui.ProblemSeverityFragment;
import com.norvavo.android.ui.ProblemSeverityFragment$$MembersInjector;
import com.norvavo.android.ui.ProblemTitleFragment;
import com.norvavo.android.ui.ProblemTitleFragment$$MembersInjector;
import com.norvavo.android.ui.ReportActivity;
import com.norvavo.android.ui.ReportActivity$$MembersInjector;
import com.norvavo.android.ui.ScreenshotEditorActivity;
import com.norvavo.android.ui.ScreenshotEditorActivity$$MembersInjector;
import com.norvavo.android.ui.StepsAdapter;
import com.norvavo.android.ui.StepsAdapter$$MembersInjector;
import com.norvavo.android.ui.StepsTextWatcher;
import com.norvavo.android.ui.StepsTextWatcher$$MembersInjector;
import com.norvavo.android.ui.UserListAdapterRow;
import com.norvavo.android.ui.UserListAdapterRow$$MembersInjector;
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
import com.norvavo.android.util.DeviceShakenListener$$MembersInjector;
import com.norvavo.android.util.MediaProjectionManagerWrapper;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.util.VersionProvider;
import com.norvavo.android.util.WifiState;
import com.norvavo.android.util.monitor.WindowManagerWrapper;

import ext.dagger.Factory;
import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * The component for DaggerAppComponent, written in the shape the pre-release Dagger generates: one
 * provider per binding of DaggerModule (memoised for the @Singleton ones) and one members injector
 * per inject target.
 */
public final class Dagger_DaggerAppComponent implements DaggerAppComponent {
  /**
   * Unscoped, so each get() calls provideContext() on the module again. Most Android service
   * providers below, and many injectors, start from this provider, so the module's Context decides
   * which system services the whole graph sees.
   */
  private Provider<Context> provideContextProvider;
  private Provider<Configuration> provideConfigurationProvider;
  private Provider<WindowManager> provideWindowManagerProvider;
  private Provider<WindowManagerWrapper> provideWindowManagerWrapperProvider;
  /**
   * Not memoised, so getAuthStorage() and the Session injector each receive whatever provideAuth()
   * returns on that call. Whether that is one shared store is decided by the module, not here.
   */
  private Provider<AuthStorage> provideAuthProvider;
  /**
   * Scoped. The first get() fixes the DbInterface for the component's lifetime, so SettingsView,
   * the Session injector and the PacketUploader injector all work against the same object.
   */
  private Provider<DbInterface> provideDbInterfaceProvider;
  private Provider<SdkProperties> provideSdkPropertiesProvider;
  private Provider<ManifestProvider> provideManifestProvider;
  private Provider<VersionProvider> provideVersionProvider;
  private Provider<Handler> provideHandlerProvider;
  private Provider<WifiNetworkingCondition> provideWifiNetworkConditionProvider;
  private Provider<AssetManager> provideAssetManagerProvider;
  /**
   * Scoped. The client's SdkProperties, and through them the Context, are resolved only on the
   * first get(). The Session, QaLoginHandler, IdentifyFinishedListener and exception-interface
   * bindings all reuse that one client.
   */
  private Provider<AbstractClient> provideClientProvider;
  /**
   * Unscoped over a scoped dependency: two getSession() calls each call provideSession again, but
   * both calls pass in the same AbstractClient.
   */
  private Provider<Session> provideSessionProvider;
  /**
   * Built by a generated factory class rather than an inline Factory. It receives the session
   * provider object itself, so permission lookups go through a fresh provideSession call.
   */
  private Provider<Permission> provideBootstrapPermissionProvider;
  private Provider<AppInfo> provideAppInfoProvider;
  private Provider<SmallBitmapCache> provideBitmapCacheProvider;
  private Provider<TutorialDialog> provideTutorialDialogProvider;
  private Provider<TestCycleDialog> provideTestCycleDialogProvider;
  private Provider<QuickLoginDialog> provideQuickLoginDialogProvider;
  private Provider<PasswordLoginDialog> providePasswordLoginDialogProvider;
  private Provider<ApiInterface> provideApiInterfaceProvider;
  /**
   * Holds a boxed Boolean. getHasCamera() unboxes it, so the module must return a non-null value
   * or that getter throws NullPointerException.
   */
  private Provider<Boolean> provideHasCameraProvider;
  private Provider<NetworkInterface> provideNetworkInterfaceProvider;
  private Provider<UploadNotification> provideUploadNotificationProvider;
  private Provider<Notifier> provideNotifierProvider;
  private Provider<ShakeDetector> provideShakeDetectorProvider;
  private Provider<LoginDialogWrapper> provideLoginDialogWrapperProvider;
  private Provider<DisableAppDialog> provideDisableAppDialogProvider;
  private Provider<QaLoginHandler> provideQaLoginHandlerProvider;
  private Provider<IdentifyFinishedListener> provideIdentifyFinishedListenerProvider;
  private Provider<LoggerInterface> provdeLoggerInterfaceProvider;
  private Provider<ReportInterface> provideReportInterfaceProvider;
  private Provider<ReportDialogWrapper> provideReportDialogWrapperProvider;
  /**
   * Scoped, so every fragment and helper injected with a Report shares one report instance for the
   * component's life.
   */
  private Provider<Report> provideReportProvider;
  private Provider<LoginRequest> provideLoginRequestProvider;
  private Provider<NavigationCenter> provideNavigationCenterProvider;
  private Provider<RecordingSession> provideRecordingSessionProvider;
  private Provider<MediaProjectionManagerWrapper> provideMediaProjectionManagerWrapperProvider;
  private Provider<PacketUploader> providePacketUploaderProvider;
  private Provider<Point> provideScreenSizePortraitProvider;
  private Provider<ConnectivityManager> provideConnectivityManagerProvider;
  private Provider<LocationManager> provideLocationManagerProvider;
  private Provider<TelephonyManager> provideTelephonyManagerProvider;
  private Provider<WifiManager> provideWifiManagerProvider;
  private Provider<SensorManager> provideSensorManagerProvider;
  private Provider<ExecutorService> provideSingleThreadExecutorServiceProvider;
  private Provider<PackageManager> providePackageManagerProvider;
  /**
   * Unscoped, so each getTempFile() asks the module again with the current Context. Two callers
   * are not guaranteed the same File object.
   */
  private Provider<File> provideTempFileProvider;
  private Provider<ContentResolver> provideContentResolverProvider;
  private Provider<LayoutInflater> provideLayoutInflaterProvider;
  private Provider<ArrayList<AttachmentType>> provideSupportedAttachmentTypesProvider;
  private Provider<PreferencesStore> providePreferencesStoreProvider;
  private Provider<WifiState> provideWifiStateProvider;
  private Provider<ConditionWatcher> provideConditionWatcherProvider;
  private Provider<BootstrapConfiguration> provideBootstrapConfigurationProvider;
  private Provider<ContextualFeedbackReceiver> provideContextualFeedbackReceiverProvider;
  private Provider<BitmapUtils> provideBitmapUtilsProvider;
  private Provider<LocalAsyncImageLoader> provideLocalAsyncTaskLoaderProvider;
  private Provider<ScreenshotHelper> provideScreenshotHelperProvider;
  private Provider<ApiResponseCache> provideApiResponseCacheProvider;
  private Provider<Report.Executor> provideReportExecutorProvider;
  private Provider<Resources> provideResourcesProvider;
  private Provider<CaughtExceptionInterface> provideExceptionInterfaceProvider;
  /**
   * The only provider here that constructs its object directly instead of calling a DaggerModule
   * method.
   */
  private Provider<BuildCondition> buildConditionProvider;
  /**
   * The injector fields are assigned in initialize only after every provider field. Their create()
   * calls capture provider references by value, so an injector built earlier would hold null.
   */
  private MembersInjector<AuthStorage> authStorageMembersInjector;
  private MembersInjector<BuildCondition> buildConditionMembersInjector;
  private MembersInjector<BluetoothConditionWatcher> bluetoothConditionWatcherMembersInjector;
  private MembersInjector<CellLocationCondition> cellLocationConditionMembersInjector;
  private MembersInjector<GpsLocationCondition> gpsLocationConditionMembersInjector;
  private MembersInjector<LocationConditionWatcher> locationConditionWatcherMembersInjector;
  private MembersInjector<NetworkingCondition> networkingConditionMembersInjector;
  private MembersInjector<SystemCondition> systemConditionMembersInjector;
  private MembersInjector<TelephonyCondition> telephonyConditionMembersInjector;
  /**
   * Bound to the no-op injector in initialize, like many of the dialog and view injectors below.
   * Injecting one of these types only rejects a null instance.
   */
  private MembersInjector<ApplauseDialog> applauseDialogMembersInjector;
  private MembersInjector<LoginDialog> loginDialogMembersInjector;
  private MembersInjector<QuickLoginDialog> quickLoginDialogMembersInjector;
  private MembersInjector<TestCycleDialog> testCycleDialogMembersInjector;
  private MembersInjector<ReportDialog> reportDialogMembersInjector;
  private MembersInjector<ReportDialogWrapper> reportDialogWrapperMembersInjector;
  private MembersInjector<ReportView> reportViewMembersInjector;
  private MembersInjector<SettingsView> settingsViewMembersInjector;
  private MembersInjector<TutorialDialog> tutorialDialogMembersInjector;
  private MembersInjector<AbstractClient> abstractClientMembersInjector;
  private MembersInjector<ContextualFeedbackReceiver> contextualFeedbackReceiverMembersInjector;
  private MembersInjector<IdentifyFinishedListener> identifyFinishedListenerMembersInjector;
  private MembersInjector<QaIdentifyHandler> qaIdentifyHandlerMembersInjector;
  private MembersInjector<SilentLoginFinishedListener> silentLoginFinishedListenerMembersInjector;
  private MembersInjector<NavigationCenter> navigationCenterMembersInjector;
  private MembersInjector<BaseNotification> baseNotificationMembersInjector;
  private MembersInjector<Notifier> notifierMembersInjector;
  private MembersInjector<ReportNotification> reportNotificationMembersInjector;
  private MembersInjector<VideoNotification> videoNotificationMembersInjector;
  private MembersInjector<IdentifyRequest> identifyRequestMembersInjector;
  private MembersInjector<LoginRequest> loginRequestMembersInjector;
  private MembersInjector<SplashMessage> splashMessageMembersInjector;
  private MembersInjector<GalleryImporter> galleryImporterMembersInjector;
  private MembersInjector<ReportImpl> reportImplMembersInjector;
  private MembersInjector<RecordingSession> recordingSessionMembersInjector;
  private MembersInjector<QaLoginHandler> qaLoginHandlerMembersInjector;
  private MembersInjector<Session> sessionMembersInjector;
  private MembersInjector<PacketUploader> packetUploaderMembersInjector;
  private MembersInjector<FeedbackDescriptionFragment> feedbackDescriptionFragmentMembersInjector;
  private MembersInjector<ProblemActionPerformedFragment> problemActionPerformedFragmentMembersInjector;
  private MembersInjector<ProblemActivity> problemActivityMembersInjector;
  private MembersInjector<ProblemActualResultFragment> problemActualResultFragmentMembersInjector;
  private MembersInjector<ProblemAttachmentsFragment> problemAttachmentsFragmentMembersInjector;
  private MembersInjector<ProblemExpectedResultFragment> problemExpectedResultFragmentMembersInjector;
  private MembersInjector<ProblemSeverityFragment> problemSeverityFragmentMembersInjector;
  private MembersInjector<ProblemTitleFragment> problemTitleFragmentMembersInjector;
  private MembersInjector<ReportActivity> reportActivityMembersInjector;
  private MembersInjector<ScreenshotEditorActivity> screenshotEditorActivityMembersInjector;
  private MembersInjector<StepsAdapter> stepsAdapterMembersInjector;
  private MembersInjector<StepsTextWatcher> stepsTextWatcherMembersInjector;
  private MembersInjector<UserListAdapterRow> userListAdapterRowMembersInjector;
  private MembersInjector<BitmapLoaderRunnable> bitmapLoaderRunnableMembersInjector;
  private MembersInjector<LocalAsyncImageLoader> localAsyncImageLoaderMembersInjector;
  private MembersInjector<NetworkBitmapLoaderRunnable> networkBitmapLoaderRunnableMembersInjector;
  private MembersInjector<ScaledBitmapLoaderRunnable> scaledBitmapLoaderRunnableMembersInjector;
  private MembersInjector<VideoThumbnailLoaderRunnable> videoThumbnailLoaderRunnableMembersInjector;
  private MembersInjector<AttachmentTypeProvider> attachmentTypeProviderMembersInjector;
  private MembersInjector<DeviceShakenListener> deviceShakenListenerMembersInjector;

  /**
   * Private, so a component can only come from Builder.build(). That method has already rejected a
   * missing module.
   */
  private Dagger_DaggerAppComponent(Builder builder) {
    // Assertions run only when enabled on the JVM. The only caller passes its own Builder, so
    // builder is never null here.
    assert builder != null;
    initialize(builder);
  }

  /**
   * Each call returns a fresh Builder with no module set. build() throws until daggerModule(...)
   * has been called on it.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order matters in two ways. Provider fields may refer to providers assigned later, because
   * anonymous factories read those fields only when get() runs. Injector create() calls and the
   * generated factories take provider values at once, so the providers they receive must already
   * be set.
   */
  private void initialize(final Builder builder) {
    // The anonymous class keeps the final builder and reads builder.daggerModule on each get().
    // Calling daggerModule(...) on the same builder after build() therefore changes what this
    // component's inline factories call.
    this.provideContextProvider = new Factory<Context>() {
      @Override public Context get() {
        return builder.daggerModule.provideContext();
      }
    };
    this.provideConfigurationProvider = new Factory<Configuration>() {
      @Override public Configuration get() {
        return builder.daggerModule.provideConfiguration();
      }
    };
    // Each get() resolves the Context again and passes it to provideWindowManager. A
    // WindowManagerWrapper request therefore costs two module calls: context, then window manager.
    this.provideWindowManagerProvider = new Factory<WindowManager>() {
      @Override public WindowManager get() {
        return builder.daggerModule.provideWindowManager(provideContextProvider.get());
      }
    };
    this.provideWindowManagerWrapperProvider = new Factory<WindowManagerWrapper>() {
      @Override public WindowManagerWrapper get() {
        return builder.daggerModule.provideWindowManagerWrapper(provideWindowManagerProvider.get());
      }
    };
    this.provideAuthProvider = new Factory<AuthStorage>() {
      @Override public AuthStorage get() {
        return builder.daggerModule.provideAuth();
      }
    };
    // First scoped binding. ScopedProvider.create wraps the factory so that provideDbInterface()
    // runs at most once per component, as long as it does not return null.
    this.provideDbInterfaceProvider = ScopedProvider.create(new Factory<DbInterface>() {
      @Override public DbInterface get() {
        return builder.daggerModule.provideDbInterface();
      }
    });
    this.provideSdkPropertiesProvider = new Factory<SdkProperties>() {
      @Override public SdkProperties get() {
        return builder.daggerModule.provideSdkProperties(provideContextProvider.get());
      }
    };
    this.provideManifestProvider = new Factory<ManifestProvider>() {
      @Override public ManifestProvider get() {
        return builder.daggerModule.provideManifest();
      }
    };
    this.provideVersionProvider = new Factory<VersionProvider>() {
      @Override public VersionProvider get() {
        return builder.daggerModule.provideVersion();
      }
    };
    this.provideHandlerProvider = new Factory<Handler>() {
      @Override public Handler get() {
        return builder.daggerModule.provideHandler();
      }
    };
    // Refers to the WiFi and connectivity providers, which are only assigned further down. This
    // works because those fields are read when get() runs, after initialize has finished. A get()
    // issued during initialize before they are assigned would hit null.
    this.provideWifiNetworkConditionProvider = new Factory<WifiNetworkingCondition>() {
      @Override public WifiNetworkingCondition get() {
        return builder.daggerModule.provideWifiNetworkCondition(provideWifiManagerProvider.get(), provideConnectivityManagerProvider.get());
      }
    };
    this.provideAssetManagerProvider = new Factory<AssetManager>() {
      @Override public AssetManager get() {
        return builder.daggerModule.provideAssetManager();
      }
    };
    // Scoped. getProperties() still returns fresh SdkProperties on each call, but the client keeps
    // the one it was built with on its first get().
    this.provideClientProvider = ScopedProvider.create(new Factory<AbstractClient>() {
      @Override public AbstractClient get() {
        return builder.daggerModule.provideClient(provideSdkPropertiesProvider.get());
      }
    });
    // Each get() calls provideSession with the memoised client. For example, getSession() called
    // twice gives two module calls and one shared AbstractClient.
    this.provideSessionProvider = new Factory<Session>() {
      @Override public Session get() {
        return builder.daggerModule.provideSession(provideClientProvider.get());
      }
    };
    // The generated factory takes the current value of provideSessionProvider. This line must stay
    // after that field is assigned, or it would capture null.
    this.provideBootstrapPermissionProvider = DaggerModule$$ProvideBootstrapPermissionFactory.create(builder.daggerModule, provideSessionProvider);
    this.provideAppInfoProvider = new Factory<AppInfo>() {
      @Override public AppInfo get() {
        return builder.daggerModule.provideAppInfo(provideContextProvider.get(), provideConfigurationProvider.get());
      }
    };
    // Scoped, so every consumer shares one SmallBitmapCache. It is built with the Context returned
    // on the first get().
    this.provideBitmapCacheProvider = ScopedProvider.create(new Factory<SmallBitmapCache>() {
      @Override public SmallBitmapCache get() {
        return builder.daggerModule.provideBitmapCache(provideContextProvider.get());
      }
    });
    // Dialog providers are unscoped. Each getTutorialDialog() call asks the module for a dialog
    // again, passing the Context.
    this.provideTutorialDialogProvider = new Factory<TutorialDialog>() {
      @Override public TutorialDialog get() {
        return builder.daggerModule.provideTutorialDialog(provideContextProvider.get());
      }
    };
    this.provideTestCycleDialogProvider = new Factory<TestCycleDialog>() {
      @Override public TestCycleDialog get() {
        return builder.daggerModule.provideTestCycleDialog(provideContextProvider.get());
      }
    };
    this.provideQuickLoginDialogProvider = new Factory<QuickLoginDialog>() {
      @Override public QuickLoginDialog get() {
        return builder.daggerModule.provideQuickLoginDialog(provideContextProvider.get());
      }
    };
    this.providePasswordLoginDialogProvider = new Factory<PasswordLoginDialog>() {
      @Override public PasswordLoginDialog get() {
        return builder.daggerModule.providePasswordLoginDialog(provideContextProvider.get());
      }
    };
    // Forward reference to provideNetworkInterfaceProvider, assigned just below. It resolves
    // lazily, like the WiFi condition factory above.
    this.provideApiInterfaceProvider = new Factory<ApiInterface>() {
      @Override public ApiInterface get() {
        return builder.daggerModule.provideApiInterface(provideContextProvider.get(), provideNetworkInterfaceProvider.get());
      }
    };
    this.provideHasCameraProvider = new Factory<Boolean>() {
      @Override public Boolean get() {
        return builder.daggerModule.provideHasCamera(provideContextProvider.get());
      }
    };
    this.provideNetworkInterfaceProvider = new Factory<NetworkInterface>() {
      @Override public NetworkInterface get() {
        return builder.daggerModule.provideNetworkInterface();
      }
    };
    this.provideUploadNotificationProvider = new Factory<UploadNotification>() {
      @Override public UploadNotification get() {
        return builder.daggerModule.provideUploadNotification();
      }
    };
    // Scoped. The component never runs notifierMembersInjector on this instance; only an explicit
    // inject(Notifier) call does.
    this.provideNotifierProvider = ScopedProvider.create(new Factory<Notifier>() {
      @Override public Notifier get() {
        return builder.daggerModule.provideNotifier();
      }
    });
    // Scoped. The SensorManager is resolved only on the first get(), and later calls return the
    // same detector without consulting the module.
    this.provideShakeDetectorProvider = ScopedProvider.create(new Factory<ShakeDetector>() {
      @Override public ShakeDetector get() {
        return builder.daggerModule.provideShakeDetector(provideSensorManagerProvider.get());
      }
    });
    this.provideLoginDialogWrapperProvider = new Factory<LoginDialogWrapper>() {
      @Override public LoginDialogWrapper get() {
        return builder.daggerModule.provideLoginDialogWrapper();
      }
    };
    this.provideDisableAppDialogProvider = new Factory<DisableAppDialog>() {
      @Override public DisableAppDialog get() {
        return builder.daggerModule.provideDisableAppDialog();
      }
    };
    this.provideQaLoginHandlerProvider = new Factory<QaLoginHandler>() {
      @Override public QaLoginHandler get() {
        return builder.daggerModule.provideQaLoginHandler(provideClientProvider.get());
      }
    };
    this.provideIdentifyFinishedListenerProvider = new Factory<IdentifyFinishedListener>() {
      @Override public IdentifyFinishedListener get() {
        return builder.daggerModule.provideIdentifyFinishedListener();
      }
    };
    this.provdeLoggerInterfaceProvider = new Factory<LoggerInterface>() {
      @Override public LoggerInterface get() {
        return builder.daggerModule.provdeLoggerInterface();
      }
    };
    this.provideReportInterfaceProvider = new Factory<ReportInterface>() {
      @Override public ReportInterface get() {
        return builder.daggerModule.provideReportInterface();
      }
    };
    this.provideReportDialogWrapperProvider = new Factory<ReportDialogWrapper>() {
      @Override public ReportDialogWrapper get() {
        return builder.daggerModule.provideReportDialogWrapper();
      }
    };
    // Wraps a generated factory that receives builder.daggerModule as it is at this moment. Unlike
    // the inline factories, it does not see a later change of the builder's module.
    this.provideReportProvider = ScopedProvider.create(DaggerModule$$ProvideReportFactory.create(builder.daggerModule));
    this.provideLoginRequestProvider = new Factory<LoginRequest>() {
      @Override public LoginRequest get() {
        return builder.daggerModule.provideLoginRequest();
      }
    };
    this.provideNavigationCenterProvider = ScopedProvider.create(new Factory<NavigationCenter>() {
      @Override public NavigationCenter get() {
        return builder.daggerModule.provideNavigationCenter();
      }
    });
    // Scoped, so the Context and Handler passed in are those from the first get().
    // getRecordingSession() hands back that same session afterwards.
    this.provideRecordingSessionProvider = ScopedProvider.create(new Factory<RecordingSession>() {
      @Override public RecordingSession get() {
        return builder.daggerModule.provideRecordingSession(provideContextProvider.get(), provideHandlerProvider.get());
      }
    });
    this.provideMediaProjectionManagerWrapperProvider = ScopedProvider.create(new Factory<MediaProjectionManagerWrapper>() {
      @Override public MediaProjectionManagerWrapper get() {
        return builder.daggerModule.provideMediaProjectionManagerWrapper(provideContextProvider.get());
      }
    });
    this.providePacketUploaderProvider = ScopedProvider.create(new Factory<PacketUploader>() {
      @Override public PacketUploader get() {
        return builder.daggerModule.providePacketUploader();
      }
    });
    this.provideScreenSizePortraitProvider = new Factory<Point>() {
      @Override public Point get() {
        return builder.daggerModule.provideScreenSizePortrait(provideWindowManagerProvider.get());
      }
    };
    this.provideConnectivityManagerProvider = new Factory<ConnectivityManager>() {
      @Override public ConnectivityManager get() {
        return builder.daggerModule.provideConnectivityManager(provideContextProvider.get());
      }
    };
    this.provideLocationManagerProvider = new Factory<LocationManager>() {
      @Override public LocationManager get() {
        return builder.daggerModule.provideLocationManager(provideContextProvider.get());
      }
    };
    this.provideTelephonyManagerProvider = new Factory<TelephonyManager>() {
      @Override public TelephonyManager get() {
        return builder.daggerModule.provideTelephonyManager(provideContextProvider.get());
      }
    };
    this.provideWifiManagerProvider = new Factory<WifiManager>() {
      @Override public WifiManager get() {
        return builder.daggerModule.provideWifiManager(provideContextProvider.get());
      }
    };
    this.provideSensorManagerProvider = new Factory<SensorManager>() {
      @Override public SensorManager get() {
        return builder.daggerModule.provideSensorManager(provideContextProvider.get());
      }
    };
    // Unscoped. Each get() asks the module for an ExecutorService again: PreferencesStore keeps
    // the one from its first build, and the PacketUploader injector resolves its own through its
    // provider.
    this.provideSingleThreadExecutorServiceProvider = new Factory<ExecutorService>() {
      @Override public ExecutorService get() {
        return builder.daggerModule.provideSingleThreadExecutorService();
      }
    };
    this.providePackageManagerProvider = new Factory<PackageManager>() {
      @Override public PackageManager get() {
        return builder.daggerModule.providePackageManager(provideContextProvider.get());
      }
    };
    this.provideTempFileProvider = new Factory<File>() {
      @Override public File get() {
        return builder.daggerModule.provideTempFile(provideContextProvider.get());
      }
    };
    this.provideContentResolverProvider = new Factory<ContentResolver>() {
      @Override public ContentResolver get() {
        return builder.daggerModule.provideContentResolver(provideContextProvider.get());
      }
    };
    this.provideLayoutInflaterProvider = new Factory<LayoutInflater>() {
      @Override public LayoutInflater get() {
        return builder.daggerModule.provideLayoutInflater(provideContextProvider.get());
      }
    };
    this.provideSupportedAttachmentTypesProvider = new Factory<ArrayList<AttachmentType>>() {
      @Override public ArrayList<AttachmentType> get() {
        return builder.daggerModule.provideSupportedAttachmentTypes();
      }
    };
    // Scoped, and built from three other bindings. The context, AppInfo (itself built from context
    // and configuration) and executor are all resolved once, on the first get().
    this.providePreferencesStoreProvider = ScopedProvider.create(new Factory<PreferencesStore>() {
      @Override public PreferencesStore get() {
        return builder.daggerModule.providePreferencesStore(provideContextProvider.get(), provideAppInfoProvider.get(), provideSingleThreadExecutorServiceProvider.get());
      }
    });
    this.provideWifiStateProvider = new Factory<WifiState>() {
      @Override public WifiState get() {
        return builder.daggerModule.provideWifiState(provideConnectivityManagerProvider.get(), provideManifestProvider.get());
      }
    };
    this.provideConditionWatcherProvider = new Factory<ConditionWatcher>() {
      @Override public ConditionWatcher get() {
        return builder.daggerModule.provideConditionWatcher(provideContextProvider.get());
      }
    };
    // Like the permission binding, this depends on provideSessionProvider already being assigned,
    // since its value is captured here.
    this.provideBootstrapConfigurationProvider = DaggerModule$$ProvideBootstrapConfigurationFactory.create(builder.daggerModule, provideSessionProvider);
    this.provideContextualFeedbackReceiverProvider = ScopedProvider.create(new Factory<ContextualFeedbackReceiver>() {
      @Override public ContextualFeedbackReceiver get() {
        return builder.daggerModule.provideContextualFeedbackReceiver();
      }
    });
    // Captures provideContextProvider, which was assigned at the start of initialize. Whether
    // BitmapUtils is memoised is decided inside the generated factory, not here.
    this.provideBitmapUtilsProvider = DaggerModule$$ProvideBitmapUtilsFactory.create(builder.daggerModule, provideContextProvider);
    this.provideLocalAsyncTaskLoaderProvider = ScopedProvider.create(new Factory<LocalAsyncImageLoader>() {
      @Override public LocalAsyncImageLoader get() {
        return builder.daggerModule.provideLocalAsyncTaskLoader();
      }
    });
    this.provideScreenshotHelperProvider = new Factory<ScreenshotHelper>() {
      @Override public ScreenshotHelper get() {
        return builder.daggerModule.provideScreenshotHelper();
      }
    };
    this.provideApiResponseCacheProvider = ScopedProvider.create(new Factory<ApiResponseCache>() {
      @Override public ApiResponseCache get() {
        return builder.daggerModule.provideApiResponseCache();
      }
    });
    // A generated factory wrapped in ScopedProvider, so the report executor is created at most
    // once per component.
    this.provideReportExecutorProvider = ScopedProvider.create(DaggerModule$$ProvideReportExecutorFactory.create(builder.daggerModule));
    // Resources are scoped even though the Context they come from is not. Later getResources()
    // calls keep returning the first result.
    this.provideResourcesProvider = ScopedProvider.create(new Factory<Resources>() {
      @Override public Resources get() {
        return builder.daggerModule.provideResources(provideContextProvider.get());
      }
    });
    // Unscoped, but built on the scoped client. Each getCaughtExceptionInterface() call passes the
    // same AbstractClient to the module.
    this.provideExceptionInterfaceProvider = new Factory<CaughtExceptionInterface>() {
      @Override public CaughtExceptionInterface get() {
        return builder.daggerModule.provideExceptionInterface(provideClientProvider.get());
      }
    };
    // Builds a new BuildCondition on every get(), then runs its members injector as constructor
    // injection would.
    this.buildConditionProvider = new Factory<BuildCondition>() {
      @Override public BuildCondition get() {
        BuildCondition instance = new BuildCondition();
        // buildConditionMembersInjector is assigned further down in initialize and read here only
        // when get() runs. Because it is the no-op injector, this step only checks for null.
        buildConditionMembersInjector.injectMembers(instance);
        return instance;
      }
    };
    // Assigned first among the injectors because ProblemActivity's injector takes it by value as
    // the injector for its superclass. Were this moved below that line, ProblemActivity injection
    // would receive null.
    this.reportActivityMembersInjector = ReportActivity$$MembersInjector.create(MembersInjectors.<Activity>noOp(), provideNavigationCenterProvider);
    // AuthStorage gets only the Context provider. The Context is resolved when inject(AuthStorage)
    // runs, not now.
    this.authStorageMembersInjector = AuthStorage$$MembersInjector.create(provideContextProvider);
    this.buildConditionMembersInjector = MembersInjectors.noOp();
    this.bluetoothConditionWatcherMembersInjector = MembersInjectors.noOp();
    this.cellLocationConditionMembersInjector = CellLocationCondition$$MembersInjector.create(provideTelephonyManagerProvider);
    this.gpsLocationConditionMembersInjector = GpsLocationCondition$$MembersInjector.create(provideLocationManagerProvider);
    this.locationConditionWatcherMembersInjector = MembersInjectors.noOp();
    // NetworkingCondition gets the connectivity manager and the WiFi condition, each resolved
    // afresh at every injection.
    this.networkingConditionMembersInjector = NetworkingCondition$$MembersInjector.create(provideConnectivityManagerProvider, provideWifiNetworkConditionProvider);
    this.systemConditionMembersInjector = MembersInjectors.noOp();
    this.telephonyConditionMembersInjector = TelephonyCondition$$MembersInjector.create(provideTelephonyManagerProvider);
    this.applauseDialogMembersInjector = MembersInjectors.noOp();
    this.loginDialogMembersInjector = MembersInjectors.noOp();
    this.quickLoginDialogMembersInjector = MembersInjectors.noOp();
    this.testCycleDialogMembersInjector = MembersInjectors.noOp();
    this.reportDialogMembersInjector = MembersInjectors.noOp();
    this.reportDialogWrapperMembersInjector = MembersInjectors.noOp();
    this.reportViewMembersInjector = MembersInjectors.noOp();
    this.settingsViewMembersInjector = MembersInjectors.noOp();
    this.tutorialDialogMembersInjector = MembersInjectors.noOp();
    this.abstractClientMembersInjector = MembersInjectors.noOp();
    // The first argument injects the BroadcastReceiver supertype, which has no members, so the
    // no-op injector fills that slot.
    this.contextualFeedbackReceiverMembersInjector = ContextualFeedbackReceiver$$MembersInjector.create(MembersInjectors.<BroadcastReceiver>noOp(), provideContextProvider);
    this.identifyFinishedListenerMembersInjector = IdentifyFinishedListener$$MembersInjector.create(provideConfigurationProvider, provideClientProvider);
    // QaIdentifyHandler receives three unscoped providers, so each injection builds new
    // ApiInterface, Handler and IdentifyFinishedListener values through the module.
    this.qaIdentifyHandlerMembersInjector = QaIdentifyHandler$$MembersInjector.create(provideApiInterfaceProvider, provideHandlerProvider, provideIdentifyFinishedListenerProvider);
    this.silentLoginFinishedListenerMembersInjector = MembersInjectors.noOp();
    this.navigationCenterMembersInjector = NavigationCenter$$MembersInjector.create(provideContextProvider);
    this.baseNotificationMembersInjector = MembersInjectors.noOp();
    this.notifierMembersInjector = Notifier$$MembersInjector.create(provideContextProvider);
    this.reportNotificationMembersInjector = MembersInjectors.noOp();
    this.videoNotificationMembersInjector = MembersInjectors.noOp();
    this.identifyRequestMembersInjector = IdentifyRequest$$MembersInjector.create(provideAppInfoProvider, provideConfigurationProvider);
    this.loginRequestMembersInjector = LoginRequest$$MembersInjector.create(provideAppInfoProvider);
    this.splashMessageMembersInjector = MembersInjectors.noOp();
    this.galleryImporterMembersInjector = GalleryImporter$$MembersInjector.create(provideHandlerProvider, provideReportProvider, provideBitmapUtilsProvider, provideContextProvider);
    this.reportImplMembersInjector = ReportImpl$$MembersInjector.create(provideContextProvider);
    this.recordingSessionMembersInjector = MembersInjectors.noOp();
    // The LoginHandler superclass slot is the no-op injector. Only the Context and Handler are set
    // on a QaLoginHandler.
    this.qaLoginHandlerMembersInjector = QaLoginHandler$$MembersInjector.create(MembersInjectors.<LoginHandler>noOp(), provideContextProvider, provideHandlerProvider);
    // Session fields mix scoped and unscoped sources. The response cache, uploader and database
    // are shared; AuthStorage comes from a fresh provideAuth call.
    this.sessionMembersInjector = Session$$MembersInjector.create(provideApiResponseCacheProvider, providePacketUploaderProvider, provideDbInterfaceProvider, provideAuthProvider);
    // PacketUploader gets the unscoped executor provider alongside the scoped database and
    // preferences store.
    this.packetUploaderMembersInjector = PacketUploader$$MembersInjector.create(provideSingleThreadExecutorServiceProvider, provideDbInterfaceProvider, provideApiInterfaceProvider, providePreferencesStoreProvider);
    // The problem fragments all receive the scoped Report provider, so every step of the report
    // form edits the same Report instance.
    this.feedbackDescriptionFragmentMembersInjector = FeedbackDescriptionFragment$$MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideReportProvider);
    this.problemActionPerformedFragmentMembersInjector = ProblemActionPerformedFragment$$MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideReportProvider);
    // ProblemActivity's injector runs the ReportActivity injector for inherited members, giving it
    // the NavigationCenter. It then adds the recording session and PackageManager.
    this.problemActivityMembersInjector = ProblemActivity$$MembersInjector.create(reportActivityMembersInjector, provideRecordingSessionProvider, providePackageManagerProvider);
    this.problemActualResultFragmentMembersInjector = ProblemActualResultFragment$$MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideReportProvider);
    this.problemAttachmentsFragmentMembersInjector = ProblemAttachmentsFragment$$MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideReportProvider);
    this.problemExpectedResultFragmentMembersInjector = ProblemExpectedResultFragment$$MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideReportProvider);
    this.problemSeverityFragmentMembersInjector = ProblemSeverityFragment$$MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideReportProvider);
    this.problemTitleFragmentMembersInjector = ProblemTitleFragment$$MembersInjector.create(MembersInjectors.<Fragment>noOp(), provideReportProvider);
    // ScreenshotEditorActivity shares the scoped NavigationCenter, Report and image loader with
    // the rest of the report screens.
    this.screenshotEditorActivityMembersInjector = ScreenshotEditorActivity$$MembersInjector.create(MembersInjectors.<Activity>noOp(), provideNavigationCenterProvider, provideReportProvider, provideBitmapUtilsProvider, provideLocalAsyncTaskLoaderProvider);
    this.stepsAdapterMembersInjector = StepsAdapter$$MembersInjector.create(provideLayoutInflaterProvider, provideReportProvider);
    this.stepsTextWatcherMembersInjector = StepsTextWatcher$$MembersInjector.create(provideReportProvider);
    // The LinearLayout superclass slot is the no-op injector. Rows share the one scoped
    // LocalAsyncImageLoader.
    this.userListAdapterRowMembersInjector = UserListAdapterRow$$MembersInjector.create(MembersInjectors.<LinearLayout>noOp(), provideLocalAsyncTaskLoaderProvider);
    this.bitmapLoaderRunnableMembersInjector = MembersInjectors.noOp();
    this.localAsyncImageLoaderMembersInjector = MembersInjectors.noOp();
    this.networkBitmapLoaderRunnableMembersInjector = MembersInjectors.noOp();
    this.scaledBitmapLoaderRunnableMembersInjector = MembersInjectors.noOp();
    this.videoThumbnailLoaderRunnableMembersInjector = MembersInjectors.noOp();
    this.attachmentTypeProviderMembersInjector = MembersInjectors.noOp();
    // DeviceShakenListener gets the unscoped ReportDialogWrapper provider. Each injection asks the
    // module for a wrapper again.
    this.deviceShakenListenerMembersInjector = DeviceShakenListener$$MembersInjector.create(provideReportDialogWrapperProvider);
  }

  /**
   * Each call resolves a Context through the module. The getters below do no work of their own;
   * scope is decided by the provider field they read.
   */
  @Override
  public Context getContext() {
    return provideContextProvider.get();
  }

  @Override
  public Handler getHandler() {
    return provideHandlerProvider.get();
  }

  @Override
  public ContentResolver getContentResolver() {
    return provideContentResolverProvider.get();
  }

  /**
   * Memoised, so this returns the Resources from the first call even though getContext() is not
   * memoised.
   */
  @Override
  public Resources getResources() {
    return provideResourcesProvider.get();
  }

  @Override
  public WindowManager getManager() {
    return provideWindowManagerProvider.get();
  }

  @Override
  public LayoutInflater getLayoutInflater() {
    return provideLayoutInflaterProvider.get();
  }

  @Override
  public ConnectivityManager getConnectivityManager() {
    return provideConnectivityManagerProvider.get();
  }

  @Override
  public PackageManager getPackageManager() {
    return providePackageManagerProvider.get();
  }

  /**
   * Scoped: repeated calls return one receiver instance for the component.
   */
  @Override
  public ContextualFeedbackReceiver getContextualFeedbackReceiver() {
    return provideContextualFeedbackReceiverProvider.get();
  }

  @Override
  public WindowManagerWrapper getWindowManagerWrapper() {
    return provideWindowManagerWrapperProvider.get();
  }

  @Override
  public ScreenshotHelper getScreenshotHelper() {
    return provideScreenshotHelperProvider.get();
  }

  /**
   * Scoped: one RecordingSession is shared by this getter and the ProblemActivity injector.
   */
  @Override
  public RecordingSession getRecordingSession() {
    return provideRecordingSessionProvider.get();
  }

  @Override
  public LoggerInterface getLoggerInterface() {
    return provdeLoggerInterfaceProvider.get();
  }

  @Override
  public CaughtExceptionInterface getCaughtExceptionInterface() {
    return provideExceptionInterfaceProvider.get();
  }

  @Override
  public SdkProperties getProperties() {
    return provideSdkPropertiesProvider.get();
  }

  @Override
  public QaLoginHandler getQaLoginHandler() {
    return provideQaLoginHandlerProvider.get();
  }

  /**
   * Returns a Session from a fresh provideSession call around the shared client.
   */
  @Override
  public Session getSession() {
    return provideSessionProvider.get();
  }

  @Override
  public WifiNetworkingCondition getWifiNetworkCondition() {
    return provideWifiNetworkConditionProvider.get();
  }

  @Override
  public ConditionWatcher getConditionWatcher() {
    return provideConditionWatcherProvider.get();
  }

  /**
   * Returns a new BuildCondition on each call, already passed through its members injector.
   */
  @Override
  public BuildCondition getBuildCondition() {
    return buildConditionProvider.get();
  }

  @Override
  public ManifestProvider getManifestProvider() {
    return provideManifestProvider.get();
  }

  @Override
  public ReportInterface getReportInterface() {
    return provideReportInterfaceProvider.get();
  }

  @Override
  public Configuration getConfiguration() {
    return provideConfigurationProvider.get();
  }

  @Override
  public BootstrapConfiguration getBootstrapConfiguration() {
    return provideBootstrapConfigurationProvider.get();
  }

  @Override
  public AppInfo getAppInfo() {
    return provideAppInfoProvider.get();
  }

  @Override
  public PreferencesStore getPreferencesStore() {
    return providePreferencesStoreProvider.get();
  }

  /**
   * Always the same DbInterface once the first call has produced a non-null one.
   */
  @Override
  public DbInterface getDbInterface() {
    return provideDbInterfaceProvider.get();
  }

  /**
   * Goes through the generated permission factory, which holds the session provider.
   */
  @Override
  public Permission getBootstrapPermission() {
    return provideBootstrapPermissionProvider.get();
  }

  @Override
  public Point getScreenSizePortrait() {
    return provideScreenSizePortraitProvider.get();
  }

  @Override
  public Report.Executor getReportExecutor() {
    return provideReportExecutorProvider.get();
  }

  @Override
  public File getTempFile() {
    return provideTempFileProvider.get();
  }

  /**
   * Unboxes the provider's Boolean. A null from the module would throw NullPointerException here.
   */
  @Override
  public boolean getHasCamera() {
    return provideHasCameraProvider.get();
  }

  @Override
  public ArrayList<AttachmentType> getSupportedAttachmentTypes() {
    return provideSupportedAttachmentTypesProvider.get();
  }

  @Override
  public VersionProvider getVersionProvider() {
    return provideVersionProvider.get();
  }

  @Override
  public ApiInterface getApiInterface() {
    return provideApiInterfaceProvider.get();
  }

  @Override
  public ApiResponseCache getApiResponseCache() {
    return provideApiResponseCacheProvider.get();
  }

  @Override
  public NetworkInterface getNetworkInterface() {
    return provideNetworkInterfaceProvider.get();
  }

  /**
   * Returns the memoised client shared with the Session and QaLoginHandler bindings.
   */
  @Override
  public AbstractClient getAbstractClient() {
    return provideClientProvider.get();
  }

  @Override
  public AuthStorage getAuthStorage() {
    return provideAuthProvider.get();
  }

  @Override
  public IdentifyFinishedListener getIdentifyFinishedListener() {
    return provideIdentifyFinishedListenerProvider.get();
  }

  @Override
  public LoginRequest getLoginRequest() {
    return provideLoginRequestProvider.get();
  }

  @Override
  public NavigationCenter getNavigationCenter() {
    return provideNavigationCenterProvider.get();
  }

  @Override
  public Notifier getNotifier() {
    return provideNotifierProvider.get();
  }

  @Override
  public ShakeDetector getShakeDetector() {
    return provideShakeDetectorProvider.get();
  }

  /**
   * Returns the same Report the fragments and steps adapter are injected with.
   */
  @Override
  public Report getReport() {
    return provideReportProvider.get();
  }

  @Override
  public WifiState getWifiState() {
    return provideWifiStateProvider.get();
  }

  @Override
  public SmallBitmapCache getSmallBitmapCache() {
    return provideBitmapCacheProvider.get();
  }

  @Override
  public LocalAsyncImageLoader getLocalAsyncImageLoader() {
    return provideLocalAsyncTaskLoaderProvider.get();
  }

  @Override
  public BitmapUtils getBitmapUtils() {
    return provideBitmapUtilsProvider.get();
  }

  @Override
  public MediaProjectionManagerWrapper getMediaProjectionManagerWrapper() {
    return provideMediaProjectionManagerWrapperProvider.get();
  }

  @Override
  public DisableAppDialog getDisableAppDialog() {
    return provideDisableAppDialogProvider.get();
  }

  @Override
  public LoginDialogWrapper getLoginDialogWrapper() {
    return provideLoginDialogWrapperProvider.get();
  }

  @Override
  public PasswordLoginDialog getPasswordLoginDialog() {
    return providePasswordLoginDialogProvider.get();
  }

  @Override
  public QuickLoginDialog getQuickLoginDialog() {
    return provideQuickLoginDialogProvider.get();
  }

  @Override
  public TestCycleDialog getTestCycleDialog() {
    return provideTestCycleDialogProvider.get();
  }

  /**
   * Each call yields a dialog from a new module call. Repeated calls are not guaranteed to return
   * the same dialog.
   */
  @Override
  public TutorialDialog getTutorialDialog() {
    return provideTutorialDialogProvider.get();
  }

  /**
   * Each inject overload hands the instance to its matching injector. Overloads are chosen by
   * static type, so passing a subclass reference picks the overload for the declared type.
   */
  @Override
  public void inject(AuthStorage authStorage) {
    authStorageMembersInjector.injectMembers(authStorage);
  }

  @Override
  public void inject(BuildCondition buildCondition) {
    buildConditionMembersInjector.injectMembers(buildCondition);
  }

  @Override
  public void inject(BluetoothConditionWatcher bluetoothConditionWatcher) {
    bluetoothConditionWatcherMembersInjector.injectMembers(bluetoothConditionWatcher);
  }

  @Override
  public void inject(CellLocationCondition cellLocationCondition) {
    cellLocationConditionMembersInjector.injectMembers(cellLocationCondition);
  }

  @Override
  public void inject(GpsLocationCondition gpsLocationCondition) {
    gpsLocationConditionMembersInjector.injectMembers(gpsLocationCondition);
  }

  @Override
  public void inject(LocationConditionWatcher locationConditionWatcher) {
    locationConditionWatcherMembersInjector.injectMembers(locationConditionWatcher);
  }

  @Override
  public void inject(NetworkingCondition networkingCondition) {
    networkingConditionMembersInjector.injectMembers(networkingCondition);
  }

  @Override
  public void inject(SystemCondition systemCondition) {
    systemConditionMembersInjector.injectMembers(systemCondition);
  }

  @Override
  public void inject(TelephonyCondition telephonyCondition) {
    telephonyConditionMembersInjector.injectMembers(telephonyCondition);
  }

  @Override
  public void inject(ApplauseDialog applauseDialog) {
    applauseDialogMembersInjector.injectMembers(applauseDialog);
  }

  @Override
  public void inject(LoginDialog loginDialog) {
    loginDialogMembersInjector.injectMembers(loginDialog);
  }

  @Override
  public void inject(QuickLoginDialog quickLoginDialog) {
    quickLoginDialogMembersInjector.injectMembers(quickLoginDialog);
  }

  @Override
  public void inject(TestCycleDialog testCycleDialog) {
    testCycleDialogMembersInjector.injectMembers(testCycleDialog);
  }

  /**
   * Backed by the no-op injector. Apart from rejecting null, this call changes nothing on the
   * dialog.
   */
  @Override
  public void inject(ReportDialog reportDialog) {
    reportDialogMembersInjector.injectMembers(reportDialog);
  }

  @Override
  public void inject(ReportDialogWrapper reportDialogWrapper) {
    reportDialogWrapperMembersInjector.injectMembers(reportDialogWrapper);
  }

  @Override
  public void inject(ReportView reportView) {
    reportViewMembersInjector.injectMembers(reportView);
  }

  /**
   * SettingsView calls this from its constructor. The no-op injector only rejects null.
   */
  @Override
  public void inject(SettingsView settingsView) {
    settingsViewMembersInjector.injectMembers(settingsView);
  }

  @Override
  public void inject(TutorialDialog tutorialDialog) {
    tutorialDialogMembersInjector.injectMembers(tutorialDialog);
  }

  @Override
  public void inject(AbstractClient abstractClient) {
    abstractClientMembersInjector.injectMembers(abstractClient);
  }

  @Override
  public void inject(ContextualFeedbackReceiver contextualFeedbackReceiver) {
    contextualFeedbackReceiverMembersInjector.injectMembers(contextualFeedbackReceiver);
  }

  @Override
  public void inject(IdentifyFinishedListener identifyFinishedListener) {
    identifyFinishedListenerMembersInjector.injectMembers(identifyFinishedListener);
  }

  @Override
  public void inject(QaIdentifyHandler qaIdentifyHandler) {
    qaIdentifyHandlerMembersInjector.injectMembers(qaIdentifyHandler);
  }

  @Override
  public void inject(SilentLoginFinishedListener silentLoginFinishedListener) {
    silentLoginFinishedListenerMembersInjector.injectMembers(silentLoginFinishedListener);
  }

  @Override
  public void inject(NavigationCenter navigationCenter) {
    navigationCenterMembersInjector.injectMembers(navigationCenter);
  }

  @Override
  public void inject(BaseNotification baseNotification) {
    baseNotificationMembersInjector.injectMembers(baseNotification);
  }

  @Override
  public void inject(Notifier notifier) {
    notifierMembersInjector.injectMembers(notifier);
  }

  @Override
  public void inject(ReportNotification reportNotification) {
    reportNotificationMembersInjector.injectMembers(reportNotification);
  }

  @Override
  public void inject(VideoNotification videoNotification) {
    videoNotificationMembersInjector.injectMembers(videoNotification);
  }

  @Override
  public void inject(IdentifyRequest identifyRequest) {
    identifyRequestMembersInjector.injectMembers(identifyRequest);
  }

  @Override
  public void inject(LoginRequest loginRequest) {
    loginRequestMembersInjector.injectMembers(loginRequest);
  }

  @Override
  public void inject(SplashMessage splashMessage) {
    splashMessageMembersInjector.injectMembers(splashMessage);
  }

  /**
   * Sets the Handler, the scoped Report, BitmapUtils and the Context on the importer.
   */
  @Override
  public void inject(GalleryImporter galleryImporter) {
    galleryImporterMembersInjector.injectMembers(galleryImporter);
  }

  @Override
  public void inject(ReportImpl reportImpl) {
    reportImplMembersInjector.injectMembers(reportImpl);
  }

  @Override
  public void inject(RecordingSession recordingSession) {
    recordingSessionMembersInjector.injectMembers(recordingSession);
  }

  @Override
  public void inject(QaLoginHandler qaLoginHandler) {
    qaLoginHandlerMembersInjector.injectMembers(qaLoginHandler);
  }

  /**
   * Fills the Session's cache, uploader, database and auth fields. A Session obtained from
   * getSession() is not passed through here automatically.
   */
  @Override
  public void inject(Session session) {
    sessionMembersInjector.injectMembers(session);
  }

  @Override
  public void inject(PacketUploader packetUploader) {
    packetUploaderMembersInjector.injectMembers(packetUploader);
  }

  @Override
  public void inject(FeedbackDescriptionFragment feedbackDescriptionFragment) {
    feedbackDescriptionFragmentMembersInjector.injectMembers(feedbackDescriptionFragment);
  }

  @Override
  public void inject(ProblemActionPerformedFragment problemActionPerformedFragment) {
    problemActionPerformedFragmentMembersInjector.injectMembers(problemActionPerformedFragment);
  }

  /**
   * Runs the ReportActivity part first, then ProblemActivity's own members, through the chained
   * injector.
   */
  @Override
  public void inject(ProblemActivity problemActivity) {
    problemActivityMembersInjector.injectMembers(problemActivity);
  }

  @Override
  public void inject(ProblemActualResultFragment problemActualResultFragment) {
    problemActualResultFragmentMembersInjector.injectMembers(problemActualResultFragment);
  }

  @Override
  public void inject(ProblemAttachmentsFragment problemAttachmentsFragment) {
    problemAttachmentsFragmentMembersInjector.injectMembers(problemAttachmentsFragment);
  }

  @Override
  public void inject(ProblemExpectedResultFragment problemExpectedResultFragment) {
    problemExpectedResultFragmentMembersInjector.injectMembers(problemExpectedResultFragment);
  }

  @Override
  public void inject(ProblemSeverityFragment problemSeverityFragment) {
    problemSeverityFragmentMembersInjector.injectMembers(problemSeverityFragment);
  }

  @Override
  public void inject(ProblemTitleFragment problemTitleFragment) {
    problemTitleFragmentMembersInjector.injectMembers(problemTitleFragment);
  }

  /**
   * Sets only the scoped NavigationCenter; the Activity supertype has nothing to inject.
   */
  @Override
  public void inject(ReportActivity reportActivity) {
    reportActivityMembersInjector.injectMembers(reportActivity);
  }

  @Override
  public void inject(ScreenshotEditorActivity screenshotEditorActivity) {
    screenshotEditorActivityMembersInjector.injectMembers(screenshotEditorActivity);
  }

  @Override
  public void inject(StepsAdapter stepsAdapter) {
    stepsAdapterMembersInjector.injectMembers(stepsAdapter);
  }

  @Override
  public void inject(StepsTextWatcher stepsTextWatcher) {
    stepsTextWatcherMembersInjector.injectMembers(stepsTextWatcher);
  }

  @Override
  public void inject(UserListAdapterRow userListAdapterRow) {
    userListAdapterRowMembersInjector.injectMembers(userListAdapterRow);
  }

  @Override
  public void inject(BitmapLoaderRunnable bitmapLoaderRunnable) {
    bitmapLoaderRunnableMembersInjector.injectMembers(bitmapLoaderRunnable);
  }

  @Override
  public void inject(LocalAsyncImageLoader localAsyncImageLoader) {
    localAsyncImageLoaderMembersInjector.injectMembers(localAsyncImageLoader);
  }

  @Override
  public void inject(NetworkBitmapLoaderRunnable networkBitmapLoaderRunnable) {
    networkBitmapLoaderRunnableMembersInjector.injectMembers(networkBitmapLoaderRunnable);
  }

  @Override
  public void inject(ScaledBitmapLoaderRunnable scaledBitmapLoaderRunnable) {
    scaledBitmapLoaderRunnableMembersInjector.injectMembers(scaledBitmapLoaderRunnable);
  }

  @Override
  public void inject(VideoThumbnailLoaderRunnable videoThumbnailLoaderRunnable) {
    videoThumbnailLoaderRunnableMembersInjector.injectMembers(videoThumbnailLoaderRunnable);
  }

  @Override
  public void inject(AttachmentTypeProvider attachmentTypeProvider) {
    attachmentTypeProviderMembersInjector.injectMembers(attachmentTypeProvider);
  }

  /**
   * Gives the listener its ReportDialogWrapper provider. The wrapper itself is created only when
   * the listener calls get().
   */
  @Override
  public void inject(DeviceShakenListener deviceShakenListener) {
    deviceShakenListenerMembersInjector.injectMembers(deviceShakenListener);
  }

  /**
   * Holds the one required module. The same builder can build several components, each of which
   * keeps reading this builder's module field.
   */
  public static final class Builder {
    /**
     * Read by the inline factories on every get(), long after build() returns.
     */
    private DaggerModule daggerModule;

    private Builder() {
    }

    /**
     * Rejects a builder with no module so that no factory can dereference a null module later.
     */
    public DaggerAppComponent build() {
      if (daggerModule == null) {
        throw new IllegalStateException("daggerModule must be set");
      }
      return new Dagger_DaggerAppComponent(this);
    }

    /**
     * Rejects null at once and returns this for chaining. A second call replaces the module, and
     * the last value wins.
     */
    public Builder daggerModule(DaggerModule daggerModule) {
      if (daggerModule == null) {
        throw new NullPointerException("daggerModule");
      }
      this.daggerModule = daggerModule;
      return this;
    }
  }

  /**
   * Memoises the first instance its factory gives: the @Singleton scope of the component.
   */
  private static final class ScopedProvider<T> implements Provider<T> {
    /**
     * Called at most once per successful memoisation. Failed or null results leave it to be called
     * again.
     */
    private final Factory<T> factory;
    /**
     * Volatile so that a thread seeing a non-null reference outside the lock also sees the object
     * fully constructed.
     */
    private volatile T instance;

    private ScopedProvider(Factory<T> factory) {
      this.factory = factory;
    }

    static <T> Provider<T> create(Factory<T> factory) {
      return new ScopedProvider<T>(factory);
    }

    @Override
    public T get() {
      // Reads the volatile field once into a local, so the common path after initialisation takes
      // no lock.
      T result = instance;
      if (result == null) {
        // Only the first callers contend for the lock. Re-reading inside it stops two threads that
        // both saw null from running the factory twice.
        synchronized (this) {
          result = instance;
          if (result == null) {
            // A null result is stored and then still looks unset, so the factory runs again on the
            // next get(). An exception from the factory leaves instance unchanged.
            instance = result = factory.get();
          }
        }
      }
      return result;
    }
  }

  /**
   * The injector of a type with no @Inject members.
   */
  private static final class MembersInjectors {
    /**
     * A single raw instance shared by every type, since it never touches the instance's members.
     */
    @SuppressWarnings("rawtypes")
    private static final MembersInjector NO_OP = new MembersInjector() {
      @Override public void injectMembers(Object instance) {
        // The only work it does: a null instance is rejected with NullPointerException; anything
        // else passes unchanged.
        if (instance == null) {
          throw new NullPointerException("Cannot javax.inject members into a null reference");
        }
      }
    };

    /**
     * The unchecked cast holds because NO_OP accepts any Object and never reads or writes a member
     * of it.
     */
    @SuppressWarnings("unchecked")
    static <T> MembersInjector<T> noOp() {
      return (MembersInjector<T>) NO_OP;
    }
  }
}
