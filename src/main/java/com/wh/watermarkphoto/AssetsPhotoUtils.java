/*
 * Reads the device's MediaStore image collection one page at a time, newest added first, and
 * deletes single images. Every read first checks the image-read permission that matches the
 * running API level. getPhotosByPageSync does all the querying. The async and first-photo helpers
 * reuse it, and the async ones run on a shared single worker thread and post their results back to
 * the main looper. Deletion removes the row directly below API 30; from API 30 it starts a system
 * confirmation whose result reaches the calling Activity under REQUEST_DELETE_PHOTO.
 */
package com.wh.watermarkphoto;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetsPhotoUtils {
    /**
     * Request code handed to startIntentSenderForResult in deletePhoto, so the Activity's result
     * handler can tell the delete confirmation's outcome apart from other results.
     */
    public static final int REQUEST_DELETE_PHOTO = 2001;
    /**
     * Always invoked on the main thread; the list is empty, not null, when permission is missing
     * or the query fails.
     */
    public interface PhotoLoadCallback {
        void onResult(List<PhotoItem> photoItems);
    }

    /**
     * dateAdded and dateTaken hold the raw MediaStore column values exactly as the cursor returned
     * them.
     */
    public static class PhotoItem {
        public Uri uri;
        public long dateAdded;
        public long dateTaken;
        public PhotoItem(Uri uri, long dateAdded, long dateTaken) {
            this.uri = uri;
            this.dateAdded = dateAdded;
            this.dateTaken = dateTaken;
        }
    }

    /**
     * From API 33 (TIRAMISU) image access is granted through READ_MEDIA_IMAGES, and earlier levels
     * use READ_EXTERNAL_STORAGE, so the check and the request always name the same permission.
     */
    public static String getGalleryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }

    public static boolean hasGalleryPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, getGalleryPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns at once; the grant result arrives later in the Activity's permission callback under
     * requestCode.
     */
    public static void requestGalleryPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{getGalleryPermission()}, requestCode);
    }

    /**
     * A single worker means async page loads run one at a time in submission order; the handler
     * moves each callback onto the UI thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pages are zero-based; this runs the query on the calling thread, so the async wrapper should
     * be used from the UI thread.
     */
    public static List<PhotoItem> getPhotosByPageSync(Context context, int page, int pageSize) {
        List<PhotoItem> photoList = new ArrayList<>();
        if (!hasGalleryPermission(context)) return photoList;

        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_TAKEN
        };
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try (Cursor cursor = resolver.query(collection, projection, null, null, sortOrder)) {
            if (cursor == null) return photoList;
            // Example: page 2 with pageSize 20 gives offset 40; with 45 images the cursor starts
            // at row 40 and 5 items come back, and with exactly 40 images the list is empty.
            int offset = page * pageSize;
            if (offset >= cursor.getCount()) return photoList;
            if (!cursor.moveToPosition(offset)) return photoList;

            int idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dateAddedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int dateTakenCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
            int count = 0;
            // The row at offset is already current, so it is read before moving. The loop ends
            // when rows run out or pageSize items are collected; because the body runs once first,
            // pageSize 0 still yields one item.
            do {
                long id = cursor.getLong(idCol);
                Uri itemUri = ContentUris.withAppendedId(collection, id);
                long dateAdded = cursor.getLong(dateAddedCol);
                long dateTaken = cursor.getLong(dateTakenCol);
                photoList.add(new PhotoItem(itemUri, dateAdded, dateTaken));
                count++;
            } while (cursor.moveToNext() && count < pageSize);
        } catch (Exception e) {
            // Any failure, such as a missing column or a provider error, is only printed, and the
            // items collected so far are returned.
            e.printStackTrace();
        }
        return photoList;
    }

    /**
     * The callback receives the empty list when permission is missing, just as the sync call
     * returns it.
     */
    public static void getPhotosByPageAsync(Context context, int page, int pageSize, PhotoLoadCallback callback) {
        executor.execute(() -> {
            final List<PhotoItem> result = getPhotosByPageSync(context, page, pageSize);
            mainHandler.post(() -> callback.onResult(result));
        });
    }

    /**
     * Returns the most recently added image, or null when there are none or permission is missing;
     * blocks the calling thread.
     */
    public static PhotoItem getFirstPhoto(Context context) {
        List<PhotoItem> list = getPhotosByPageSync(context, 0, 1);
        if (list.isEmpty()) return null;
        return list.get(0);
    }

    public static void getFirstPhotoAsync(Context context, PhotoLoadCallback callback) {
        getPhotosByPageAsync(context, 0, 1, callback);
    }

    /**
     * On API 30 and above this only starts the confirmation and returns; whether the image was
     * removed is known only in the Activity's result callback.
     */
    public static void deletePhoto(Context context, Uri photoUri) {
        if (photoUri == null) {
            Toast.makeText(context, "照片 Uri 为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Below API 30 the row is deleted directly. From 30 on, the user must confirm through a
        // system delete request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                // Zero rows means no image matched the Uri.
                int rowsDeleted = context.getContentResolver().delete(photoUri, null, null);
                if (rowsDeleted > 0) {
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                }
            } catch (SecurityException e) {
                // Thrown when the app may not delete this image; the user sees a toast instead of
                // a crash.
                e.printStackTrace();
                Toast.makeText(context, "没有权限删除照片", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                ArrayList<Uri> uriList = new ArrayList<>();
                uriList.add(photoUri);
                PendingIntent pi = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The PendingIntent opens the system dialog for every Uri in the list, here
                    // just the one.
                    pi = MediaStore.createDeleteRequest(context.getContentResolver(), uriList);
                    // Only an Activity can start the request for a result; with any other Context
                    // the request is built but never shown.
                    if (context instanceof Activity) {
                        ((Activity) context).startIntentSenderForResult(
                                pi.getIntentSender(),
                                REQUEST_DELETE_PHOTO,
                                null, 0, 0, 0
                        );
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "删除失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
