package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

/**
 * Stand-in for the analytics activity lifecycle tracker, an outside service that can't be had
 * here. It records nothing and sends nothing anywhere.
 */
public class ActivityLifecycleTracker {
  private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();

  public static ActivityLifecycleTracker getInstance() {
    return instance;
  }

  public void attach(Activity activity, boolean trackActivity) {
  }

  public void detach() {
  }

  public void activityStarted(Activity activity) {
  }

  public void activityStopped(Activity activity) {
  }
}
