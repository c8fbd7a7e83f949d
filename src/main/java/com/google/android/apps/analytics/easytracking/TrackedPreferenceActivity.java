/*
 * Reports the lifecycle of a preference-screen activity to the shared ActivityLifecycleTracker
 * singleton by attaching on creation, detaching when retained across a configuration change, and
 * signalling each start and stop.
 */
package com.google.android.apps.analytics.easytracking;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceActivity;

@SuppressLint("Registered")
public class TrackedPreferenceActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActivityLifecycleTracker.getInstance().attach(this, true);
  }

  /**
   * Lets the tracker know that this activity is retained across a
   * configuration change.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    Object retainedInstance = super.onRetainNonConfigurationInstance();
    // Detaching happens after the superclass has produced its retained object, which is returned
    // unchanged.
    ActivityLifecycleTracker.getInstance().detach();

    return retainedInstance;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reported only after the superclass has finished starting the activity.
    ActivityLifecycleTracker.getInstance().activityStarted(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    ActivityLifecycleTracker.getInstance().activityStopped(this);
  }
}
