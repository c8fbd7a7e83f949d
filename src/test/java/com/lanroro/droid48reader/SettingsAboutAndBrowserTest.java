/*
 * Drives the main activity, the settings screen and the file browser under Robolectric, checking
 * what each screen shows and what it hands on. Tests start the app through AppTest's start, open a
 * menu or dialog, then read the next started intent or the topmost dialog through Robolectric
 * shadows. Each check therefore depends on the action just before it having queued the intent or
 * dialog it reads. The browser helpers build a FileSystemActivity from mode, folder and file-name
 * extras, read entry names off its grid, and drive its long-press option lists and text prompts.
 * Files are written into real folders, so the asserted names, sizes and unzip results come from
 * the disk.
 */
package com.lanroro.droid48reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 13: settings, about, the emulator menus and the app's own file browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutAndBrowserTest extends AppTest {

    /**
     * Native graphics mode draws bitmaps for real, which the getPixel checks on the theme swatch
     * and the decoded graphic need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsSaveTheGraphicColoursThatGraphicsAreDrawnIn() throws Exception {
        start();
        menu(R.id.MenuSettings);
        // Settings are started for a result, and that same intent builds the preference screen, so
        // the screen gets exactly what the main activity sent and can be answered later.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<MainPreferencesActivity> settings = Robolectric.buildActivity(MainPreferencesActivity.class, request).setup();
        MainPreferencesActivity screen = settings.get();
        // The screen must hold exactly the five preferences whose keys are checked next, so adding
        // one breaks this count.
        assertEquals(5, screen.getPreferenceScreen().getPreferenceCount());
        for (int key : new int[]{R.string.SettingsShowHiddenStructuresKey, R.string.SettingsCanSaveTheUnsafeKey,
                R.string.SettingsHelpMakeSoftwareBetterKey, R.string.SettingsShowImportantNewsKey, R.string.SettingsGraphicColorsKey}) {
            assertNotNull(screen.findPreference(string(key)));
        }

        ListView list = screen.getListView();
        // Position 4 is the fifth preference, the graphic-colours list, which opens a dialog of
        // three themes.
        list.performItemClick(null, 4, 4);
        idle();
        ListView themes = dialog().getListView();
        assertEquals(3, themes.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            TextView row = (TextView) themes.getAdapter().getView(i, null, themes);
            // Index 0 of getCompoundDrawables is the left drawable, the theme's preview swatch.
            assertNotNull(row.getCompoundDrawables()[0]);
        }
        Bitmap whiteOnBlack = ((BitmapDrawable) ((TextView) themes.getAdapter().getView(1, null, themes)).getCompoundDrawables()[0]).getBitmap();
        // The white-on-black swatch at row 1 has a black corner at (0,0) and white at (16,16).
        assertEquals(Color.BLACK, whiteOnBlack.getPixel(0, 0));
        assertEquals(Color.WHITE, whiteOnBlack.getPixel(16, 16));
        // Picking row 1 stores the value WhiteOnBlack under the graphic-colours key at once,
        // before the screen is closed.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("WhiteOnBlack", PreferenceManager.getDefaultSharedPreferences(screen)
                .getString(string(R.string.SettingsGraphicColorsKey), null));

        screen.onBackPressed();
        // Hands the settings screen's result code back for the original request, before the
        // graphic is opened.
        answer(request, shadowOf(screen).getResultCode(), null);
        // A 3-wide graphic whose first row is 0b101 and second 0b010.
        openDocument(write(RuntimeEnvironment.getApplication().getCacheDir(), "grob.hp", Nibbles.graphic(3, 0b101, 0b010).hpFile()));
        longPressFirst();
        // Index 3 is the bottom drawable of the info text, where the decoded graphic is shown.
        Bitmap image = ((BitmapDrawable) ((TextView) dialog().findViewById(R.id.dialogInfo)).getCompoundDrawables()[3]).getBitmap();
        // With white-on-black chosen, the first row's set pixel at column 0 comes out white and
        // the clear one at column 1 black, so the saved setting reaches the drawing.
        assertEquals(Color.WHITE, image.getPixel(0, 0));
        assertEquals(Color.BLACK, image.getPixel(1, 0));
    }

    @Test
    public void aboutOpensTheBrowserAndWritesFeedback() {
        start();
        menu(R.id.MenuAbout);
        assertEquals(string(R.string.AboutTitle), title(dialog()));
        assertTrue(text(dialog()).contains(string(R.string.app_name)));
        // The positive button of the about dialog opens the more-info URL with ACTION_VIEW.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(string(R.string.AboutMoreInfoUrl), browser.getDataString());

        menu(R.id.MenuAbout);
        // With no app able to take a mailto intent, the neutral feedback button shows the no-email
        // dialog instead of starting anything.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(string(R.string.noEmailTitle), title(dialog()));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail";
        mail.activityInfo.name = "mail.Compose";
        // Registers a handler for ACTION_SENDTO to the feedback address, so the next press finds a
        // mail app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + string(R.string.EmailAddress))), mail);
        menu(R.id.MenuAbout);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The started intent wraps the email, which is taken from its EXTRA_INTENT extra.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(string(R.string.AboutFeedbackBody) + string(R.string.EmailBody)));
        // Each device detail must start on its own line, hence the leading newline in the check.
        for (String line : new String[]{"Device Fingerprint: ", "ManuModelHwBoard: ", "CPU: ", "Memory (GB): ", "Java VM Size (MB): ", "Screen: "}) {
            assertTrue(line, body.contains("\n" + line));
        }
    }

    /**
     * Runs both create and prepare, because the launch-or-install titles are checked on the
     * prepared menu and must follow the packages installed at that moment.
     */
    private RoboMenu preparedMenu() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Returns the intent that the selection started, taken from the activity's queue of started
     * intents.
     */
    private Intent choose(RoboMenu menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void emulatorMenusLaunchOrInstall() {
        start();
        RoboMenu menu = preparedMenu();
        // With neither emulator installed, both items carry install titles and open store pages by
        // package id.
        assertEquals(string(R.string.MenuDroid48Install), menu.findItem(R.id.MenuDroid48Launch).getTitle());
        assertEquals(string(R.string.MenuEmu48Install), menu.findItem(R.id.MenuEmu48Launch).getTitle());
        assertEquals("market://details?id=org.ab.x48", choose(menu, R.id.MenuDroid48Launch).getDataString());
        assertEquals("market://details?id=org.emulator.forty.eight", choose(menu, R.id.MenuEmu48Launch).getDataString());

        for (String name : new String[]{"org.ab.x48", "org.emulator.forty.eight"}) {
            PackageInfo emulator = new PackageInfo();
            emulator.packageName = name;
            emulator.applicationInfo = new ApplicationInfo();
            emulator.applicationInfo.packageName = name;
            // Once both packages are installed, a freshly prepared menu shows launch titles, and
            // each item starts its emulator's activity by explicit component.
            shadowOf(activity.getPackageManager()).installPackage(emulator);
        }
        menu = preparedMenu();
        assertEquals(string(R.string.MenuDroid48Launch), menu.findItem(R.id.MenuDroid48Launch).getTitle());
        assertEquals(string(R.string.MenuEmu48Launch), menu.findItem(R.id.MenuEmu48Launch).getTitle());
        assertEquals("org.ab.x48.X48", choose(menu, R.id.MenuDroid48Launch).getComponent().getClassName());
        assertEquals("org.emulator.forty.eight.MainActivity", choose(menu, R.id.MenuEmu48Launch).getComponent().getClassName());
    }

    /**
     * Builds and fully sets up the browser from the extras it reads: mode, starting folder and,
     * only when given, a suggested file name. The idle call lets queued work finish before the
     * grid is read.
     */
    private static FileSystemActivity browse(File folder, int mode, String fileName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSystemActivity.class)
                .putExtra("com.lanroro.droid48reader.FileSystemActivity.Mode", mode)
                .putExtra("com.lanroro.droid48reader.FileSystemActivity.FolderPath", folder.getAbsolutePath());
        if (fileName != null) {
            intent.putExtra("com.lanroro.droid48reader.FileSystemActivity.FileName", fileName);
        }
        FileSystemActivity browser = Robolectric.buildActivity(FileSystemActivity.class, intent).setup().get();
        idle();
        return browser;
    }

    /**
     * Returns entry names in grid order by inflating every adapter view and reading its name
     * label.
     */
    private static List<String> entries(FileSystemActivity browser) {
        GridView grid = browser.findViewById(R.id.fileSystemList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.fileSystemNodeName)).getText().toString());
        }
        return names;
    }

    /** Long-presses an entry and picks one of its options. */
    private static void option(FileSystemActivity browser, String entry, int option) {
        GridView grid = browser.findViewById(R.id.fileSystemList);
        // The position is looked up by name, so the entry must be listed; the wanted option is
        // then found among the dialog's items by its label text.
        int position = entries(browser).indexOf(entry);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        AlertDialog options = dialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getListView().getAdapter().getCount(); i++) {
            labels.add(options.getListView().getAdapter().getItem(i).toString());
        }
        shadowOf(options).clickOnItem(labels.indexOf(string(option)));
        idle();
    }

    /**
     * Types text into the prompt's edit field, the first child of the custom view, then presses
     * OK; null skips typing for plain yes-no prompts.
     */
    private static void confirm(String text) {
        AlertDialog dialog = dialog();
        if (text != null) {
            ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Writes a zip whose file entries hold their own name as content; names ending in a slash
     * become empty folder entries.
     */
    private static File zip(File folder, String name, String... entries) throws Exception {
        File file = new File(folder, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    zip.write(entry.getBytes());
                }
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void browserListsTypedEntriesAndManagesFiles() throws Exception {
        start();
        File work = new File(storage(), "work");
        new File(work, "dir").mkdirs();
        // 10239 and 10240 bytes straddle the point where the info size switches units: 10239 shows
        // as 10239 B, 10240 as 10 KB.
        write(work, "notes.txt", new byte[10239]);
        write(work, "big.txt", new byte[10240]);
        write(work, "C.hp", Nibbles.TWO.hpFile());
        write(work, "a.hp", Nibbles.TWO.hpFile());
        write(work, "state", Arrays.copyOf(Nibbles.stateDocument('G', new byte[65536]), 16));
        // b.zip holds a file, a folder, a file inside it and a name with a drive-style prefix;
        // bad.zip holds one name that climbs out of the target folder.
        zip(work, "b.zip", "x.hp", "sub/", "sub/y.hp", "c:abs.hp");
        zip(work, "bad.zip", "../evil.hp");

        FileSystemActivity browser = browse(work, 1, null);
        // Expected order is the parent link, then the folder, then files, with a.hp before C.hp
        // regardless of case and the .hp, state, zip and text files kept together.
        assertEquals(Arrays.asList("..", "dir", "a.hp", "C.hp", "state", "b.zip", "bad.zip", "big.txt", "notes.txt"), entries(browser));

        option(browser, "notes.txt", R.string.fileSystemMenuInfo);
        assertTrue(text(dialog()).contains("Size: 10239 B"));
        option(browser, "big.txt", R.string.fileSystemMenuInfo);
        assertTrue(text(dialog()).contains("Size: 10 KB"));
        assertTrue(text(dialog()).contains("Type: " + string(R.string.fileTypeGenericFile)));

        // Create, rename and delete each end in a prompt confirmed through confirm; the final
        // listing shows the folder gone and the rest unchanged.
        shadowOf(browser).clickMenuItem(R.id.FileSystemMenuNewFolder);
        confirm("made");
        assertTrue(new File(work, "made").isDirectory());
        option(browser, "made", R.string.fileSystemOptionsRename);
        confirm("renamed");
        assertTrue(new File(work, "renamed").isDirectory());
        option(browser, "renamed", R.string.fileSystemOptionsDelete);
        confirm(null);
        assertFalse(new File(work, "renamed").exists());
        assertEquals(Arrays.asList("..", "dir", "a.hp", "C.hp", "state", "b.zip", "bad.zip", "big.txt", "notes.txt"), entries(browser));

        // Opening a zip unzips it into its own folder; names are made relative to that folder.
        GridView grid = browser.findViewById(R.id.fileSystemList);
        grid.performItemClick(null, entries(browser).indexOf("b.zip"), 0);
        confirm(null);
        // Files land beside the zip: sub/ is created for sub/y.hp, and c:abs.hp comes out as plain
        // abs.hp.
        assertTrue(new File(work, "x.hp").isFile());
        assertTrue(new File(work, "sub/y.hp").isFile());
        assertTrue(new File(work, "abs.hp").isFile());
        // Unzipping again finds its folders already there.
        grid.performItemClick(null, entries(browser).indexOf("b.zip"), 0);
        confirm(null);
        // A second unzip over folders that already exist must not report failure.
        assertNotEquals(string(R.string.fileSystemUnzipFailed), toast());

        grid.performItemClick(null, entries(browser).indexOf("bad.zip"), 0);
        confirm(null);
        // The climbing entry makes the whole unzip fail with a toast, and nothing is written to
        // the parent folder.
        assertEquals(string(R.string.fileSystemUnzipFailed), toast());
        assertFalse(new File(storage(), "evil.hp").exists());

        shadowOf(browser).clickMenuItem(R.id.FileSystemMenuGoToDefault);
        idle();
        assertTrue(entries(browser).contains("work"));
        // Back returns from the default folder to the work folder browsed before it.
        browser.onBackPressed();
        assertTrue(entries(browser).contains("b.zip"));
    }

    @Test
    public void saveModeRefusesAnEmptyNameAndWarnsOfAnExistingOne() throws Exception {
        start();
        File work = new File(storage(), "save");
        write(work, "taken.hp", new byte[1]);
        // Mode 2 with an empty suggested name.
        FileSystemActivity browser = browse(work, 2, "");
        EditText name = browser.findViewById(R.id.fileSystemFileName);
        browser.findViewById(R.id.fileSystemButton1).performClick();
        // An empty name is refused with a toast, and the browser stays open.
        assertEquals(string(R.string.fileSystemEmptyFileNameError), toast());
        assertFalse(browser.isFinishing());

        name.setText("taken.hp");
        // The field is checked as text is typed, without pressing the button: an existing name
        // gets an overwrite warning and a new one clears it.
        assertEquals(string(R.string.fileSystemOverwriteFileWarning), name.getError().toString());
        name.setText("new.hp");
        assertEquals(null, name.getError());
        browser.findViewById(R.id.fileSystemButton1).performClick();
        // Accepting returns OK with the chosen name in the FileName extra.
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals("new.hp", shadowOf(browser).getResultIntent().getStringExtra("com.lanroro.droid48reader.FileSystemActivity.FileName"));
    }
}
