/*
 * A content provider registered under the "media" authority that hands out a new id on each insert
 * and backs each id with its own file in the app's cache directory, which openFile opens and
 * delete removes. update reports one row, query returns null and getType always says image/jpeg.
 * install must run in a test before anything resolves that authority.
 */
package com.nordabex.velvetor.ui.sell;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test support: the device's media store (authority "media"), which Robolectric lacks, keeping
 * each inserted picture as a file: the sell screen saves its compressed pictures there
 * (MediaStore.Images.Media.insertImage) and the upload reads them back.
 */
public class TestMediaStore extends ContentProvider {
    /**
     * Per provider instance, ids count up from 1, so the first insert into a URI gets ".../1" and
     * the second ".../2".
     */
    private long next = 1;

    public static void install() {
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, next++);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), "media-store-" + uri.getLastPathSegment());
        // Write modes become "rwt", which creates the file and truncates it, so rewriting an id
        // replaces its bytes. Read modes pass through unchanged, so reading an id never written
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports one row only when a file existed for that id and was removed, else zero.
        return new File(getContext().getCacheDir(), "media-store-" + uri.getLastPathSegment()).delete() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
