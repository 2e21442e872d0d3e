/*
 * Serves files from the app's cache/share directory to other apps as read-only content URIs. Every
 * read path goes through file(Uri). It maps the URI path onto that directory and refuses anything
 * that does not resolve to an existing regular file directly inside it. getType guesses a MIME
 * type from the last segment's extension, and query reports only display name and size. insert,
 * update and delete change nothing and return null or 0.
 */
package com.valvilio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** يوزّع ملفات المشاركة (cache/share) للقراءة بس: content://com.valvilio.app.img/<name>. */
public class ShareProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /** Only a file directly inside cache/share is served. */
    File file(Uri u) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "share");
        String path = u.getPath() == null ? "" : u.getPath();
        File f = new File(dir, path);
        try {
            // Canonical paths collapse '..' and symlinks, so a decoded path like /../secret.txt
            // resolves to the cache root, whose parent is not dir, and is refused. A file in a
            // subfolder is refused too, because its parent is that subfolder. A failure to resolve
            // is reported the same way, as not found.
            if (!dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()) || !f.isFile())
                throw new FileNotFoundException(path);
        } catch (IOException e) { throw new FileNotFoundException(path); }
        return f;
    }

    @Override public String getType(Uri u) {
        // getFileExtensionFromUrl reads URL-style text, so the decoded segment is encoded back
        // first. For 'آية_1.png' this yields 'png', and the lowercased lookup gives image/png.
        String ext = MimeTypeMap.getFileExtensionFromUrl(u.getLastPathSegment() == null ? "" : Uri.encode(u.getLastPathSegment()));
        String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return t == null ? "application/octet-stream" : t;
    }

    /**
     * mode is ignored: every open is read-only, and a refused URI reaches the caller as
     * FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
        File f;
        // A refused URI yields a null cursor instead of an exception.
        try { f = file(u); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The size is the file's byte length at the moment of the query.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
