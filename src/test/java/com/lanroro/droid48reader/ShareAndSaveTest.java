package com.lanroro.droid48reader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import app.zip.RepairedZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 9: share an object, save it into a folder picked in the app's browser, and save it
 * through the create-document picker.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndSaveTest extends AppTest {
    private final File folder = RuntimeEnvironment.getApplication().getCacheDir();
    private final byte[] realFile = Nibbles.ONE_AND_HALF.hpFile();

    private void openAndShowInfo(byte[] file) throws Exception {
        openDocument(write(folder, "object.hp", file));
        longPressFirst();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsAZipOrAPngThroughTheFileProvider() throws Exception {
        start();
        openAndShowInfo(realFile);
        press(DialogInterface.BUTTON_NEUTRAL);

        Intent share = shared();
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(activity.getPackageName() + ".droid48ReaderFileProvider", uri.getAuthority());
        ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("1.5.hp", entry.getName());
        assertArrayEquals(realFile, zip.readAllBytes());
        assertTrue(new File(activity.getExternalCacheDir(), "1.5.zip").exists());

        openAndShowInfo(Nibbles.graphic(3, 0b101, 0b010).hpFile());
        ((Spinner) dialog().findViewById(R.id.dialogFileFormats)).setSelection(1);
        press(DialogInterface.BUTTON_NEUTRAL);
        share = shared();
        assertEquals("image/png", share.getType());
        Bitmap png = BitmapFactory.decodeStream(
                activity.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(3, png.getWidth());
        assertEquals(2, png.getHeight());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openAndShowInfo(realFile);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(string(R.string.noshareTitle), title(dialog()));
        assertTrue(text(dialog()).contains(String.format(string(R.string.noshareMessage),
                string(R.string.SdCardStateRemoved) + "\n\n" + string(R.string.errorDialogFixInstallSdCard))));
    }

    @Test
    public void saveIntoAFolderPickedInTheBrowser() throws Exception {
        start();
        grantStorage();
        openAndShowInfo(realFile);
        press(DialogInterface.BUTTON_NEGATIVE);

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, request.getIntExtra("com.lanroro.droid48reader.FileSystemActivity.Mode", 0));
        ActivityController<FileSystemActivity> browser = Robolectric.buildActivity(FileSystemActivity.class, request).setup();
        browser.get().findViewById(R.id.fileSystemButton1).performClick();
        answer(request, Activity.RESULT_OK, shadowOf(browser.get()).getResultIntent());
        assertArrayEquals(realFile, Files.readAllBytes(new File(storage(), "1.5.hp").toPath()));

        // The object is looked up again by its id: after another file is opened, it is gone.
        openAndShowInfo(realFile);
        press(DialogInterface.BUTTON_NEGATIVE);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        openDocument(write(folder, "other.hp", Nibbles.TWO.hpFile()));
        answer(request, Activity.RESULT_OK, new Intent(request)
                .putExtra("com.lanroro.droid48reader.FileSystemActivity.FolderPath", storage().getAbsolutePath()));
        assertEquals(String.format(string(R.string.dialogSaveFileFailure), new File(storage(), "1.5.hp").getAbsolutePath()), toast());
    }

    @Test
    public void saveThroughTheCreateDocumentPicker() throws Exception {
        start();
        openAndShowInfo(realFile);
        press(DialogInterface.BUTTON_POSITIVE);

        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("1.5.hp", picker.getStringExtra(Intent.EXTRA_TITLE));
        File target = write(folder, "saved.hp", new byte[0]);
        answer(picker, Activity.RESULT_OK, new Intent().setData(DocumentsProvider.uriOf(target)));
        assertArrayEquals(realFile, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void saveButtonsNeedBytesAndASafeObject() throws Exception {
        start();
        openDocument(write(folder, "dump", Nibbles.pack(Nibbles.ramWithStackAndPort())));
        longPressFirst();
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(text(dialog()).contains("Savable: No"));

        byte[] reference = new Nibbles().tag(10868).tag(0x12345).tag(12587).hpFile();
        openDocument(write(folder, "ref.hp", reference));
        tap(string(R.string.TypeNameList));
        longPressFirst();
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            assertFalse(dialog().getButton(button).isEnabled());
        }

        setting(R.string.SettingsCanSaveTheUnsafeKey, true);
        start();
        openDocument(write(folder, "ref.hp", reference));
        tap(string(R.string.TypeNameList));
        longPressFirst();
        assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(text(dialog()).contains("Savable: " + string(R.string.dialogTextSavableUnsafe)));
    }

    @Test
    public void fileNamesLoseTheCharactersFilesCannotHold() {
        assertEquals("A_B_C_d_e_f_g_h_i_j_k", Droid48ReaderActivity.sanitizeFileName("A/B:C\"d*e<f>g?h\\i|j\u0001k"));
        assertEquals("\u03c0 r\u00b2.hp", Droid48ReaderActivity.sanitizeFileName("\u03c0 r\u00b2.hp"));
        for (int c : new int[]{0, 31, 127, '"', '*', '/', ':', '<', '>', '?', '\\', '|'}) {
            assertFalse(Droid48ReaderActivity.isValidFileNameChar(c));
        }
        for (int c : new int[]{' ', '.', '-', 'a', 128, 0x2220}) {
            assertTrue(Droid48ReaderActivity.isValidFileNameChar(c));
        }
    }

    @Test
    public void zipRepairSetsTheNameFlagInBothHeaders() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        zip.putNextEntry(new ZipEntry("\u03c0.hp"));
        zip.write(new byte[]{1, 2, 3});
        zip.close();
        byte[] data = zipped.toByteArray();
        int central = data.length - 22 - 46 - "\u03c0.hp".getBytes("UTF-8").length;
        assertEquals(0x08, data[7] & 0x08);
        assertEquals(0x08, data[central + 9] & 0x08);
        data[7] &= ~0x08;

        ByteArrayOutputStream repaired = new ByteArrayOutputStream();
        RepairedZipOutputStream out = new RepairedZipOutputStream(repaired);
        out.write(data, 0, data.length);
        out.close();
        byte[] fixed = repaired.toByteArray();
        assertEquals(0x08, fixed[7] & 0x08);
        data[7] |= 0x08;
        assertArrayEquals(data, fixed);
        assertEquals("\u03c0.hp", new ZipInputStream(new java.io.ByteArrayInputStream(fixed)).getNextEntry().getName());
    }
}
