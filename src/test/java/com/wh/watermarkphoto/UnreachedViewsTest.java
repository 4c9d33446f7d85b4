/*
 * Robolectric tests, run with native graphics, that build views on a fresh Activity and drive them
 * directly. LargeLogo is checked twice: once showing a PNG fetched from a throwaway local HTTP
 * server, and once being dragged and clamped by synthetic touches. WatermarkTopView is checked for
 * taking its title from the right MarkModel. Each PlatformApiForwarders helper is checked to build
 * or set the platform object its name describes. The logo tests need the view attached and
 * measured before they read positions, so every assertion about geometry comes after a wait for
 * layout.
 */
package com.wh.watermarkphoto;

import static androidx.tracing.PlatformApiForwarders.newDecoratedMediaCustomViewStyle;
import static androidx.tracing.PlatformApiForwarders.newRemoteUserInfo;
import static androidx.tracing.PlatformApiForwarders.newTouchDelegateInfo;
import static androidx.tracing.PlatformApiForwarders.newTracingConfigBuilder;
import static androidx.tracing.PlatformApiForwarders.saveAttributeDataForStyleable;
import static androidx.tracing.PlatformApiForwarders.setContentMimeTypes;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.sun.net.httpserver.HttpServer;
import host.Device;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Views and forwarders that nothing in the plug-in reaches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnreachedViewsTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own set-up
     * Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Makes a FrameLayout the activity's content and adds the logo with WRAP_CONTENT (-2) for both
     * sides, so the logo's size follows its image and it starts at left 0, top 0.
     */
    private LargeLogo addLogo() {
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        LargeLogo logo = new LargeLogo(activity);
        content.addView(logo, new FrameLayout.LayoutParams(-2, -2));
        return logo;
    }

    /**
     * Calls onTouchEvent directly, so touch listeners and parent dispatch are skipped. Down time
     * and event time are both now, and x and y are in the view's own coordinates.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void largeLogoShowsServedImageAndDragMovesIt() throws Exception {
        // A blank 40x30 bitmap encoded as PNG. The 40 and 30 come back in the size assertions
        // below.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 asks for any free port on loopback, and the real port is read back when building
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            LargeLogo logo = addLogo();
            MarkParamsModel model = new MarkParamsModel();
            model.setLargeLogo("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
            logo.setMarkParams(model);
            ImageView image = logo.findViewById(R.id.mark_logo);
            // Waits until the image view holds a decoded bitmap and the logo has a width. The
            // 40x30 checks then prove the served bytes were shown.
            assertTrue(Device.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && logo.getWidth() > 0));
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(40, shown.getWidth());
            assertEquals(30, shown.getHeight());

            // The drag from (5,5) to (25,45) is an offset of (20,40). From the starting position
            // (0,0), that gives left 20 and top 40.
            touch(logo, MotionEvent.ACTION_DOWN, 5, 5);
            touch(logo, MotionEvent.ACTION_MOVE, 25, 45);
            touch(logo, MotionEvent.ACTION_UP, 25, 45);
            logo.requestLayout(); // the position must outlive the next layout pass
            assertTrue(Device.waitFor(() -> !logo.isLayoutRequested()));
            assertEquals(20, logo.getLeft());
            assertEquals(40, logo.getTop());
        } finally {
            // Stopping with a delay of 0 in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void largeLogoDragIsClampedInsideScreen() {
        LargeLogo logo = addLogo();
        // Sets the bitmap straight on the markLogo field, so no server is needed and the size is
        // known at once.
        logo.markLogo.setImageBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertTrue(Device.waitFor(() -> logo.getWidth() > 0));
        int w = logo.getWidth(), h = logo.getHeight();
        // A one-element array, so the lambda can change the count.
        int[] clicks = {0};
        logo.setOnClickListener(v -> clicks[0]++);
        touch(logo, MotionEvent.ACTION_DOWN, 5, 5);
        touch(logo, MotionEvent.ACTION_UP, 5, 5); // a short tap
        assertEquals(1, clicks[0]);
        int screenW = logo.getResources().getDisplayMetrics().widthPixels;
        int screenH = logo.getResources().getDisplayMetrics().heightPixels;
        touch(logo, MotionEvent.ACTION_DOWN, 5, 5);
        // Without clamping this move gives left -10 and bottom screenH-170. The assertions expect
        // left 0 and bottom screenH-180, with the height unchanged. So the lower limit sits 180 px
        // above the screen's bottom edge.
        touch(logo, MotionEvent.ACTION_MOVE, -5, screenH - 165 - h); // 10 px past left and bottom
        assertEquals(0, logo.getLeft());
        assertEquals(w, logo.getRight());
        assertEquals(screenH - 180, logo.getBottom());
        assertEquals(h, logo.getHeight());
        // This move pushes right past screenW and top below 0. Both are pulled back while the
        // width and height are kept.
        touch(logo, MotionEvent.ACTION_MOVE, screenW + 15 - w, h - screenH + 175); // past right and top
        assertEquals(screenW, logo.getRight());
        assertEquals(w, logo.getWidth());
        assertEquals(0, logo.getTop());
        assertEquals(h, logo.getBottom());
    }

    @Test
    public void watermarkTopViewTitleComesFromMarkTitleName() {
        WatermarkTopView top = new WatermarkTopView(activity);
        MarkModel title = new MarkModel(), other = new MarkModel();
        title.code = WatermarkPhotoActivity.WaterMarkContentListType.MarkTitleName;
        title.value = "X";
        other.code = WatermarkPhotoActivity.WaterMarkContentListType.MarkContent;
        other.value = "not a title";
        // The MarkContent item comes second, so the title shows it is picked by code, not by
        // taking the last item.
        top.setMarkList(Arrays.asList(title, other));
        assertEquals("X", ((TextView) top.findViewById(R.id.mark_title_txt)).getText().toString());
    }

    @Test
    public void platformApiForwardersReturnOrSetWhatTheyName() {
        assertNotNull(newDecoratedMediaCustomViewStyle());
        assertNotNull(newTracingConfigBuilder().build());
        // The arguments are given in the order package, pid, uid, as the getters show.
        RemoteUserInfo user = newRemoteUserInfo("com.example", 12, 34);
        assertEquals("com.example", user.getPackageName());
        assertEquals(12, user.getPid());
        assertEquals(34, user.getUid());
        EditorInfo info = new EditorInfo();
        String[] types = {"image/png"};
        setContentMimeTypes(info, types);
        // assertSame requires the very array passed in to be stored, not a copy.
        assertSame(types, info.contentMimeTypes);
        Region region = new Region(0, 0, 10, 10);
        // A map with one region. The delegate must report exactly one region, and it must equal
        // the one given.
        AccessibilityNodeInfo.TouchDelegateInfo delegate = newTouchDelegateInfo(Collections.singletonMap(region, new View(activity)));
        assertEquals(1, delegate.getRegionCount());
        assertEquals(region, delegate.getRegionAt(0));

        // The platform keeps attribute data only while debug view attributes are on.
        RecyclerView recycler = new RecyclerView(activity);
        ViewPager2 pager = new ViewPager2(activity);
        int[] styleable = {android.R.attr.orientation};
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical").build();
        TypedArray a = activity.obtainStyledAttributes(attrs, styleable);
        // The static flag is saved, forced on, and restored in finally, so later tests in the same
        // JVM see its old value. The TypedArray is recycled there too.
        boolean debug = View.sDebugViewAttributes;
        View.sDebugViewAttributes = true;
        try {
            // The same styleable and attributes are passed for both views. Each view must then
            // list the orientation attribute in its attribute source map.
            saveAttributeDataForStyleable(recycler, activity, styleable, attrs, a, 0, 0);
            saveAttributeDataForStyleable(pager, activity, styleable, attrs, a, 0, 0);
            assertTrue(recycler.getAttributeSourceResourceMap().containsKey(android.R.attr.orientation));
            assertTrue(pager.getAttributeSourceResourceMap().containsKey(android.R.attr.orientation));
        } finally {
            View.sDebugViewAttributes = debug;
            a.recycle();
        }
    }
}
