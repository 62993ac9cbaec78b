package com.elmelix.appstechstudio.ah.nnvideoeditor.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves a picked Uri to the file path behind it.
 */
public class UriPathUtil {

    /**
     * The video a picker returned: its data Uri, or the first of several picked at once, which
     * come as ClipData with no data Uri; null when there is neither.
     */
    public static Uri getPickedUri(Intent data) {
        if (data.getData() == null && data.getClipData() != null) {
            return data.getClipData().getItemAt(0).getUri();
        }
        return data.getData();
    }

    /**
     * A file Uri gives its path, a content Uri the _data column its provider holds for it (a media
     * provider document is looked up in MediaStore by its id). Anything else gives "", which names
     * no existing file.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("image".equals(split[0])) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            selection = "_id=?";
            selectionArgs = new String[]{split[1]};
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                MessageUtil.log("Cannot resolve " + uri + ": " + e.getMessage());
            }
        }
        return "";
    }
}
