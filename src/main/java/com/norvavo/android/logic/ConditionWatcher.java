/*
 * Records which condition filters are hooked and dispatches hook and unhook calls to per-area
 * watchers built once in the constructor. The NETWORK filter drives both the network and the
 * Bluetooth watcher. A filter with no case of its own is still recorded in the set, but no watcher
 * is started. The static getFullCondition builds a one-off JSON snapshot of location, networking,
 * telephony, system, build, screen and power conditions, independent of what is hooked. unhookAll
 * relies on the hook set to know what to stop.
 */
package com.norvavo.android.logic;

import android.content.Context;

import com.norvavo.android.conditions.BuildCondition;
import com.norvavo.android.conditions.bluetooth.BluetoothConditionWatcher;
import com.norvavo.android.conditions.location.LocationCondition;
import com.norvavo.android.conditions.location.LocationConditionWatcher;
import com.norvavo.android.conditions.network.NetworkConditionWatcher;
import com.norvavo.android.conditions.network.NetworkingCondition;
import com.norvavo.android.conditions.power.PowerCondition;
import com.norvavo.android.conditions.power.PowerConditionWatcher;
import com.norvavo.android.conditions.screen.ScreenCondition;
import com.norvavo.android.conditions.screen.ScreenConditionWatcher;
import com.norvavo.android.conditions.system.SystemCondition;
import com.norvavo.android.conditions.system.SystemConditionWatcher;
import com.norvavo.android.conditions.telephony.TelephonyCondition;
import com.norvavo.android.conditions.telephony.TelephonyConditionWatcher;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import java.util.EnumSet;

import org.json.JSONObject;

public class ConditionWatcher {

  public static final String TAG = ConditionWatcher.class.getSimpleName();

  /**
   * This set is the only record of what is hooked. unhook and unhookAll consult it, while hook
   * adds to it without checking.
   */
  private EnumSet<BootstrapConfiguration.Filter> hooks;

  /**
   * The watchers are created once and reused across any number of hook and unhook cycles.
   */
  ScreenConditionWatcher screenConditionWatcher;
  PowerConditionWatcher powerConditionWatcher;
  TelephonyConditionWatcher telephonyConditionWatcher;
  SystemConditionWatcher systemConditionWatcher;
  LocationConditionWatcher locationConditionWatcher;
  NetworkConditionWatcher networkConditionWatcher;
  BluetoothConditionWatcher bluetoothConditionWatcher;

  /**
   * Checks if specified filter is hooked
   *
   * @param filter
   *         - must be one of
   *         {@link com.norvavo.android.protocol.model.BootstrapConfiguration.Filter Filter}
   * @return true if given filter is hooked
   */
  public boolean isHooked(BootstrapConfiguration.Filter filter) {
    // EnumSet.contains returns false for null, so a null filter reads as not hooked.
    return hooks.contains(filter);
  }

  /**
   * Creates an instance of {@link com.norvavo.android.logic.ConditionWatcher ConditionWatcher}
   * with the passed {@link android.content.Context Context} instance to be used by
   * {@link com.norvavo.android.conditions.ConditionWatcher ConditionWatcher}
   * subclasses.
   *
   * @param context
   *         - {@link android.content.Context Context} instance to be passed into
   *         {@link com.norvavo.android.conditions.ConditionWatcher ConditionWatcher} subclasses.
   */
  public ConditionWatcher(Context context) {
    if (context == null)
      throw new IllegalArgumentException("Context must not be null");

    // The set starts empty. Construction creates the watchers but hooks none of them.
    hooks = EnumSet.noneOf(BootstrapConfiguration.Filter.class);
    screenConditionWatcher = new ScreenConditionWatcher(context);
    powerConditionWatcher = new PowerConditionWatcher(context);
    telephonyConditionWatcher = new TelephonyConditionWatcher(context);
    systemConditionWatcher = new SystemConditionWatcher(context);
    // The location and Bluetooth watchers are the only ones built without the context.
    locationConditionWatcher = new LocationConditionWatcher();
    networkConditionWatcher = new NetworkConditionWatcher(context);
    bluetoothConditionWatcher = new BluetoothConditionWatcher();
  }

