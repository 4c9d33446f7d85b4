/*
 * Exercises the watermark overlay on the camera screen and the sheets it opens. It covers dragging
 * and tapping the watermark; switching, reordering and adding option rows in the settings sheet;
 * picking a logo; and changing colour, opacity and size in the style sheet. open merges a test's
 * JSON into the default page options, starts the camera screen and grants permissions. Everything
 * after that works by dispatching MotionEvents and clicks, then advancing the main looper's clock
 * with idle so that delayed refreshes run. Results are checked in three places: the model's
 * options, the watermark's lines and the sheet's row texts.
 */
package com.wh.watermarkphoto;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Images.Media;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.mohammedalaa.seekbar.RangeSeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.CameraScreen;
import host.Device;

/** The watermark's drag and tap, the settings sheet, the logo and the style sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp") // a tall phone, mdpi: 1 dp = 1 px
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the logo is decoded from a real PNG
public class SettingsSheetTest {
    private CameraScreen screen;
    private WatermarkPhotoActivity act;
    private WatermarkTopView mark;
    /**
     * The settings sheet's list, set by tapMark and null when no sheet opened; row and drag depend
     * on it.
     */
    private RecyclerView rows;

    private void open(String extra) {
        Device.install();
        JSONObject options = CameraScreen.pageOptions();
        // fastjson's putAll replaces top-level keys of the defaults with the test's values and
        // leaves the other keys as they were.
        if (extra != null) options.putAll(JSONObject.parseObject(extra));
        screen = CameraScreen.open(options);
        act = screen.activity;
        Device.answerPermissions(act, true);
        shadowOf(act).getNextStartedActivityForResult(); // the permission request, answered
        // Lets the screen's posted start-up work, including the watermark refresh, finish before
        // any views are looked up.
        idle(1000);
        mark = act.findViewById(R.id.mark_top_view);
    }

    /** Posted work runs while the clock moves on (the watermark refresh waits ~200 ms). */
    private static void idle(long ms) {
        // Runs the tasks that fall due within ms on the paused main looper and moves its clock
        // forward by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime; the final 0 is the meta state,
        // with no modifier keys.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A short tap on the watermark; the sheet it opened, if any. */
    private Dialog tapMark() {
        // Down and up at the same point with no time between them, so the watermark reads a tap
        // rather than a drag.
        touch(mark, ACTION_DOWN, 10, 10);
        touch(mark, ACTION_UP, 10, 10);
        idle(1000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // getLatestDialog is whichever dialog showed last in this test, and null only when none
        // showed.
        rows = sheet == null ? null : sheet.findViewById(R.id.setting_recycler_view);
        return sheet;
    }

    private View row(int position) {
        // Scrolling first ensures a holder exists for the position, and the idle lets layout run.
        rows.scrollToPosition(position);
        idle(100);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void flip(int position) {
        Switch s = row(position).findViewById(R.id.s_v);
        // The click is made while the switch reports pressed, as a finger's click would be.
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
        idle(1000);
    }

    /** Long-press on a row, then move the finger by the given number of rows. */
    private void drag(int position, int by) {
        View r = row(position);
        // The finger travels 1.6 row heights per row asked for, which carries the row past the
        // middle of its target. For example, by = 1 with 50 px rows moves 80 px.
        float y = r.getTop() + r.getHeight() / 2f, end = y + by * r.getHeight() * 1.6f;
        touch(rows, ACTION_DOWN, 100, y);
        // Holding for a second before moving turns the touch into a long-press, which starts the
        // drag.
        idle(1000);
        // Ten steps with 50 ms between them feed the drag gradually, as a real finger would.
        for (int i = 1; i <= 10; i++) {
            touch(rows, ACTION_MOVE, 100, y + (end - y) * i / 10);
            idle(50);
        }
        touch(rows, ACTION_UP, 100, end);
        idle(1000);
    }

    /** The rows' "label:content" texts. */
    private List<String> titles(int... positions) {
        List<String> titles = new ArrayList<>();
        for (int p : positions) titles.add(((TextView) row(p).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** Label (0) or content (1) of an option line of the watermark. */
    private TextView cell(int line, int part) {
        ViewGroup box = mark.findViewById(R.id.content_box);
        // content_box holds one group per option line, and that group's first child holds the
        // label and content texts.
        return (TextView) ((ViewGroup) ((ViewGroup) box.getChildAt(line)).getChildAt(0)).getChildAt(part);
    }

    /** The option lines of the watermark, "label:content", top to bottom. */
    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) mark.findViewById(R.id.content_box)).getChildCount(); i++) {
            lines.add(cell(i, 0).getText() + "" + cell(i, 1).getText());
        }
        return lines;
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        // The codes of the model's options in their current order, which is the order that moves
        // in the sheet change.
        for (MarkOptionModel o : act.markParamsModel.getOptions()) codes.add(o.getCode());
        return codes;
    }

    @Test
    public void dragStaysBetweenBarAndControlsAndShortTapOpensSheet() {
        open(null);
        View controls = act.findViewById(R.id.takeCameraLayout);
        touch(mark, ACTION_DOWN, 10, 10);
        // A move far above the screen clamps the watermark's top at 60 dp; at mdpi that is 60 px.
        touch(mark, ACTION_MOVE, 10, -2000);
        assertEquals(ScreenUtils.dpTopx(60), mark.getTop());
        // A move far below clamps its bottom to the top of the capture controls.
        touch(mark, ACTION_MOVE, 10, 2000);
        assertEquals(controls.getTop(), mark.getBottom());
        long held = System.currentTimeMillis() + 150; // the finger stays down: a drag, not a tap
        Device.waitFor(() -> System.currentTimeMillis() > held);
        touch(mark, ACTION_UP, 10, 2000);
        idle(1000);
        assertNull(ShadowDialog.getLatestDialog());
        mark.requestLayout(); // the place is kept through the next layout pass
        idle(100);
        assertEquals(controls.getTop(), mark.getBottom());

        assertTrue(tapMark().isShowing());
        assertNotNull(rows); // the settings sheet
    }

    @Test
    public void tapOpensNothingWhenSettingsAreLocked() {
        // settingIsEdit set to false locks the settings, so the tap opens no dialog.
        open("{settingIsEdit:false}");
        assertNull(tapMark());
    }

    @Test
    public void sheetRowsSwitchAndReorderTheWatermark() {
        open(null);
        Dialog sheet = tapMark();
        // Row 0 is the logo with no content, row 1 the title, and rows 2 to 6 the options. The
        // weather option is still empty.
        assertEquals(asList("Logo:", "工程名称:外墙施工", "区域:未定位", "时间:2026.12.16 周三", "天气:",
                "施工内容:墙面粉刷", "施工单位:一建公司"), titles(0, 1, 2, 3, 4, 5, 6));
        // The row after the options is the add-custom row, with its own holder type.
        assertTrue(rows.getChildViewHolder(row(7)) instanceof NewSettingAdapter.CustomViewHolder);

        // Switching off row 5 hides the option with code 5 and drops its line from the watermark.
        flip(5);
        assertFalse(screen.option(5).getShow());
        assertEquals(asList("区域:未定位", "时间:2026.12.16 周三", "天气:"), lines());
        // Row 1 switches the title rather than an option, and the title's view is then hidden.
        flip(1);
        assertFalse(act.markParamsModel.getShowTitle());
        assertEquals(View.GONE, mark.findViewById(R.id.mark_title_txt).getVisibility());

        // Moving row 3 down by one swaps the time and weather options, both in the model's codes
        // and in the watermark's lines.
        drag(3, 1);
        assertEquals(asList(66, 22, 33, 88, 5, 99), codes());
        assertEquals(asList("区域:未定位", "天气:", "时间:2026.12.16 周三"), lines());
        for (int p = 0; p < 7; p++) { // only the title row shows a value
            assertEquals(p == 1 ? "外墙施工" : "", ((TextView) row(p).findViewById(R.id.value)).getText().toString());
        }

        act.markParamsModel.setMarkTitle("外墙施工二期"); // a change the watermark has not shown yet
        // Closing the sheet refreshes the watermark from the model, so the pending title appears.
        sheet.findViewById(R.id.close_img).performClick();
        idle(1000);
        assertFalse(sheet.isShowing());
        assertEquals("外墙施工二期", ((TextView) mark.findViewById(R.id.mark_title_txt)).getText().toString());
    }

    @Test
    public void onlyRowsFromTwoWithMovableCodesMove() {
        // A page without a logo: row 0 is a blank option (code 0), kept in place by its position alone.
        open("{options:[{label:'区域',content:'西湖',code:22,show:true},{label:'时间',content:'今天',code:88,show:true},"
                + "{label:'施工单位',content:'一建',code:99,show:true}]}");
        tapMark();
        // The rows are 0 blank option, 1 title, 2 code 22, 3 code 88, 4 code 99, 5 add-custom.
        // Each drag below moves a fixed row or targets one, and all must be refused.
        drag(0, 2);
        drag(1, 1);
        drag(2, -1); // onto the title row
        drag(3, 1); // onto 99 and the "add custom" row
        drag(4, -1); // 99 itself
        NewSettingAdapter adapter = (NewSettingAdapter) rows.getAdapter();
        adapter.moveItem(2, 0); // moveItem itself refuses rows 0 and 1 and code 99
        adapter.moveItem(0, 2);
        adapter.moveItem(3, 4);
        idle(1000);
        // Nothing moved: the codes keep the page's order, and the watermark lines are unchanged.
        assertEquals(asList(22, 88, 99), codes());
        assertEquals(asList("区域:西湖", "时间:今天"), lines());
    }

    @Test
    public void addCustomRowAddsAVisibleOption() {
        open(null);
        tapMark();
        // The add-custom row starts the option editor for request code 4.
        row(7).performClick();
        IntentForResult edit = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(4, edit.requestCode);
        assertEquals(EditWatermarkActivity.class.getName(), edit.intent.getComponent().getClassName());
        EditWatermarkActivity editor = Robolectric.buildActivity(EditWatermarkActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.title_edit_text)).setText("监理");
        ((EditText) editor.findViewById(R.id.value_et)).setText("李工");
        // The right navigation image confirms, which sets the result that is then handed back.
        editor.findViewById(R.id.navigationbar_rightImage).performClick();
        shadowOf(act).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(1000);

        // The new option is appended after the six existing ones and marked custom. It becomes the
        // last watermark line and takes row 7, which pushes the add-custom row to 8.
        assertTrue(act.markParamsModel.getOptions().get(6).getCustom());
        assertEquals("监理:李工", lines().get(lines().size() - 1));
        assertEquals(asList("监理:李工"), titles(7));
        assertTrue(rows.getChildViewHolder(row(8)) instanceof NewSettingAdapter.CustomViewHolder);
    }

    @Test
    public void logoRowPicksAGalleryImageOnlyWhenSwitchedOn() throws Exception {
        open(null);
        tapMark();
        row(0).performClick();
        // With the logo switch off, a tap only shows a toast and starts nothing.
        assertEquals("请先开启按钮", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivityForResult());

        flip(0);
        row(0).performClick();
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        // With the switch on, the tap asks the gallery to pick an image from the media store, with
        // request code 66.
        assertEquals(66, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // The gallery: a 30x20 PNG in the media store, handed back as the picked item.
        ContentValues values = new ContentValues();
        values.put(Media.DISPLAY_NAME, "logo.png");
        values.put(Media.MIME_TYPE, "image/png");
        Uri uri = act.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = act.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked uri is returned as the result's data, and the screen decodes it for both the
        // watermark and the sheet row.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(1000);

        ImageView logo = mark.findViewById(R.id.mark_logo), inRow = row(0).findViewById(R.id.add_picture);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // A width of 30 shows the PNG was decoded at full size rather than replaced by a
        // placeholder.
        assertEquals(30, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertEquals(30, ((BitmapDrawable) inRow.getDrawable()).getBitmap().getWidth());
    }

    /** Opens the style sheet with one of the settings sheet's buttons. */
    private Dialog style(int button) {
        // tapMark opens a fresh settings sheet each time. One of its buttons opens the style
        // sheet, which then becomes the latest dialog.
        tapMark().findViewById(button).performClick();
        idle(1000);
        return ShadowDialog.getLatestDialog();
    }

    private static void slide(RangeSeekBarView bar, float fraction) {
        // A down and an up at a fraction of the bar's width set the thumb there, with no move in
        // between.
        touch(bar, ACTION_DOWN, bar.getWidth() * fraction, bar.getHeight() / 2f);
        touch(bar, ACTION_UP, bar.getWidth() * fraction, bar.getHeight() / 2f);
    }

    private static int fill(View v) {
        // Reads the solid colour of a view's GradientDrawable background.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void styleSheetShowsThePageValuesAndSetsColourOpacityAndSize() {
        // Page values are a red theme, alpha '66', title size 20 and width 300; the style sheet
        // must start from these.
        open("{titleBackgroundColor:'#FF2525',alpha:'66',titleSize:20,markWidth:300}");
        Dialog d = style(R.id.button_change_color);
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_theme).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ll_alpha).getVisibility());
        // The theme button that matches the page colour is the selected one.
        assertTrue(d.findViewById(R.id.btnRed).isSelected());
        assertFalse(d.findViewById(R.id.btnBlue).isSelected());
        assertEquals(0xFF155DDD, fill(d.findViewById(R.id.alpha_tv3)));
        assertEquals(Color.BLACK, fill(d.findViewById(R.id.alpha_tv1)));
        RangeSeekBarView size = d.findViewById(R.id.size_seekbar), width = d.findViewById(R.id.width_seekbar);
        // Both seek bars start at the page's values.
        assertEquals(20, size.getCurrentValue());
        assertEquals(300, width.getCurrentValue());
        d.findViewById(R.id.btnGreen).performClick();
        idle(1000);
        // Green sets the bottom content colour. The title background takes the page alpha as its
        // alpha byte, so '66' with #27B148 gives 0x6627B148.
        assertEquals("#27B148", act.markParamsModel.getBottomContentColor());
        assertEquals(0x6627B148, fill(mark.titleLayout));
        d.cancel();

        d = style(R.id.button_change_opacity);
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_alpha).getVisibility());
        d.findViewById(R.id.alpha_view_4).performClick(); // full: as wide as the screen, dark text
        idle(1000);
        // The screen is 360 dp wide, which at mdpi is 360 px.
        assertEquals(360, mark.findViewById(R.id.markTopView).getWidth());
        assertEquals(0xFF333333, cell(0, 0).getCurrentTextColor());
        // A different level keeps the colour but changes the alpha byte to 0xB3 and the width to
        // 240 px.
        d.findViewById(R.id.alpha_view_2).performClick();
        idle(1000);
        assertEquals(0xB327B148, fill(mark.titleLayout));
        assertEquals(240, mark.findViewById(R.id.markTopView).getWidth());
        d.cancel();

        d = style(R.id.button_change_size);
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_size).getVisibility());
        // The value at 30 % depends on the bar's range, so the checks compare against whatever
        // value the bar reports.
        slide(size, 0.3f);
        idle(1000);
        assertEquals(size.getCurrentValue(), act.markParamsModel.getTitleSize());
        // getTextSize is in px; with 1 dp = 1 px, the title's size equals the bar value.
        assertEquals(size.getCurrentValue(), ((TextView) mark.findViewById(R.id.mark_title_txt)).getTextSize(), 0.01);
        slide(width, 0.5f);
        idle(1000);
        // The width bar's value becomes the watermark's width in px.
        assertEquals(width.getCurrentValue(), mark.findViewById(R.id.markTopView).getWidth());
    }
}
