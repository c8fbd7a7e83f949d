/*
 * Keeps the app's user preferences in fields loaded from the default SharedPreferences, using keys
 * read from string resources through ObjectTypes. ObjectTypes.setContext must therefore be called
 * before a Settings is built. The chosen graphic color value is resolved through GraphicTheme into
 * the on and off colors that getOnColor and getOffColor return.
 */
package com.lanroro.droid48reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

class Settings	{
    private Context context = null;

    private boolean showHiddenStructures = false;
    private boolean showImportantNews = true;
    private String lastDirectory = null;
    private boolean canSaveUnsafe = false;
    private boolean helpMakeSoftwareBetter = true;
    /**
     * The constructor's call to loadPreferences replaces these initial values, and its defaults
     * mirror them.
     */
    private String graphicColors = "BlackOnWhite";
    private int onColor = Color.BLACK;
    private int offColor = Color.WHITE;

    Settings(Context ctx) {
        context = ctx;

        loadPreferences();
    }

    /**
     * findTheme returns the default white-background, black-figure theme for a value that matches
     * no theme, so a stale or unknown stored value still yields colors.
     */
    private void updateColors() {
        GraphicTheme theme = GraphicTheme.getInstance(context);
        GraphicTheme.Theme graphicsTheme = theme.findTheme(graphicColors);
        offColor = graphicsTheme.offColor;
        onColor = graphicsTheme.onColor;
    }

    /**
     * The fields change before the write and regardless of what commit returns. setLastDirectory
     * and setShowImportantNews, by contrast, update their field only after a successful commit.
     */
    void setGraphicColors(String value) {
        graphicColors = value;

        updateColors();

        // Update database
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        String key = ObjectTypes.getString(R.string.SettingsGraphicColorsKey);

        editor.putString(key, graphicColors);
        editor.commit();
    }

    boolean isHelpMakeSoftwareBetter() {
        return helpMakeSoftwareBetter;
    }

    boolean isCanSaveTheUnsafe() {
        return canSaveUnsafe;
    }

    String getLastDirectory() {
        return lastDirectory;
    }

    void setLastDirectory(String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        String key = ObjectTypes.getString(R.string.SettingsLastDirectoryKey);

        // Removing the key rather than storing a value makes the next loadPreferences read its
        // null default.
        if (null == value) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }

        // Save even null as a clear.
        if (editor.commit()) {
            // On a failed commit the field keeps its old value, so memory and storage stay in
            // agreement.
            lastDirectory = value;
        }
    }

    void setShowImportantNews(boolean value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        String key = ObjectTypes.getString(R.string.SettingsShowImportantNewsKey);
        editor.putBoolean(key, value);

        if (editor.commit()) {
            showImportantNews = value;
        }
    }

    boolean isShowHiddenStructures() {
        return showHiddenStructures;
    }

    boolean isShowImportantNews() {
        return showImportantNews;
    }

    String getGraphicColors() {
        return graphicColors;
    }

    int getOnColor() {
        return onColor;
    }

    int getOffColor() {
        return offColor;
    }

    /**
     * Overwrites every field from storage using the same defaults as the field initializers, then
     * recomputes the colors. Calling it again picks up changes written elsewhere under the same
     * keys.
     */
    void loadPreferences() {
        // Reload Preferences from the flash.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        showHiddenStructures = prefs.getBoolean(ObjectTypes.getString(R.string.SettingsShowHiddenStructuresKey), false);
        lastDirectory = prefs.getString(ObjectTypes.getString(R.string.SettingsLastDirectoryKey), null);
        canSaveUnsafe = prefs.getBoolean(ObjectTypes.getString(R.string.SettingsCanSaveTheUnsafeKey), false);
        helpMakeSoftwareBetter = prefs.getBoolean(ObjectTypes.getString(R.string.SettingsHelpMakeSoftwareBetterKey), true);
        graphicColors = prefs.getString(ObjectTypes.getString(R.string.SettingsGraphicColorsKey), "BlackOnWhite");
        showImportantNews = prefs.getBoolean(ObjectTypes.getString(R.string.SettingsShowImportantNewsKey), true);

        updateColors();
    }
}
