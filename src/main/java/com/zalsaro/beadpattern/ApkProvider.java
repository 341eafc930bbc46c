/*
 * Hands a downloaded update to the system installer: content://com.zalsaro.beadpattern.fileprovider/
 * <file name> opens, read only, the file of that name in Update.updateDir. Declared in the manifest
 * as not exported with grantUriPermissions, so only the installer that MainActivity grants the URI
 * to can read it.
 */
package com.zalsaro.beadpattern;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 把下载好的安装包交给系统安装器读取。 */
public class ApkProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = Update.updateDir(getContext());
        if (dir == null) throw new FileNotFoundException("存储不可用");
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
