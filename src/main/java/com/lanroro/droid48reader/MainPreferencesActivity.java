/*
 * Shows the preferences defined in the main_preferences XML resource and reports RESULT_OK to the
 * starting activity when the user leaves with back.
 */
package com.lanroro.droid48reader;

import android.os.Bundle;

import com.google.android.apps.analytics.easytracking.TrackedPreferenceActivity;

public class MainPreferencesActivity extends TrackedPreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preferences);
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
