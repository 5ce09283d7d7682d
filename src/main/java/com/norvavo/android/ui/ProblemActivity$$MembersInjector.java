/*
 * Injects a ProblemActivity. The ReportActivity supertype injector runs first, then the
 * recordingSession and packageManager fields are each filled from their own provider. create is a
 * static factory that builds the injector from the three collaborators.
 */
package com.norvavo.android.ui;

import android.content.pm.PackageManager;

import com.norvavo.android.report.video.RecordingSession;

import ext.dagger.MembersInjector;
import ext.javax.inject.Provider;

public final class ProblemActivity$$MembersInjector implements MembersInjector<ProblemActivity> {
  private final MembersInjector<ReportActivity> supertypeInjector;
  private final Provider<RecordingSession> recordingSessionProvider;
  private final Provider<PackageManager> packageManagerProvider;

  public ProblemActivity$$MembersInjector(MembersInjector<ReportActivity> supertypeInjector, Provider<RecordingSession> recordingSessionProvider, Provider<PackageManager> packageManagerProvider) {    
    this.supertypeInjector = supertypeInjector;    
    this.recordingSessionProvider = recordingSessionProvider;    
    this.packageManagerProvider = packageManagerProvider;
  }

  @Override
  public void injectMembers(ProblemActivity instance) {
    // A null instance fails fast with a NullPointerException before any provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot javax.inject members into a null reference");
    }    
    // Inherited members are filled before this class's own fields, so any setup the supertype
    // injector does is in place first.
    supertypeInjector.injectMembers(instance);
    instance.recordingSession = recordingSessionProvider.get();
    instance.packageManager = packageManagerProvider.get();

  }

  public static MembersInjector<ProblemActivity> create(MembersInjector<ReportActivity> supertypeInjector, Provider<RecordingSession> recordingSessionProvider, Provider<PackageManager> packageManagerProvider) {  
    return new ProblemActivity$$MembersInjector(supertypeInjector, recordingSessionProvider, packageManagerProvider);
  }
}
