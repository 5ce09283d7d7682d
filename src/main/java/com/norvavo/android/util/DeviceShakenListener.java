/*
 * Opens the problem-report dialog when the device is shaken, unless the bootstrap permission
 * forbids logging. The dialog wrapper is injected in the constructor, so it is set before any
 * shake is handled.
 */
package com.norvavo.android.util;

import android.util.Log;

import com.norvavo.android.dialog.report.ReportDialogWrapper;
import com.norvavo.android.inject.DaggerInjector;

import ext.javax.inject.Inject;

public class DeviceShakenListener implements ShakeDetector.OnDeviceShakenListener {

    @Inject
    ReportDialogWrapper reportDialogWrapper;

    public DeviceShakenListener() {
        DaggerInjector.get().inject(this);
    }

    @Override
    public boolean onDeviceShaken() {
        // Returns false, so the shake counts as not handled, when logging is not permitted.
        if (!DaggerInjector.get().getBootstrapPermission().canLog()) {
            Log.w("Applause", "onDeviceShaken used in silent mode and was ignored");
            return false;
        }
        Log.v("Applause", "Device shake detected -- opening window for reporting problems");
        reportDialogWrapper.show();
        return true;
    }
}
