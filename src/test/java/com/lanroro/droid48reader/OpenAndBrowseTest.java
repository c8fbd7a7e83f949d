/*
 * Checks the app end to end under Robolectric through AppTest's helpers. It covers the first start
 * with its news dialog and opening each supported input through the system picker, the app's own
 * file browser and the emulator's folder. It also covers the dialog shown when the emulator's
 * files are missing, moving into and out of objects, and the info dialog for a real and a graphic.
 * Every file is built with Nibbles, so each assertion can be traced from the bytes written to the
 * names shown.
 */
package com.lanroro.droid48reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 6: start, open through the system picker, through the app's own browser and from
 * the emulator's folder, browse, and the object info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAndBrowseTest extends AppTest {

    @Test
    public void startShowsAnEmptyBrowserAndTheNewsOnce() {
        setting(R.string.SettingsShowImportantNewsKey, true);
        startAsIs();

        assertEquals(Arrays.asList(""), path());
        assertEquals(0, grid().size());
        assertEquals(string(R.string.importantNewsTitle), title(dialog()));

        AlertDialog news = dialog();
        news.dismiss();
        // Restarting after the news was dismissed shows no new dialog, so the latest dialog is
        // still the dismissed one.
        startAsIs();
        assertSame(news, dialog());
    }

    @Test
    public void openThroughThePickerTellsTheFormatsApart() throws Exception {
        start();
        // The picker route reads files through DocumentsProvider, so this test grants no storage
        // permission.
        File folder = RuntimeEnvironment.getApplication().getCacheDir();

        openDocument(write(folder, "real.hp", Nibbles.ONE_AND_HALF.hpFile()));
        assertEquals(Arrays.asList("real.hp"), path());
        assertEquals(Arrays.asList("1.5"), names());
        assertEquals(string(R.string.TypeNameReal), ObjectTypes.getString(ObjectTypes.typeOf(grid().get(0)).nameResId));

        // A port dump stored one nibble per byte is packed first.
        openDocument(write(folder, "port", new Nibbles().add(Nibbles.TWO).add(Nibbles.ONE_AND_HALF).nibbles()));
        assertEquals(Arrays.asList("2", "1.5"), names());

        // A system RAM dump: its stack refers to an object in that RAM.
        openDocument(write(folder, "dump", Nibbles.pack(Nibbles.ramWithStackAndPort())));
        assertEquals(Arrays.asList(string(R.string.SystemRam)), names());
        tap(string(R.string.SystemRam));
        tap(string(R.string.TypeNameStack));
        assertEquals(Arrays.asList("1.5"), names());

        // The same RAM wrapped in an emulator state document opens as a machine with system RAM
        // and port 0, and port 0 holds the object 2.
        openDocument(write(folder, "state.e48", Nibbles.stateDocument('G', Nibbles.ramWithStackAndPort())));
        assertEquals(Arrays.asList(string(R.string.DisplayNameMachine)), path());
        assertEquals(Arrays.asList(string(R.string.SystemRam), "Port 0"), names());
        tap("Port 0");
        assertEquals(Arrays.asList("2"), names());

        // 8388609 bytes is one byte past 8 MiB, and the file is refused with a toast that names
        // it.
        openDocument(write(folder, "huge", new byte[8388609]));
        assertEquals(String.format(string(R.string.dialogOpenFileTooLarge), "huge"), toast());
    }

    @Test
    public void openThroughTheAppsOwnBrowser() throws Exception {
        write(storage(), "two.hp", Nibbles.TWO.hpFile());
        start();
        grantStorage();

        menu(R.id.MenuOpenFileOld);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request carries mode 1 in this extra. The same intent starts FileSystemActivity, so
        // it runs as the app would start it.
        assertEquals(1, request.getIntExtra("com.lanroro.droid48reader.FileSystemActivity.Mode", 0));

        ActivityController<FileSystemActivity> browser = Robolectric.buildActivity(FileSystemActivity.class, request).setup();
        GridView files = browser.get().findViewById(R.id.fileSystemList);
        // Clicking position 0 picks the first file listed, here two.hp, and the browser then
        // finishes with its result.
        files.performItemClick(null, 0, 0);
        assertTrue(browser.get().isFinishing());

        answer(request, Activity.RESULT_OK, shadowOf(browser.get()).getResultIntent());
        assertEquals(Arrays.asList("two.hp"), path());
        assertEquals(Arrays.asList("2"), names());
    }

    @Test
    public void readTheEmulatorsFiles() throws Exception {
        start();
        grantStorage();

        menu(R.id.MenuDroid48Reload);
        assertEquals(string(R.string.errorDialogNoDroid48FilesTitle), title(dialog()));

        // These files are written after the first reload, so that reload found none. The empty
        // port1 adds no item, so the machine lists only system RAM and the port 0 held in that
        // RAM.
        write(new File(storage(), ".hp48"), "ram", Nibbles.pack(Nibbles.ramWithStackAndPort()));
        write(new File(storage(), ".hp48"), "port1", new byte[0]);
        menu(R.id.MenuDroid48Reload);
        assertEquals(Arrays.asList(string(R.string.DisplayNameMachine)), path());
        assertEquals(Arrays.asList(string(R.string.SystemRam), "Port 0"), names());
    }

    @Test
    public void noFilesDialogOrdersItsFixesByStorageState() {
        start();
        grantStorage();
        String save = String.format(string(R.string.errorDialogFixSaveDroid48Files), string(R.string.MenuDroid48Launch));
        String install = string(R.string.errorDialogFixInstallDroid48);
        String usb = string(R.string.errorDialogFixUnplugUsb);
        String card = string(R.string.errorDialogFixInstallSdCard);

        menu(R.id.MenuDroid48Reload);
        // With storage mounted, the dialog shows the singular message and the install suggestion
        // unnumbered. The other suggestions follow, numbered 1 to 3 in the order save, unplug USB,
        // insert card.
        assertEquals(string(R.string.errorDialogNoDroid48FilesMessageSingular) + "\n\n" + install + "\n\n"
                + string(R.string.errorDialogNoDroid48FilesMessageOtherFixes)
                + "\n\n1.  " + save + "\n\n2.  " + usb + "\n\n3.  " + card + "\n", noFilesText());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        menu(R.id.MenuDroid48Reload);
        // Shared storage moves the unplug-USB suggestion to the unnumbered first place.
        assertTrue(noFilesText().startsWith(string(R.string.errorDialogNoDroid48FilesMessageSingular) + "\n\n" + usb + "\n\n"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu(R.id.MenuDroid48Reload);
        // Removed storage gives the plural message and numbers every suggestion, card and install
        // first. The numbering runs on past the other-suggestions line.
        assertEquals(string(R.string.errorDialogNoDroid48FilesMessagePlural) + "\n\n1.  " + card + "\n\n2.  " + install + "\n\n"
                + string(R.string.errorDialogNoDroid48FilesMessageOtherFixes)
                + "\n\n3.  " + save + "\n\n4.  " + usb + "\n", noFilesText());
    }

    private String noFilesText() {
        // The title and the two button labels are TextViews too, so they are stripped to leave
        // only the message and the suggestions.
        return text(dialog()).replace(string(R.string.errorDialogNoDroid48FilesTitle) + "\n", "")
                .replace(string(R.string.MenuDroid48Install) + "\n", "")
                .replace(string(R.string.genericDialogButtonDismiss) + "\n", "");
    }

    @Test
    public void browseIntoObjectsAndBackUp() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // The file holds two top-level objects: a list of 2 and X, and a directory with no name of
        // its own, which is shown as "objects.hp 2".
        Nibbles list = new Nibbles().tag(10868).add(Nibbles.TWO).add(Nibbles.globalName("X")).tag(12587);
        byte[] file = new Nibbles().add(list).add(Nibbles.directory()).hpFile();
        start();
        openDocument(write(folder, "objects.hp", file));
        assertEquals(Arrays.asList(string(R.string.TypeNameList), "objects.hp 2"), names());

        tap(string(R.string.TypeNameList));
        assertEquals(Arrays.asList("objects.hp", string(R.string.TypeNameList)), path());
        assertEquals(Arrays.asList("2", "X"), names());

        Spinner spinner = activity.findViewById(R.id.MemoryPath);
        // Choosing the first path entry returns to the file's top level and drops the List entry.
        spinner.setSelection(0);
        idle();
        assertEquals(Arrays.asList("objects.hp"), path());

        // Hidden structures are left out while the setting is off.
        tap("objects.hp 2");
        // The directory lists its entries last first, H before A. The unnamed subdirectory counts
        // as a hidden structure here and is left out.
        assertEquals(Arrays.asList("H", "A"), names());
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("objects.hp"), path());

        setting(R.string.SettingsShowHiddenStructuresKey, true);
        // After the setting changes, the test starts the activity again and reopens the file. The
        // unnamed subdirectory then appears as an empty name between H and A.
        start();
        openDocument(write(folder, "objects.hp", file));
        tap("objects.hp 2");
        assertEquals(Arrays.asList("H", "", "A"), names());
    }

    @Test
    public void infoDialogShowsTheObjectAndCopiesItsText() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        start();
        openDocument(write(folder, "real.hp", Nibbles.ONE_AND_HALF.hpFile()));
        tap("1.5");

        View info = dialog().findViewById(R.id.dialogInfo);
        String text = ((TextAndGraphicView) info).getText().toString();
        // The size of 10.5 bytes comes from the real's 21 nibbles, and the CRC text is formatted
        // from the object's data value.
        assertEquals("Name: 1.5\n\nType: Real (type 0)\n\nSize: "
                + String.format(string(R.string.SizeInBytes), 10.5f) + "\n\nCRC: "
                + String.format(string(R.string.dialogTextCrcFormatted), grid().get(0).getDataValue())
                + "\n\nContains: 0 objects\n\nSavable: Yes\n\nPath: /\n\nContents: 1.5", text);
        assertEquals(View.GONE, dialog().findViewById(R.id.dialogFileFormats).getVisibility());

        // Clicking the info text copies all of it to the clipboard and shows a toast.
        info.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.dialogCopiedToClipboard), toast());

        // A graphic 3 pixels wide with rows 0b101 and 0b010: pixels 0 and 2 of row 0 and pixel 1
        // of row 1 are on.
        openDocument(write(folder, "grob.hp", Nibbles.graphic(3, 0b101, 0b010).hpFile()));
        longPressFirst();
        // Index 3 of getCompoundDrawables is the bottom drawable, which holds the picture.
        Bitmap image = ((BitmapDrawable) ((TextAndGraphicView) dialog().findViewById(R.id.dialogInfo))
                .getCompoundDrawables()[3]).getBitmap();
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // In the colors in use here, pixels that are on are black and pixels that are off are
        // white.
        assertEquals(android.graphics.Color.BLACK, image.getPixel(0, 0));
        assertEquals(android.graphics.Color.WHITE, image.getPixel(1, 0));
        assertEquals(android.graphics.Color.BLACK, image.getPixel(1, 1));
        // The file formats part is hidden for the real and shown for the graphic.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.dialogFileFormats).getVisibility());
    }
}
