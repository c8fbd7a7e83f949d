/*
 * Runs the app once under Robolectric so that its start-up, and optionally the opening of one
 * file, can be watched from the console. launch registers the test document provider and marks
 * external storage mounted before building the activity, since the activity may use either while
 * starting. It then drains the main looper so queued start-up work finishes. When a file is given,
 * it plays the picker round trip and drains again before printScreen dumps the memory path, grid
 * items, latest toast and open dialogs.
 */
package com.lanroro.droid48reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android would, and prints what the screen shows.
 * With -Dfile=PATH it opens that file through the app's own Open file menu, answering the
 * document picker with a content URI of the file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Droid48ReaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String path = System.getProperty("file");
        if (path != null && !path.isEmpty()) {
            shadowOf(activity).clickMenuItem(R.id.MenuOpenFileNew);
            // The menu item launches a picker for a result, and the recorded intent is needed so
            // that receiveResult is matched to that request.
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("Picker: " + picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(DocumentsProvider.uriOf(new File(path))));
            // Runs whatever the result handling left queued on the main looper before the screen
            // is printed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        printScreen(activity);
    }

    static void printScreen(Activity activity) {
        Spinner path = activity.findViewById(R.id.MemoryPath);
        for (int i = 0; i < path.getCount(); i++) {
            System.out.println("Path: " + path.getItemAtPosition(i));
        }
        GridView grid = activity.findViewById(R.id.MemoryContentsGridView);
        System.out.println("Items: " + grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A fresh item view is inflated for each position, so the printed name, type and size
            // are what the adapter would draw.
            View item = grid.getAdapter().getView(i, null, grid);
            System.out.println("Item: " + text(item, R.id.textName) + " | " + text(item, R.id.textType)
                    + " | " + text(item, R.id.textSize));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Dialogs shown earlier stay in this list even after they are dismissed, so only those
        // still showing are printed. Blank lines of their text are dropped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                if (dialog instanceof AlertDialog) {
                    System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                }
                for (String line : AppTest.text(dialog).split("\n")) {
                    if (!line.isEmpty()) {
                        System.out.println("  " + line);
                    }
                }
            }
        }
    }

    /**
     * Fails if the item has no view with that id, or if that view is not a TextView.
     */
    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
