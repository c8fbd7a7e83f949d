package com.google.android.apps.analytics.easytracking;

import android.app.Activity;

/**
 * Stand-in for the analytics tracker, an outside service that can't be had here. It keeps the
 * calls the app makes and sends nothing anywhere.
 */
public class EasyTracker {
  private static final EasyTracker tracker = new EasyTracker();

  public static EasyTracker getTracker() {
    return tracker;
  }

  public void trackEvent(String category, String action, String label, int value) {
  }

  public void trackPageView(String path) {
  }

  public void setCustomVar(int index, String name, String value, int scope) {
  }

  /** Called once the user turns reporting off. */
  public void stopTracking() {
  }

  /** Called just before the app closes itself. */
  public void dispatchBeforeClose(Activity activity) {
  }
}
