/*
 * Maps an image URI to a file-system path. File URIs give their own path. Storage and media
 * document URIs from the document picker become a path or a MediaStore row. Other content URIs are
 * looked up in MediaStore's DATA column. A URI it cannot place gives null.
 */
package com.renrovan.tubik.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path behind a picked image's URI.
 */
public class ImageFilePath {
    public static String getPath(Context ctx, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {
            // Document ids look like "image:42" (media) or "primary:Pictures/a.jpg" (storage).
            String[] id = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is resolved: "primary:Pictures/a.jpg" becomes the
                // external storage directory plus "/Pictures/a.jpg", and any other volume gives
                // null.
                return "primary".equalsIgnoreCase(id[0])
                        ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(id[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Rebuilds a MediaStore row URI from the numeric part, e.g. "image:42" becomes the
                // images table with id 42.
                return getDataColumn(ctx, ContentUris.withAppendedId(contentUri, Long.parseLong(id[1])));
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(ctx, uri);
        }
        return null;
    }

    private static String getDataColumn(Context ctx, Uri uri) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = ctx.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor == null) return null;
        try {
            // Only the first row is read; an empty cursor gives null, and the cursor is closed in
            // either case.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        } finally {
            cursor.close();
        }
    }
}
