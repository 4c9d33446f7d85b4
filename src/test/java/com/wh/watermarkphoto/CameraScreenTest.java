/*
 * Robolectric tests that drive the watermark camera screen end to end. Each test opens
 * CameraScreen with page options and answers its permission request. It then inspects the
 * activity's private camera through reflection and the Robolectric camera shadow, along with the
 * watermark views and the photos the media provider lists under DCIM. started allows every
 * permission, while openAllowing refuses all and then grants a chosen subset, so the refusal
 * branches can be reached. Results reach the page only after returnResult, and are read back from
 * the callback's last JSON object. Native graphics mode gives saved JPEGs real pixels to compare.
 */
package com.wh.watermarkphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.provider.MediaStore.Images.Media;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CameraScreen;
import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/** The camera screen, opened through WHModule as the host does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    /** The screen opened on the device and every permission it asks for allowed. */
    private static CameraScreen started(JSONObject options) {
        // The failing-camera test opens the screen without this call, and there the camera cannot
        // be initialised, so every other path installs the device first.
        Device.install();
        CameraScreen screen = CameraScreen.open(options);
        Device.answerPermissions(screen.activity, true);
        return screen;
    }

    /** The screen opened; the user allows just these of the permissions it asks for. */
    private static CameraScreen openAllowing(String... allowed) {
        // Everything is denied first so the screen really asks and leaves a request to answer;
        // granting afterwards matches a user who allows only part of the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Device.CAMERA_SCREEN_PERMISSIONS);
        CameraScreen screen = CameraScreen.open(CameraScreen.pageOptions());
        PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // 0 is PackageManager.PERMISSION_GRANTED and -1 PERMISSION_DENIED; for example,
            // allowed {CAMERA} against requested [CAMERA, ACCESS_FINE_LOCATION] gives [0, -1].
            results[i] = Arrays.asList(allowed).contains(request.requestedPermissions[i]) ? 0 : -1;
        }
        // The answer is delivered straight to the activity with the request's own code and
        // permission order, so its handler matches it to the request it made.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results);
        return screen;
    }

    /**
     * Null once the activity has released its camera or failed to set one up, which several tests
     * assert.
     */
    private static Camera camera(Activity a) { return ReflectionHelpers.getField(a, "mCamera"); }

    private static ShadowCamera shadow(Camera camera) { return Shadow.extract(camera); }

    private static String text(View view) { return ((TextView) view).getText().toString(); }

    private static Bitmap thumbnail(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.preview_img)).getDrawable()).getBitmap();
    }

    /** The files of the gallery's photos in DCIM, oldest first. */
    private static List<String> dcimPhotos() {
        List<String> paths = new ArrayList<>();
        // Sorting by _ID ascending follows insertion order, so index 0 is the first photo saved;
        // the LIKE filter keeps only rows whose relative path begins with DCIM.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, new String[]{Media.DATA},
                Media.RELATIVE_PATH + " LIKE 'DCIM%'", null, Media._ID)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths;
    }

    @Test
    public void openShowsPreviewWatermarkAndNewestPhoto() throws Exception {
        // The second open below answers no request of its own and relies on the permissions
        // granted here to read the gallery.
        started(CameraScreen.pageOptions()); // a first open: the gallery too is allowed there
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting with empty ContentValues and writing a 20x10 JPEG gives the gallery one known
        // image, whose size the thumbnail check at the end expects.
        try (OutputStream out = resolver.openOutputStream(
                resolver.insert(Media.EXTERNAL_CONTENT_URI, new ContentValues()))) {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        JSONObject options = CameraScreen.pageOptions();
        // A hidden option whose show is false must not produce a row, which is why the row list
        // below has only four entries.
        options.getJSONArray("options").add(JSON.parseObject("{label:'备注',content:'隐藏',code:7,show:false}"));
        WatermarkPhotoActivity a = CameraScreen.open(options).activity;

        ShadowCamera camera = shadow(camera(a));
        assertTrue(camera.isPreviewing());
        assertEquals(Camera.Parameters.EFFECT_NONE, camera(a).getParameters().getColorEffect()); // true colours
        assertSame(((SurfaceView) a.findViewById(R.id.cameraSV)).getHolder(), camera.getPreviewDisplay());
        assertEquals("外墙施工", text(a.findViewById(R.id.mark_title_txt)));
        // The header time has the form yyyy-MM-dd HH:mm, the current clock.
        assertTrue(text(a.findViewById(R.id.mark_title_time)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        ViewGroup box = a.findViewById(R.id.content_box);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            // Each child of content_box wraps a row whose first two children are label and value;
            // joining them gives strings such as "区域:未定位".
            ViewGroup row = (ViewGroup) ((ViewGroup) box.getChildAt(i)).getChildAt(0);
            rows.add(text(row.getChildAt(0)) + text(row.getChildAt(1)));
        }
        assertEquals(Arrays.asList("区域:未定位", "时间:2026.12.16 周三", "天气:", "施工内容:墙面粉刷"), rows);
        assertEquals("施工单位:一建公司", text(a.findViewById(R.id.mark_construct_unit_title))
                + text(a.findViewById(R.id.mark_construct_unit_value)));
        // A 20x10 thumbnail proves the screen loaded the newest gallery image rather than the
        // placeholder.
        assertEquals(20, thumbnail(a).getWidth());
        assertEquals(10, thumbnail(a).getHeight());
    }

    @Test
    public void refusedLocationNotifiesRefusedCameraOrStorageReturnsNoperm() {
        Device.install();
        // Camera and storage allowed, location refused: only a toast, and the screen stays open
        // and keeps previewing.
        CameraScreen screen = openAllowing(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("需要定位权限才能获取位置信息", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.activity.isFinishing());
        assertTrue(shadow(camera(screen.activity)).isPreviewing());

        // The empty set refuses the camera and the second set refuses storage; either refusal
        // finishes the screen, releases its camera and reports "noperm".
        String[][] allowedSets = {{}, {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}};
        for (String[] allowed : allowedSets) {
            screen = openAllowing(allowed);
            assertTrue(screen.activity.isFinishing());
            assertNull(camera(screen.activity));
            // The callback holds nothing until returnResult hands over the finished activity's
            // result.
            screen.returnResult();
            assertEquals("noperm", screen.callback.last().getString("imgPath"));
        }
    }

    @Test
    public void shutterSavesFrameWithWatermarkToDcim() {
        WatermarkPhotoActivity a = started(CameraScreen.pageOptions()).activity;
        // With permissions granted, one shutter click saves exactly one JPEG under DCIM.
        a.findViewById(R.id.cameraBtn).performClick();

        List<String> photos = dcimPhotos();
        assertEquals(1, photos.size());
        BitmapFactory.Options format = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(photos.get(0), format);
        assertEquals("image/jpeg", format.outMimeType);
        // The (blank) frame bears the watermark where it stands; the frame starts below the 60dp bar.
        WatermarkTopView view = a.findViewById(R.id.mark_top_view);
        Bitmap mark = WaterMaskUtils.loadBitmapFromView(view);
        // The view's top is measured in the activity layout, while the saved frame starts below
        // the 60dp bar, so 60dp is subtracted to find the watermark's row in the photo.
        int left = view.getLeft(), top = view.getTop() - ScreenUtils.dpTopx(60);
        long diff = 0;
        for (int y = 0; y < mark.getHeight(); y++) {
            for (int x = 0; x < mark.getWidth(); x++) {
                // The frame is black, so the saved pixel should be the watermark colour scaled by
                // its alpha; for example, white at alpha 0x70 (112) gives 255 * 112 / 255 = 112
                // per channel.
                int m = mark.getPixel(x, y), s = saved.getPixel(left + x, top + y), k = Color.alpha(m);
                diff += Math.abs(Color.red(m) * k / 255 - Color.red(s)) + Math.abs(Color.green(m) * k / 255
                        - Color.green(s)) + Math.abs(Color.blue(m) * k / 255 - Color.blue(s));
            }
        }
        // A mean absolute difference under 6 per channel tolerates JPEG loss while still catching
        // a misplaced or missing watermark.
        assertTrue("mean difference", diff < 6L * 3 * mark.getWidth() * mark.getHeight());
        // Eight pixels below the watermark the frame is still black, so the mark is not stretched
        // past its own height.
        assertEquals(Color.BLACK, saved.getPixel(saved.getWidth() / 2, top + mark.getHeight() + 8));
        // The thumbnail shows exactly the bitmap just saved.
        assertTrue(thumbnail(a).sameAs(saved));

        // A second shot adds a new file instead of overwriting the first.
        a.findViewById(R.id.cameraBtn).performClick();
        assertEquals(2, dcimPhotos().size());

        // Without the watermark the plain frame is saved, and the page gets its path.
        JSONObject options = CameraScreen.pageOptions();
        options.put("showWatermark", false);
        CameraScreen plain = CameraScreen.open(options);
        plain.activity.findViewById(R.id.cameraBtn).performClick();
        photos = dcimPhotos();
        assertEquals(3, photos.size());
        // The centre of the watermark's area is coloured in the marked photo and black in the
        // plain one.
        int x = left + mark.getWidth() / 2, y = top + mark.getHeight() / 2;
        assertNotEquals(Color.BLACK, saved.getPixel(x, y));
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(photos.get(2)).getPixel(x, y));
        plain.activity.findViewById(R.id.cancelBtn).performClick();
        plain.returnResult();
        assertEquals(Collections.singletonList("file://" + photos.get(2)),
                JSON.parseArray(plain.callback.last().getString("imgPath"), String.class));
    }

    @Test
    public void cancelReturnsExistingPhotosAndCurrentOptions() {
        CameraScreen screen = started(CameraScreen.pageOptions());
        screen.activity.findViewById(R.id.cameraBtn).performClick();
        screen.activity.findViewById(R.id.cameraBtn).performClick();
        List<String> photos = dcimPhotos();
        // Deleting the first photo from disk checks that the result lists only files that still
        // exist.
        assertTrue(new File(photos.get(0)).delete());

        screen.activity.findViewById(R.id.cancelBtn).performClick();
        assertTrue(screen.activity.isFinishing());
        screen.returnResult();
        JSONObject result = screen.callback.last();
        assertEquals(Collections.singletonList("file://" + photos.get(1)),
                JSON.parseArray(result.getString("imgPath"), String.class));
        MarkParamsModel params = JSON.parseObject(result.getString("markerParams"), MarkParamsModel.class);
        assertEquals("外墙施工", params.getMarkTitle());
        // The options are compared as JSON text, so the check needs no equals method on the
        // models.
        assertEquals(JSON.toJSONString(screen.activity.markParamsModel.getOptions()),
                JSON.toJSONString(params.getOptions()));
    }

    @Test
    public void zoomSwitchAndTurningKeepTheScreen() {
        CameraScreen screen = started(CameraScreen.pageOptions());
        WatermarkPhotoActivity a = screen.activity;
        int[] buttons = {R.id.button1, R.id.button2, R.id.button10};
        String[] labels = {"1x 2 10 ", "1 2x 10 ", "1 2 10x "};
        // The order 1, 2, 0 moves each choice away from a different previous state and ends back
        // at the first button.
        for (int chosen : new int[]{1, 2, 0}) {
            a.findViewById(buttons[chosen]).performClick();
            // Button indices 0, 1 and 2 map to zoom steps 1, 10 and 50, and only the chosen label
            // carries the trailing x.
            assertEquals(new int[]{1, 10, 50}[chosen], camera(a).getParameters().getZoom());
            String shown = "";
            for (int id : buttons) shown += text(a.findViewById(id)) + " ";
            assertEquals(labels[chosen], shown);
        }

        Camera back = camera(a);
        // Switching releases the back camera before the front one, id 1, starts previewing.
        a.findViewById(R.id.cameraSwitch).performClick();
        assertTrue(shadow(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadow(camera(a)).isPreviewing());

        Camera front = camera(a);
        String options = JSON.toJSONString(a.markParamsModel);
        RuntimeEnvironment.setQualifiers("+land");
        // assertSame shows the rotation is handled in place without recreating the activity; the
        // front camera is reopened with orientation 0 in landscape, and the watermark model is
        // unchanged.
        screen.controller.configurationChange();
        assertSame(a, screen.controller.get());
        assertTrue(shadow(front).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadow(camera(a)).isPreviewing());
        assertEquals(0, shadow(camera(a)).getDisplayOrientation());
        assertEquals(options, JSON.toJSONString(a.markParamsModel));
        RuntimeEnvironment.setQualifiers("+port"); // the watermark is back below the 60dp bar
        screen.controller.configurationChange();
        // Returning to portrait restores the 60dp top margin that landscape had changed.
        assertEquals(ScreenUtils.dpTopx(60), ((ViewGroup.MarginLayoutParams)
                a.findViewById(R.id.mark_top_view).getLayoutParams()).topMargin);
    }

    @Test
    @Config(qualifiers = "w480dp-h1200dp-mdpi")
    public void previewIsNearest4to3ToShortSideAndPictureOfClosestRatio() {
        // At mdpi the qualifiers give a 480 x 1200 screen; less the 60dp bar, the surface is 480 x
        // 1140, with 480 as its short side.
        WatermarkPhotoActivity a = started(CameraScreen.pageOptions()).activity;
        // Surface 480 x 1140: the 4:3 size nearest its short side (1920x1080 is 16:9).
        Camera.Parameters parameters = camera(a).getParameters();
        assertEquals("640x480", parameters.get("preview-size"));
        assertEquals("4000x3000", parameters.get("picture-size"));

        // No 4:3 preview: the nearest height; the picture of the closest ratio.
        parameters.set("preview-size-values", "1920x1080,1280x720");
        parameters.set("picture-size-values", "4000x3000,1920x1080");
        a.onConfigurationChanged(a.getResources().getConfiguration());
        parameters = camera(a).getParameters();
        assertEquals("1280x720", parameters.get("preview-size"));
        assertEquals("1920x1080", parameters.get("picture-size"));
    }

    @Test
    public void displayOrientationFollowsSensorAndRotation() {
        WatermarkPhotoActivity a = started(CameraScreen.pageOptions()).activity;
        // Back (sensor 90): (90 - degrees + 360) % 360; front (270): (360 - (270 + degrees) % 360) % 360.
        int[] expected = {90, 0, 270, 180};
        for (int id = 0; id < 2; id++) {
            for (int rotation = 0; rotation < 4; rotation++) {
                shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(rotation);
                a.onConfigurationChanged(a.getResources().getConfiguration());
                // Reconfiguring reopens the same camera id rather than falling back to the back
                // camera.
                assertEquals(id, ShadowCamera.getLastOpenedCameraId());
                assertEquals("camera " + id + " rotation " + rotation, expected[rotation],
                        shadow(camera(a)).getDisplayOrientation());
            }
            // Switching after the back camera's four rotations makes the second pass run on the
            // front camera.
            a.findViewById(R.id.cameraSwitch).performClick();
        }
    }

    @Test
    public void failingCameraShowsErrorAndIsReleased() {
        // DeviceCamera without cameras: Camera.open works, reading its info fails.
        CameraScreen screen = CameraScreen.open(CameraScreen.pageOptions());
        // Answering the permissions starts the camera, which fails here and shows the
        // initialisation error dialog with no camera kept.
        Device.answerPermissions(screen.activity, true);
        assertEquals("相机初始化错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(camera(screen.activity));
        // A zoom click with no camera is ignored instead of throwing or closing the screen.
        screen.activity.findViewById(R.id.button2).performClick(); // zoom with no camera: nothing
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void defaultColoursTakeTheAlpha() {
        WatermarkPhotoActivity a = started(JSON.parseObject(
                "{markTitle:'外墙施工',options:[{label:'施工单位',content:'一建公司',code:99,show:true}]}")).activity;
        // MarkParamsModel's own "#70ffffff", "#00ffffff" and "#703281ff" with its alpha "FF".
        WatermarkTopView view = a.findViewById(R.id.mark_top_view);
        int[] ids = {R.id.mark_title, R.id.markTopView, R.id.mark_construct_unit};
        // The alpha of each default colour is replaced with FF, so even the fully transparent
        // "#00ffffff" becomes opaque white.
        int[] colours = {0xFFFFFFFF, 0xFFFFFFFF, 0xFF3281FF};
        for (int i = 0; i < ids.length; i++) {
            GradientDrawable background = (GradientDrawable) view.findViewById(ids[i]).getBackground();
            assertEquals(colours[i], background.getColor().getDefaultColor());
        }
        // An empty gallery: the placeholder.
        assertTrue(thumbnail(a).sameAs(
                ((BitmapDrawable) a.getDrawable(R.drawable.preview_plac)).getBitmap()));
    }
}
