/*
 * Drives the photo preview pager and the day-grouped all-photos grid against images written into
 * the media store under Robolectric. The tests check paging, deletion, grouping by day, decode
 * sampling and threading. Each photo is a blank JPEG whose width encodes its insertion order, so
 * the size of a shown bitmap tells which photo a page or cell holds. The helpers reach views
 * through RecyclerView holders and poll with Device.waitFor, because loading and decoding finish
 * asynchronously. Results between activities are recorded by the shadows but not delivered, so
 * each test hands them back itself with receiveResult or onActivityResult.
 */
package com.wh.watermarkphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import host.CameraScreen;
import host.Device;
import standin.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/** The preview and the all-photos grid over the media store stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // photos are told apart by their decoded width
public class GalleryTest {
    /**
     * Counter for unique display names. JUnit makes a fresh instance per test, so numbering
     * restarts with every test.
     */
    private int count;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Before
    public void setUp() {
        Device.install();
    }

    /** A w x h JPEG in the media store, taken at the given time (null: now). */
    private Uri photo(int w, int h, Long taken) throws Exception {
        ContentValues v = new ContentValues();
        v.put(Media.MIME_TYPE, "image/jpeg");
        v.put(Media.DISPLAY_NAME, "p" + ++count + ".jpg"); // default names would clash
        // With null no DATE_TAKEN is written at all, so grouping has to fall back on the date
        // added; 0L is written as a real value.
        if (taken != null) v.put(Media.DATE_TAKEN, taken);
        Uri uri = cr.insert(Media.EXTERNAL_CONTENT_URI, v);
        // The JPEG is compressed straight into the row's stream, so the stored file decodes to
        // exactly w x h; the quality setting does not change the size the tests compare.
        try (OutputStream os = cr.openOutputStream(uri)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return uri;
    }

    /**
     * Reads the DATA column, the file path behind the row, so a test can check the file on disk
     * after a delete. The row must exist for moveToFirst and getString to succeed.
     */
    private String path(Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Casts without checking, so a BitmapDrawable must be in place; the grid's placeholder reads
     * as 96x96, which tests wait to see replaced.
     */
    private static String size(ImageView v) {
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    private static RecyclerView pages(Activity preview) {
        // ViewPager2 keeps its pages in an inner RecyclerView as child 0; going through it gives
        // the tests the page holders and the adapter.
        return (RecyclerView) ((ViewPager2) preview.findViewById(R.id.viewPager)).getChildAt(0);
    }

    private static String shown(Activity preview, int pos) {
        return size(row(pages(preview), pos).findViewById(R.id.image_preview));
    }

    private static View row(RecyclerView grid, int pos) {
        // Polls until a holder is bound at pos. The returned view belongs to that holder only
        // until it is recycled for another position.
        Device.waitFor(() -> grid.findViewHolderForAdapterPosition(pos) != null);
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String header(RecyclerView grid, int pos) {
        // Joins a header row's date text and count text into one string, the form the assertions
        // compare against.
        View r = row(grid, pos);
        return ((TextView) r.findViewById(R.id.date_text)).getText() + ""
                + ((TextView) r.findViewById(R.id.photo_count)).getText();
    }

    private void grantGallery() {
        // Grants the permission the app itself reports as needed, so the screens load without
        // asking.
        shadowOf(app).grantPermissions(AssetsPhotoUtils.getGalleryPermission());
    }

    @Test
    public void previewPagesDeletesAndRefreshesThumbnail() throws Exception {
        Uri newest = null;
        // The newest of the twelve is photo 11, which is 21 wide; the oldest is 10 wide.
        for (int i = 0; i < 12; i++) newest = photo(10 + i, 8, null); // photo i is 10+i wide
        File file = new File(path(newest));
        // The camera screen's gallery shortcut starts the preview for a result; the test takes
        // that intent from the shadow and builds the preview from it.
        CameraScreen screen = CameraScreen.open(CameraScreen.pageOptions());
        screen.activity.findViewById(R.id.show_total_layout).performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen.activity).getNextStartedActivityForResult();
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, open.intent).setup().get();
        Device.answerPermissions(preview, true); // the gallery permission
        RecyclerView.Adapter<?> adapter = pages(preview).getAdapter();
        // Only the first page of ten loads at first, newest first, so position 0 shows the 21-wide
        // photo.
        assertTrue(Device.waitFor(() -> adapter.getItemCount() == 10));
        assertEquals("21x8", shown(preview, 0));

        ViewPager2 pager = preview.findViewById(R.id.viewPager);
        pager.setCurrentItem(7, false); // near the end of the first page
        // Reaching position 7 of 10 loads the next page, which holds the remaining two photos: 10
        // + 2 = 12.
        assertTrue(Device.waitFor(() -> adapter.getItemCount() == 12));
        pager.setCurrentItem(11, false);
        assertEquals("10x8", shown(preview, 11)); // the oldest

        pager.setCurrentItem(0, false);
        // Deleting the shown photo goes through a system confirmation. The activity sends an
        // IntentSender for request code 2001 whose ClipData names the photo's uri.
        preview.findViewById(R.id.del_layout).performClick();
        ShadowActivity.IntentSenderRequest ask = shadowOf(preview).getLastIntentSenderRequest();
        assertEquals(2001, ask.requestCode);
        PendingIntent pi = ((RoboIntentSender) ask.intentSender).getPendingIntent();
        assertEquals(newest, shadowOf(pi).getSavedIntent().getClipData().getItemAt(0).getUri());
        assertEquals(1, MediaStoreProvider.confirmDeleteRequest(preview, pi)); // the user allows it
        // The confirmed delete removes the file itself, not only the row.
        assertFalse(file.exists());
        // The result is delivered by hand. On RESULT_OK the preview drops the deleted item, which
        // leaves 11, and position 0 now holds the next newest photo, 20 wide.
        preview.onActivityResult(2001, Activity.RESULT_OK, null);
        assertEquals(11, adapter.getItemCount());
        assertEquals("20x8", shown(preview, 0));

        preview.onBackPressed(); // the system back
        assertTrue(preview.isFinishing());
        // The preview's result goes back to the camera screen, whose thumbnail must switch to the
        // new newest photo instead of the deleted one.
        shadowOf(screen.activity).receiveResult(open.intent, shadowOf(preview).getResultCode(),
                shadowOf(preview).getResultIntent());
        assertEquals("20x8", size(screen.activity.findViewById(R.id.preview_img)));
    }

    @Test
    public void gridByDayPagesAndTapShowsThePhoto() throws Exception {
        // Local noon on a fixed past day. Photos 0 to 22 get it; the two added last have no date
        // taken and so count as today.
        long may3 = new GregorianCalendar(2024, 4, 3, 12, 0).getTimeInMillis();
        for (int i = 0; i < 25; i++) photo(10 + i, 8, i < 23 ? may3 : null); // the 2 newest today
        grantGallery();
        CameraScreen screen = CameraScreen.open(CameraScreen.pageOptions());
        screen.activity.findViewById(R.id.show_total_layout).performClick();
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class,
                shadowOf(screen.activity).getNextStartedActivityForResult().intent).setup().get();
        // From the preview, the all-photos button starts the grid for a result.
        preview.findViewById(R.id.total_photo_layout).performClick();
        ShadowActivity.IntentForResult open = shadowOf(preview).getNextStartedActivityForResult();
        TotalPhotoActivity total = Robolectric.buildActivity(TotalPhotoActivity.class, open.intent).setup().get();
        RecyclerView grid = total.findViewById(R.id.photo_recycler_view);
        // The first page holds the 20 newest: 2 of today and 18 of the fixed day. The layout is
        // header 0, photos 1-2, header 3, then photos from 4.
        assertTrue(Device.waitFor(() -> grid.getAdapter().getItemCount() == 22)); // a page of 20, 2 headers
        assertEquals("今天(2)", header(grid, 0));
        assertEquals("2024年5月3日(18)", header(grid, 3));
        assertEquals(grid.getWidth(), row(grid, 3).getWidth()); // a header spans the row

        grid.scrollToPosition(21);
        // Scrolling to the last row loads the second page, the remaining 5 photos, all of the
        // fixed day: 25 photos + 2 headers = 27. No header is added because the day continues.
        assertTrue(Device.waitFor(() -> grid.getAdapter().getItemCount() == 27));
        grid.scrollToPosition(0);
        // The existing header's count rises from 18 to 23 once the second page joins its day.
        assertEquals("2024年5月3日(23)", header(grid, 3));

        // Position 16 minus the two headers before it is index 14 in newest-first order, which is
        // photo i = 24 - 14 = 10, so it is 20 wide.
        grid.scrollToPosition(16);
        row(grid, 16).performClick(); // the 15th newest, 20 px wide, beyond the preview's ten
        assertTrue(total.isFinishing());
        // The grid finishes with the chosen photo. Handed to the preview, it must page to index 14
        // even though the preview had loaded only ten, so the preview has to load further pages to
        // reach it.
        shadowOf(preview).receiveResult(open.intent, shadowOf(total).getResultCode(), shadowOf(total).getResultIntent());
        ViewPager2 pager = preview.findViewById(R.id.viewPager);
        assertTrue(Device.waitFor(() -> pager.getCurrentItem() == 14));
        assertEquals("20x8", shown(preview, 14));
    }

    /** Pages of ten over 25 rows: 10, 10, 5, none; together each row once, newest added first. */
    @Test
    public void pagesCoverTheStoreNewestFirst() throws Exception {
        List<Uri> added = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            if (i == 5) { // the rest a second later
                // DATE_ADDED has one-second resolution. The wait puts the last 20 photos in a
                // later second than the first 5, so the paging is tested both on distinct times
                // and on equal times.
                long s = System.currentTimeMillis() / 1000;
                Device.waitFor(() -> System.currentTimeMillis() / 1000 > s);
            }
            // Inserting at index 0 builds the expected list newest first.
            added.add(0, photo(10, 8, null));
        }
        grantGallery();
        List<Uri> paged = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        for (int p = 0; p < 4; p++) {
            // Synchronous paging by page index and size. Page 3 starts past the end and comes back
            // empty rather than failing.
            List<AssetsPhotoUtils.PhotoItem> page = AssetsPhotoUtils.getPhotosByPageSync(app, p, 10);
            sizes.add(page.size());
            page.forEach(item -> paged.add(item.uri));
        }
        assertEquals(List.of(10, 10, 5, 0), sizes);
        // Comparing the whole list proves that no row is repeated or skipped across page
        // boundaries, including among rows from the same second.
        assertEquals(added, paged);
    }

    @Test
    public void refusedGalleryPermissionClosesTheScreens() {
        // Both screens ask for the gallery permission on creation, and a refusal must finish each
        // of them.
        for (Class<? extends Activity> cls : List.of(PreviewImageActivity.class, TotalPhotoActivity.class)) {
            Activity a = Robolectric.buildActivity(cls).setup().get();
            Device.answerPermissions(a, false);
            assertTrue(cls.getSimpleName(), a.isFinishing());
        }
    }

    @Test
    public void groupsByLocalDayFallingBackToDateAdded() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed so that local days differ from UTC days. The finally block
        // restores it because the setting is JVM-wide and would carry into later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            long may4 = new GregorianCalendar(2024, 4, 4, 0, 30).getTimeInMillis(); // 3 May 16:30 UTC
            // In UTC this photo and the next fall on the same day, one hour apart. Locally they
            // straddle midnight, so grouping by local day must split them.
            photo(10, 8, may4 - 3600_000L); // 3 May 23:30 local
            photo(10, 8, may4);
            photo(10, 8, 0L); // no date taken: the date added (now) counts
            // No DATE_TAKEN at all, which also counts as today.
            photo(10, 8, null);
            grantGallery();
            RecyclerView grid = Robolectric.buildActivity(TotalPhotoActivity.class).setup().get()
                    .findViewById(R.id.photo_recycler_view);
            // Three day headers plus four photos: today (2), then each of the two local days with
            // one photo, newest day first.
            assertTrue(Device.waitFor(() -> grid.getAdapter().getItemCount() == 7));
            assertEquals("今天(2)", header(grid, 0));
            assertEquals("2024年5月4日(1)", header(grid, 3));
            assertEquals("2024年5月3日(1)", header(grid, 5));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A 200 px cell: 1600x1200 decodes at 1/4 (not smaller than the cell), 150x100 whole. */
    @Test
    public void gridCellsDecodeSampledForTheCell() throws Exception {
        // The small photo is added last, so it is the newest: it sits at position 1 under the
        // header and the large one at 2.
        photo(1600, 1200, null);
        photo(150, 100, null);
        grantGallery();
        RecyclerView grid = Robolectric.buildActivity(TotalPhotoActivity.class).setup().get()
                .findViewById(R.id.photo_recycler_view);
        ImageView small = row(grid, 1).findViewById(R.id.grid_image), big = row(grid, 2).findViewById(R.id.grid_image);
        // Polls until both cells show a decoded bitmap instead of the 96x96 placeholder.
        Device.waitFor(() -> !size(small).equals("96x96") && !size(big).equals("96x96")); // not the placeholder
        // 1600x1200 halved twice gives 400x300. Halving once more would give 200x150, whose height
        // of 150 is under the 200 px cell, so sampling stops at 1/4. 150x100 is already below the
        // cell and stays whole.
        assertEquals("400x300 150x100", size(big) + " " + size(small));
    }

    /** The grid's list changes on the UI thread only; a cell rebound before a decode ends keeps its photo. */
    @Test
    public void gridChangesOnTheUiThreadAndCellsKeepTheirPhoto() throws Exception {
        for (int i = 0; i < 20; i++) photo(10 + i, 8, null);
        grantGallery();
        List<Runnable> grouping = new ArrayList<>();
        // AsyncTask background work is collected here instead of run, so the test decides when the
        // grouping happens.
        ShadowPausedAsyncTask.overrideExecutor(grouping::add);
        RecyclerView grid = Robolectric.buildActivity(TotalPhotoActivity.class).setup().get()
                .findViewById(R.id.photo_recycler_view);
        assertTrue(Device.waitFor(() -> !grouping.isEmpty()));
        grouping.get(0).run(); // the grouping task's background part
        assertEquals(0, grid.getAdapter().getItemCount()); // untouched until the UI thread's notify
        // After the posted notify runs on the main thread: 20 photos of today under one header =
        // 21 rows.
        assertTrue(Device.waitFor(() -> grid.getAdapter().getItemCount() == 21));

        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(1);
        ImageView image = cell.itemView.findViewById(R.id.grid_image);
        Device.waitFor(() -> !size(image).equals("96x96"));
        String own = size(image);
        assertNull(grid.findViewHolderForAdapterPosition(20)); // never bound: its decode is not cached
        @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        adapter.bindViewHolder(cell, 20); // recycled for the oldest photo, whose decode starts
        adapter.bindViewHolder(cell, 1); // and back, from the cache
        // About a second of main-looper turns lets the decode started for position 20 finish and
        // post. If its result were applied to the rebound cell, the cell's size would change.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(own, size(image));
    }
}
