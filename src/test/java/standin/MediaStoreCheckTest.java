package standin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import org.robolectric.RuntimeEnvironment;
import com.wh.watermarkphoto.AssetsPhotoUtils;
import com.wh.watermarkphoto.CameraHelper;
import com.wh.watermarkphoto.ImageUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaStoreCheckTest {
    private Uri insert(Application app) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, CameraHelper.getFileImageName(app));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String data(ContentResolver r, Uri uri) {
        try (Cursor c = r.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
    }

    @Test
    public void roundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver r = app.getContentResolver();
        assertNull(r.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null));
        MediaStoreProvider.install();
        Bitmap bmp = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xffff0000);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        assertTrue(bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos));
        byte[] jpeg = bos.toByteArray();

        Uri a = insert(app), b = insert(app);
        System.out.println("uris " + a + " " + b);
        assertTrue(a.toString().startsWith("content://media/external/images/media/"));
        for (Uri u : new Uri[]{a, b}) {
            try (OutputStream os = r.openOutputStream(u)) { os.write(jpeg); }
            String path = data(r, u);
            System.out.println("path " + path);
            assertTrue(path.contains("/DCIM/"));
            assertFalse(new File(path).getName().contains("/"));
            assertArrayEquals(jpeg, Files.readAllBytes(new File(path).toPath()));
        }
        assertEquals("image/jpeg", r.getType(a));

        // ImageUtil path: bitmap.compress through openOutputStream
        ImageUtil.saveImageToGallery(app, bmp);
        System.out.println("ImageUtil " + ImageUtil.hasSaveImagePath + " " + new File(ImageUtil.hasSaveImagePath).length());
        assertTrue(new File(ImageUtil.hasSaveImagePath).length() > 0);

        assertTrue(AssetsPhotoUtils.getPhotosByPageSync(app, 0, 10).isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        List<AssetsPhotoUtils.PhotoItem> page = AssetsPhotoUtils.getPhotosByPageSync(app, 0, 10);
        assertEquals(3, page.size());
        assertEquals(b, page.get(1).uri);
        assertEquals(a, page.get(2).uri);
        System.out.println("dates " + page.get(0).dateAdded + " " + page.get(0).dateTaken);
        assertTrue(page.get(0).dateTaken / 1000 - page.get(0).dateAdded <= 1);
        assertEquals(1, AssetsPhotoUtils.getPhotosByPageSync(app, 1, 2).size());

        // selection with args, on item uri
        try (Cursor c = r.query(a, null, MediaStore.Images.Media.MIME_TYPE + " = ?", new String[]{"image/jpeg"}, null)) {
            assertEquals(1, c.getCount());
            System.out.println("cols " + Arrays.toString(c.getColumnNames()));
        }
        try (Cursor c = r.query(MediaStore.Images.Media.getContentUri("external_primary"), null,
                MediaStore.Images.Media.MIME_TYPE + " = ?", new String[]{"image/png"}, null)) {
            assertEquals(0, c.getCount());
        }

        try (InputStream in = r.openInputStream(a)) {
            Bitmap decoded = BitmapFactory.decodeStream(in);
            assertEquals(20, decoded.getWidth());
            assertEquals(10, decoded.getHeight());
            System.out.println("pixel " + Integer.toHexString(decoded.getPixel(5, 5)));
        }
        ImageView iv = new ImageView(app);
        iv.setImageURI(a);
        assertNotNull(iv.getDrawable());
        System.out.println("drawable " + iv.getDrawable().getIntrinsicWidth());

        String pathA = data(r, a), pathB = data(r, b);
        ArrayList<Uri> list = new ArrayList<>();
        list.add(a);
        PendingIntent pi = MediaStore.createDeleteRequest(r, list);
        assertNotNull(pi);
        ArrayList<Uri> list2 = new ArrayList<>();
        list2.add(b);
        PendingIntent pi2 = MediaStore.createDeleteRequest(r, list2);
        assertNotSame(pi, pi2);
        assertEquals(1, MediaStoreProvider.confirmDeleteRequest(app, pi));
        assertFalse(new File(pathA).exists());
        assertTrue(new File(pathB).exists());
        try (Cursor c = r.query(a, null, null, null, null)) { assertEquals(0, c.getCount()); }
        assertEquals(2, AssetsPhotoUtils.getPhotosByPageSync(app, 0, 10).size());
        assertEquals(1, MediaStoreProvider.confirmDeleteRequest(app, pi2));
        assertFalse(new File(pathB).exists());
        assertEquals(1, r.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null));
    }
}
