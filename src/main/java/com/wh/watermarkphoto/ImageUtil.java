/*
 * Bitmap and file helpers for the capture flow: decoding a capture file, optional scaling, writing
 * a bitmap into the shared image collection through MediaStore, and deleting a file.
 * hasSaveImagePath is static state shared by every caller. It only changes when a save gets as far
 * as reading back the new row's path, so after a save that stops early it still holds the previous
 * path.
 */
package com.wh.watermarkphoto;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {
    /**
     * File path of the last photo saveImageToGallery wrote, or null.
     */
    public static String hasSaveImagePath;

    /**
     * Decodes a capture file; null when it can't be read.
     */
    public static Bitmap compressImage2Bitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The bitmap scaled to w x h; with no target size it is returned as it is.
     */
    public static Bitmap scaleWithWH(Bitmap src, int w, int h) {
        // Example: w = 0 or h = -1 hands back src itself, and a null src returns null; otherwise
        // filtering is on, so a downscale is smoothed.
        if (src == null || w <= 0 || h <= 0) {
            return src;
        }
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * Writes the bitmap as a JPEG into the gallery's DCIM collection and keeps its file path in
     * hasSaveImagePath.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        // Takes a fresh name from CameraHelper, so two saves within the same second still get
        // different names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, CameraHelper.getFileImageName(context));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row; then nothing is written and
        // hasSaveImagePath keeps its value.
        if (uri == null) {
            return;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // JPEG at quality 100; try-with-resources closes the stream before the row is queried
            // back.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The DATA column gives the file path of the new row; when the cursor is null or empty the
        // path is not updated.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                hasSaveImagePath = cursor.getString(0);
            }
        }
    }

    public static void deleteFilePath(String path) {
        if (path != null) {
            // The result of delete is ignored, so a missing file goes unreported.
            new File(path).delete();
        }
    }
}