  /**
   * Hook specified {@link com.norvavo.android.conditions.ConditionWatcher ConditionWatcher}
   * implementation passed in by a
   * {@link com.norvavo.android.protocol.model.BootstrapConfiguration.Filter Filter} instance
   *
   * @param filter
   *         - {@link com.norvavo.android.protocol.model.BootstrapConfiguration.Filter Filter}
   *         associated with a
   *         {@link com.norvavo.android.conditions.ConditionWatcher ConditionWatcher}
   *         to be hooked into the system
   */
  public void hook(BootstrapConfiguration.Filter filter) {
    // Checked explicitly because switching on a null enum would throw a NullPointerException.
    if (filter == null)
      throw new IllegalArgumentException("Filter cannot be null");

    switch (filter) {
      case SCREEN:
        screenConditionWatcher.hook();
        break;
      case POWER:
        powerConditionWatcher.hook();
        break;
      case LOCATION:
        locationConditionWatcher.hook();
        break;
      case TELEPHONY:
        telephonyConditionWatcher.hook();
        break;
      case SYSTEM:
        systemConditionWatcher.hook();
        break;
      // NETWORK starts two watchers, then falls into default, which only breaks.
      case NETWORK:
        networkConditionWatcher.hook();
        bluetoothConditionWatcher.hook();
      default:
        break;
    }
    // The filter is recorded only after its watcher call returns, so a throwing hook leaves it out
    // of the set. Hooking the same filter twice calls the watcher's hook again, while the set
    // keeps one entry.
    this.hooks.add(filter);
  }

  /**
   * Remove specified {@link com.norvavo.android.conditions.ConditionWatcher ConditionWatcher}
   * implementation passed in by a
   * {@link com.norvavo.android.protocol.model.BootstrapConfiguration.Filter Filter} instance
   *
   * @param filter
   *         - {@link com.norvavo.android.protocol.model.BootstrapConfiguration.Filter Filter}
   *         associated with a
   *         {@link com.norvavo.android.conditions.ConditionWatcher ConditionWatcher}
   *         to be unhooked from the system
   */
  public void unhook(BootstrapConfiguration.Filter filter) {
    // A filter not in the set only produces a warning. This keeps a watcher from being unhooked
    // twice through this method.
    if (!isHooked(filter)) {
      LibLog.w(TAG, "Attempted to unhook condition filter " + filter.toString() +
          " when it wasn't hooked");
      return;
    }

    switch (filter) {
      case SCREEN:
        screenConditionWatcher.unhook();
        break;
      case POWER:
        powerConditionWatcher.unhook();
        break;
      case LOCATION:
        locationConditionWatcher.unhook();
        break;
      case TELEPHONY:
        telephonyConditionWatcher.unhook();
        break;
      case SYSTEM:
        systemConditionWatcher.unhook();
        break;
      case NETWORK:
        networkConditionWatcher.unhook();
        bluetoothConditionWatcher.unhook();
      default:
        break;
    }
    // Removed last, so the filter stays recorded if the watcher's unhook throws.
    this.hooks.remove(filter);
  }

  /**
   * Performs the unhooking procedure on the condition watchers
   */
  public void unhookAll() {
    LibLog.v(TAG, "Unhooking all condition watcher subsystems");
    // The loop runs over the enum's values() array in declaration order, not over the set.
    // Removing filters from the set inside unhook therefore does not disturb the iteration.
    for (BootstrapConfiguration.Filter filter : BootstrapConfiguration.Filter.values()) {
      if (isHooked(filter)) {
        unhook(filter);
      }
    }
    LibLog.d(TAG, "Unhooked all condition watcher subsystems");
  }

  /**
   * Every call builds new condition objects and acquires them right away on the calling thread.
   */
  public static JSONObject getFullCondition() {
    Context c = DaggerInjector.get().getContext();

    // create JSON object to return
    JSONObject result = new JSONObject();

    LocationCondition locationCondition = new LocationCondition();

    locationCondition.acquire();

    // The snapshot uses the keys location, networking, telephony, system, build, screen and power;
    // the constructor and login send it as a string.
    JsonUtils.safePut(result, "location", locationCondition.toJson());

    NetworkingCondition networkCondition = new NetworkingCondition();

    networkCondition.acquire();

    JsonUtils.safePut(result, "networking", networkCondition.toJson());

    TelephonyCondition telephonyCondition = new TelephonyCondition(c);

    telephonyCondition.acquire();

    JsonUtils.safePut(result, "telephony", telephonyCondition.toJson());

    SystemCondition systemCondition = new SystemCondition(c);

    systemCondition.acquire();

    JsonUtils.safePut(result, "system", systemCondition.toJson());

    // Unlike the others, the build condition is an injected instance, which is acquired again on
    // each call.
    BuildCondition buildCondition = DaggerInjector.get().getBuildCondition();

    buildCondition.acquire();

    JsonUtils.safePut(result, "build", buildCondition.toJson());

    ScreenCondition screenCondition = new ScreenCondition(c);

    screenCondition.acquire();

    JsonUtils.safePut(result, "screen", screenCondition.toJson());

    PowerCondition powerCondition = new PowerCondition(c);

    powerCondition.acquire();

    JsonUtils.safePut(result, "power", powerCondition.toJson());

    return result;
  }

}
