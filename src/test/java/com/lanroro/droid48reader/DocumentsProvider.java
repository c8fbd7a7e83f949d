/*
 * Plays the document provider in tests. uriOf turns a file into a content URI under AUTHORITY, and
 * the activity's query and openFile calls on that URI map its path straight back to the same file.
 * Only reading is served; inserts, updates and deletes change nothing.
 */
package com.lanroro.droid48reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The host's document picker side: serves any file as content://AUTHORITY/<absolute path>, with
 * the columns a document provider gives.
 */
public class DocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "host.documents";

    static Uri uriOf(File file) {
        return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(projection);
        // One row answers every query. The display name and size columns are filled from the file,
        // and any other requested column is 0.
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            row[i] = "_display_name".equals(projection[i]) ? file.getName()
                    : "_size".equals(projection[i]) ? (Object) file.length() : (Object) 0;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" into the flags that open needs.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
