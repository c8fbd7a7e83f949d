package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the analytics base activity, an outside service that can't be had here: it hands
 * the lifecycle to ActivityLifecycleTracker, as TrackedPreferenceActivity does for preferences.
 */
public class TrackedActivity extends Activity {
  /** Whether the user allows reporting; the stand-in sends nothing either way. */
  public static boolean trackingEnabled = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityLifecycleTracker.getInstance().attach(this, true);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    Object retainedInstance = super.onRetainNonConfigurationInstance();
    ActivityLifecycleTracker.getInstance().detach();
    return retainedInstance;
  }

  @Override
  protected void onStart() {
    super.onStart();
    ActivityLifecycleTracker.getInstance().activityStarted(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    ActivityLifecycleTracker.getInstance().activityStopped(this);
  }
}
