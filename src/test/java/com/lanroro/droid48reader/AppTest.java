/*
 * Shared helpers for Robolectric tests that drive Droid48ReaderActivity through its own menus,
 * pickers and views. startAsIs builds the activity and stores it in the activity field, which
 * every instance helper uses, so it must run first. Each action helper then idles the main looper,
 * so the screen reflects the action before the test reads the path spinner, the grid's DataObject
 * items, the latest dialog or the latest toast.
 */
package com.lanroro.droid48reader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanroro.droid48reader.datatypes.DataObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: starts it, answers its pickers and reads what it shows.
 */
public abstract class AppTest {
    protected Droid48ReaderActivity activity;

    /** Lets decoders used without the activity read their strings. */
    public static void useAppStrings() {
        ObjectTypes.setContext(RuntimeEnvironment.getApplication());
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Stores a preference under the key string's value. A Boolean is stored as a boolean, and
     * anything else must be a String or the cast fails. commit writes synchronously, so an
     * activity started next reads the new value.
     */
    protected static void setting(int keyId, Object value) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(string(keyId), (Boolean) value);
        } else {
            editor.putString(string(keyId), (String) value);
        }
        editor.commit();
    }

    /**
     * Turns the news dialog off first, so it does not become the latest dialog or cover what a
     * test checks.
     */
    protected Droid48ReaderActivity start() {
        setting(R.string.SettingsShowImportantNewsKey, false);
        return startAsIs();
    }

    protected Droid48ReaderActivity startAsIs() {
        // The storage state and the content provider are set before the activity is built, because
        // it may use them while starting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
        activity = Robolectric.buildActivity(Droid48ReaderActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    protected static File write(File folder, String name, byte[] data) throws IOException {
        // Creates missing parent folders, and an existing file of the same name is overwritten.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * Uses the activity's application, so it must be called after start.
     */
    protected void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Opens a file through Open file, answering the document picker with its content URI. */
    protected void openDocument(File file) {
        menu(R.id.MenuOpenFileNew);
        // The next activity started for a result is the picker, and taking it here also removes it
        // from the queue of started activities.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        answer(picker, Activity.RESULT_OK, new Intent().setData(DocumentsProvider.uriOf(file)));
    }

    protected void answer(Intent request, int result, Intent data) {
        shadowOf(activity).receiveResult(request, result, data);
        idle();
    }

    /**
     * Each adapter item is cast to DataObject, so the grid's adapter must supply those.
     */
    protected List<DataObject> grid() {
        GridView grid = activity.findViewById(R.id.MemoryContentsGridView);
        List<DataObject> items = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            items.add((DataObject) grid.getAdapter().getItem(i));
        }
        return items;
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (DataObject item : grid()) {
            names.add(item.getName());
        }
        return names;
    }

    protected List<String> path() {
        Spinner path = activity.findViewById(R.id.MemoryPath);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < path.getCount(); i++) {
            entries.add((String) path.getItemAtPosition(i));
        }
        return entries;
    }

    protected void tap(String name) {
        GridView grid = activity.findViewById(R.id.MemoryContentsGridView);
        // Only the first item with that name is tapped. A name not in the grid gives -1, and the
        // adapter call then fails.
        int position = names().indexOf(name);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    /** Long-presses the first grid item, which shows its info dialog. */
    protected void longPressFirst() {
        GridView grid = activity.findViewById(R.id.MemoryContentsGridView);
        // Calls the listener directly with no view and position 0, so the grid must hold at least
        // one item.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        idle();
    }

    protected static AlertDialog dialog() {
        // Fails with a cast error if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String title(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    /** All the text the dialog shows, one view a line. */
    protected static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Walks depth-first. A visible TextView adds its text and a newline, buttons included since
     * they are TextViews, while a ViewGroup is walked whatever its own visibility.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
