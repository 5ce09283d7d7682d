package com.norvavo.android.conditions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Watches one kind of device condition through the broadcasts that announce its changes, and hands
 * each new condition to the client under its filter while hooked.
 */
public abstract class ConditionWatcher extends BroadcastReceiver {

    protected final Context context;
    private boolean hooked;

    protected ConditionWatcher(Context context) {
        this.context = context;
    }

    protected abstract IntentFilter getIntentFilter();

    protected abstract BootstrapConfiguration.Filter getFilter();

    /**
     * The condition after the broadcast, or null to send nothing.
     */
    protected abstract JSONObject acquire(Intent intent);

    public synchronized void hook() {
        if (hooked) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, getIntentFilter());
        }
        hooked = true;
    }

    public synchronized void unhook() {
        if (!hooked) {
            return;
        }
        context.unregisterReceiver(this);
        hooked = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject condition = acquire(intent);
        if (condition != null) {
            DaggerInjector.get().getAbstractClient().putCondition(condition, getFilter());
        }
    }
}
