// Stands in for the phone's media store (MediaStore's authority "media"), images only, in SQLite, with the files under external storage.
package standin;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.robolectric.Robolectric;
import static org.robolectric.Shadows.shadowOf;

public class MediaStoreProvider extends ContentProvider {
    private static final String IMAGES = "images";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", 0); // any volume name
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", 1);
    }

    private SQLiteDatabase db;
    private int requests;

    /** Registers the stand-in under MediaStore.AUTHORITY, as the device has it. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Plays the user's "Allow" in the system's delete confirmation; returns the rows deleted. */
    public static int confirmDeleteRequest(Context context, PendingIntent request) {
        ClipData clip = shadowOf(request).getSavedIntent().getClipData();
        int n = 0;
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            n += context.getContentResolver().delete(clip.getItemAt(i).getUri(), null, null);
        }
        return n;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null); // in-memory
        db.execSQL("CREATE TABLE " + IMAGES + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Media.DATA + " TEXT, " + Media.DISPLAY_NAME + " TEXT, " + Media.MIME_TYPE + " TEXT, "
                + Media.RELATIVE_PATH + " TEXT, " + Media.DATE_ADDED + " INTEGER, " + Media.DATE_TAKEN + " INTEGER)");
        return true;
    }

    private static boolean isItem(Uri uri) {
        int m = MATCHER.match(uri);
        if (m < 0) throw new IllegalArgumentException(uri.toString());
        return m == 1;
    }

    /** The selection, narrowed to the id of an item uri. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    /** The selection args, with the id of an item uri first. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        String[] a = selectionArgs == null ? new String[0] : selectionArgs, all = new String[a.length + 1];
        all[0] = String.valueOf(ContentUris.parseId(uri));
        System.arraycopy(a, 0, all, 1, a.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String order = TextUtils.isEmpty(sortOrder) ? null : sortOrder + ", _id DESC"; // ties: newest first
        return db.query(IMAGES, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String name = v.getAsString(Media.DISPLAY_NAME);
        name = TextUtils.isEmpty(name) ? "IMG.jpg" : name.replace('/', '_'); // a file name, as the device makes it
        String rel = v.getAsString(Media.RELATIVE_PATH);
        rel = TextUtils.isEmpty(rel) ? Environment.DIRECTORY_PICTURES + "/" : rel.endsWith("/") ? rel : rel + "/";
        // Two inserts with the same name and path share one file here, as createNewFile keeps an
        // existing file, where the media store makes the second name unique.
        File file = new File(Environment.getExternalStorageDirectory(), rel + name);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) { return null; }
        long now = System.currentTimeMillis();
        v.put(Media.DISPLAY_NAME, name);
        v.put(Media.RELATIVE_PATH, rel);
        v.put(Media.DATA, file.getAbsolutePath());
        v.put(Media.DATE_ADDED, now / 1000);
        if (v.getAsLong(Media.DATE_TAKEN) == null) v.put(Media.DATE_TAKEN, now);
        long id = db.insert(IMAGES, null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the media store accepts updates such as a new display
        // name or clearing IS_PENDING.
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes any row here, while under scoped storage the media store refuses another app's items
     * without a delete request.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        try (Cursor c = db.query(IMAGES, new String[]{Media.DATA}, where, args, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete(IMAGES, where, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{Media.DATA}, null, null, null)) {
            if (!isItem(uri) || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** An item's MIME type, so typed opens ("image/*", as ImageDecoder asks) succeed. */
    @Override
    public String getType(Uri uri) {
        if (!isItem(uri)) return "vnd.android.cursor.dir/image";
        try (Cursor c = query(uri, new String[]{Media.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** MediaStore.createDeleteRequest: uris in a ClipData, a confirmation PendingIntent back. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return null;
        Intent confirm = new Intent("android.provider.action.DELETE_CONFIRMATION");
        confirm.setClipData(extras.getParcelable("clip_data", ClipData.class));
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), ++requests, confirm,
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
