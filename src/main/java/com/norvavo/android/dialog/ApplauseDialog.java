package com.norvavo.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.norvavo.android.inject.DaggerInjector;

/**
 * Base of the SDK's dialogs. The SDK shows them from the application's context, over whatever
 * screen the host shows, so such a dialog is an overlay window (the host declares
 * SYSTEM_ALERT_WINDOW for it).
 */
public class ApplauseDialog extends Dialog {

    public ApplauseDialog(Context context) {
        super(context);
        DaggerInjector.get().inject(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!(context instanceof Activity) && getWindow() != null) {
            getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE);
        }
    }
}
