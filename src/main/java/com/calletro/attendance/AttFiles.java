package com.calletro.attendance;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The app's own file provider, content://com.calletro.attendance.palmcity.files/NAME,
 * read-only: update.apk from the cache dir for the installer, any other name from
 * the external files dir (files that saveFile() wrote before Android 10, for AttOpen).
 */
public class AttFiles extends ContentProvider {

    private static final String APK = "update.apk";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File dir = APK.equals(name) ? getContext().getCacheDir() : getContext().getExternalFilesDir(null);
        return ParcelFileDescriptor.open(new File(dir, name), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return APK.equals(uri.getLastPathSegment()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
