package com.norvavo.android.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.ui.FeedbackActivity;

import ext.javax.inject.Inject;

/**
 * Listens for broadcasts sent to {PackageName}/feedback and opens the
 * FeedbackActivity with the intent's extras, marked as contextual feedback.
 */
public class ContextualFeedbackReceiver extends BroadcastReceiver {

  @Inject
  Context context;

  public static final String CONTEXTUAL_FEEDBACK = "CONTEXTUAL_FEEDBACK";

  // Method to trigger contextual feedback
  public static final String METHOD = "/feedback";

  // Keys for property values, for people crafting intents
  public static final String TAGS = "TAGS";
  public static final String TITLE = "TITLE";
  public static final String HINT = "HINT";
  public static final String SCREENSHOT = "SCREENSHOT";

  // Whether a screenshot is attached by default
  public static final boolean ATTACH_SCREENSHOT_BY_DEFAULT = true;

  public ContextualFeedbackReceiver() {
    DaggerInjector.get().inject(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = buildBundle(intent);
    FeedbackActivity.startWithExtras(context, bundle);
  }

  Bundle buildBundle(Intent intent) {
    Bundle bundle;

    if (intent.getExtras() == null) {
      bundle = new Bundle();
    }
    else {
      bundle = intent.getExtras();
    }

    bundle.putBoolean(CONTEXTUAL_FEEDBACK, true);

    return bundle;
  }

  IntentFilter getIntentFilter() {
    return new IntentFilter(context.getPackageName() + METHOD);
  }

  public void register() {
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(this, getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(this, getIntentFilter());
    }
  }
}
