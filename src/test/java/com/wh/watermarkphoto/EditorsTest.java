/*
 * Robolectric tests for the editors that the camera screen's watermark settings sheet opens, and
 * for the date picker. Before each test the screen is opened and its watermark clicked, which
 * shows the settings dialog and its list of rows. row clicks a position, captures the
 * started-for-result intent and builds the editor from a parcelled copy of it. click presses an
 * editor button, feeds the editor's result code and parcelled result intent back to the screen,
 * and runs the main looper so the watermark redraws. Assertions then read the screen's model
 * through option or the shown watermark text, while the history and picker tests build their
 * editors directly.
 */
package com.wh.watermarkphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;

import host.CameraScreen;
import host.Device;

/** EditWatermarkActivity and TimeActivity, from the camera screen's settings sheet. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    private CameraScreen screen;
    private IntentForResult started;
    private RecyclerView rows;

    @Before
    public void open() {
        Device.install();
        screen = CameraScreen.open(CameraScreen.pageOptions());
        WatermarkTopView top = screen.activity.findViewById(R.id.mark_top_view);
        // Clicking the watermark opens the settings dialog, and its recycler becomes the row list
        // every test navigates.
        top.getOnClickListener().onClick(top);
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.setting_recycler_view);
    }

    // rows: 0 logo, 1 title, 2 area 22, 3 time 88, 4 weather 33, 5 content 5, 6 unit 99, then customs, "add"
    private <T extends Activity> T row(int position, Class<T> screenClass) {
        // Scrolling first and idling lets the recycler bind the row;
        // findViewHolderForAdapterPosition gives null for a position that is not laid out.
        rows.scrollToPosition(position);
        idle();
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The starting intent is kept so click can return the editor's result against the same
        // request.
        started = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(screenClass.getName(), started.intent.getComponent().getClassName());
        // The editor works on a parcelled copy, so its edits reach the screen's model only through
        // the returned result.
        return Robolectric.buildActivity(screenClass, parcel(started.intent)).setup().get();
    }

    /** Intents cross processes as parcels, so each side gets its own copy of the models. */
    private static Intent parcel(Intent intent) {
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        // The read must start from position 0, where writeToParcel began.
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    private void click(Activity editor, int id) {
        editor.findViewById(id).performClick();
        // The result intent is parcelled as well, so the screen gets a copy just as it would
        // across processes.
        shadowOf(screen.activity).receiveResult(started.intent, shadowOf(editor).getResultCode(),
                parcel(shadowOf(editor).getResultIntent()));
        idle();
    }

    private static void idle() {
        // Idling for 300 ms runs posted and delayed tasks such as list updates and redraws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void text(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private String watermark() {
        return texts(screen.activity.findViewById(R.id.mark_top_view), new StringBuilder()).toString();
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        // Only TextViews that are shown are collected, each followed by "|", so hidden options
        // drop out and the regexes can match "label:|value|".
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Types into a picker's field and leaves it, as a user does with the keyboard. */
    private static void type(Dialog d, int pickerId, String value) {
        NumberPicker picker = d.findViewById(pickerId);
        EditText field = null;
        // The picker's EditText is found by scanning its children; focusing it, setting text and
        // clearing focus makes the picker take the typed value.
        for (int i = 0; field == null && i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) field = (EditText) picker.getChildAt(i);
        }
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
    }

    @Test
    public void editorChangesTitleAndOptionAddsAndDeletesACustomOption() {
        // Row 1 is the title, edited in content_edit_text rather than the label and value fields.
        EditWatermarkActivity edit = row(1, EditWatermarkActivity.class);
        text(edit, R.id.content_edit_text, "内墙施工");
        click(edit, R.id.navigationbar_rightImage);
        assertEquals("内墙施工", screen.activity.markParamsModel.getMarkTitle());

        edit = row(5, EditWatermarkActivity.class);
        text(edit, R.id.title_edit_text, "施工部位");
        text(edit, R.id.value_et, "三层");
        click(edit, R.id.navigationbar_rightImage);
        assertEquals("施工部位", screen.option(5).getLabel());
        assertEquals("三层", screen.option(5).getContent());

        // With no custom options yet, row 7 is the "add" row, and its result adds an option that
        // the screen holds under code 7.
        edit = row(7, EditWatermarkActivity.class);
        assertEquals("添加自定义项", ((TextView) edit.findViewById(R.id.navigationbar_title)).getText());
        text(edit, R.id.title_edit_text, "备注");
        text(edit, R.id.value_et, "已验收");
        click(edit, R.id.navigationbar_rightImage);
        assertTrue(screen.option(7).getCustom());
        assertTrue(watermark(), watermark().matches(".*内墙施工\\|.*施工部位:\\|三层\\|.*备注:\\|已验收\\|.*"));

        // Row 7 is now the custom option itself; confirming changes its content in place and
        // leaves exactly one option with code 7.
        edit = row(7, EditWatermarkActivity.class);
        text(edit, R.id.value_et, "已复查");
        click(edit, R.id.navigationbar_rightImage);
        assertEquals(1, screen.activity.markParamsModel.getOptions().stream().filter(o -> o.getCode() == 7).count());
        assertEquals("已复查", screen.option(7).getContent());

        // The "add" row has moved to row 8, after the first custom option.
        edit = row(8, EditWatermarkActivity.class);
        text(edit, R.id.title_edit_text, "抽检编号");
        text(edit, R.id.value_et, "A-01");
        click(edit, R.id.navigationbar_rightImage);

        edit = row(7, EditWatermarkActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.navigationbar_delete).getVisibility());
        // Deleting returns result code 120, after which the screen removes code 7 from its model
        // and from the watermark.
        click(edit, R.id.navigationbar_delete);
        assertEquals(120, shadowOf(edit).getResultCode());
        assertNull(screen.option(7));
        assertFalse(watermark().contains("备注"));

        // The next custom option takes a code that no option holds.
        edit = row(8, EditWatermarkActivity.class);
        text(edit, R.id.title_edit_text, "复检日期");
        text(edit, R.id.value_et, "12月20日");
        click(edit, R.id.navigationbar_rightImage);
        assertTrue(watermark(), watermark().matches(".*抽检编号:\\|A-01\\|复检日期:\\|12月20日\\|.*"));
    }

    private EditWatermarkActivity editor(int code) {
        MarkOptionModel model = new MarkOptionModel();
        model.setCode(code);
        model.setLabel("工程名称");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditWatermarkActivity.class);
        intent.putExtra("model", model);
        return Robolectric.buildActivity(EditWatermarkActivity.class, intent).setup().get();
    }

    private String confirmTitle(String content) {
        // Code -1 opens the title editor; its history is stored in SPUtils under the code's text
        // as a JSON array.
        EditWatermarkActivity edit = editor(-1);
        text(edit, R.id.content_edit_text, content);
        edit.findViewById(R.id.navigationbar_rightImage).performClick();
        return new SPUtils(edit, EditWatermarkActivity.BASE_LOCAL_PREFERENCES).getString("-1");
    }

    @Test
    public void historyKeepsEachNonEmptyInputOncePerCodeAndForgetsADeletedOne() {
        // Empty input is not stored, so no key has been written yet.
        assertNull(confirmTitle(""));
        assertEquals("[\"甲\"]", confirmTitle("甲"));
        // A repeated entry is not added a second time, and new entries are appended at the end.
        assertEquals("[\"甲\"]", confirmTitle("甲"));
        assertEquals("[\"甲\",\"乙\"]", confirmTitle("乙"));
        // Each code keeps its own history, so code 5 starts empty even though the title has two
        // entries.
        EditWatermarkActivity option = editor(5);
        assertEquals(0, ((RecyclerView) option.findViewById(R.id.history_recycler_view)).getAdapter().getItemCount());
        text(option, R.id.value_et, "三层");
        option.findViewById(R.id.navigationbar_rightImage).performClick();
        // A fresh editor lists the saved entry, and clicking it fills the value field.
        option = editor(5);
        ((RecyclerView) option.findViewById(R.id.history_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("三层", ((TextView) option.findViewById(R.id.value_et)).getText().toString());

        EditWatermarkActivity edit = editor(-1);
        RecyclerView history = edit.findViewById(R.id.history_recycler_view);
        // Position 1 is "乙" because entries stay in the order they were added.
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("乙", ((TextView) edit.findViewById(R.id.content_edit_text)).getText().toString());
        history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.history_delete).performClick();
        // Idling lets the list apply the removal before its first child is read.
        idle();
        assertEquals("乙", ((TextView) history.getChildAt(0).findViewById(R.id.history_text)).getText());
        // Confirming empty input stores nothing new, and the deleted "甲" stays gone from the saved
        // list.
        assertEquals("[\"乙\"]", confirmTitle(""));
    }

    @Test
    public void timeRowReturnsAFormatOrACustomDateAndRestoresIt() {
        TimeActivity time = row(3, TimeActivity.class);
        ListView formats = time.findViewById(R.id.list_time_formats);
        // List position 4 is the format with id 5, yyyy.MM.dd, so the content becomes today in
        // that form.
        shadowOf(formats).performItemClick(4); // id 5: yyyy.MM.dd
        click(time, R.id.btn_back);
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        assertEquals(today, screen.option(88).getContent());
        // Reopening and leaving without a change keeps the chosen format.
        click(row(3, TimeActivity.class), R.id.btn_back);
        assertEquals(today, screen.option(88).getContent());

        time = row(3, TimeActivity.class);
        // Choosing custom time and then turning its time switch on makes date, weekday and time
        // all appear in the content.
        time.findViewById(R.id.rb_custom_time).performClick();
        time.findViewById(R.id.switch_time).performClick();
        time.findViewById(R.id.btn_date_picker_layout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.province_picker, "2024");
        // Month 2 on the picker is February; in the expected GregorianCalendar below it is 1,
        // since Calendar months start at 0, and 2024 is a leap year, so day 29 is valid.
        type(d, R.id.city_picker, "2");
        type(d, R.id.district_picker, "29");
        d.findViewById(R.id.btn_confirm).performClick();
        time.findViewById(R.id.btn_time_picker_layout).performClick();
        d = ShadowDialog.getLatestDialog();
        type(d, R.id.hour_picker, "8");
        type(d, R.id.minute_picker, "5");
        d.findViewById(R.id.btn_confirm).performClick();
        click(time, R.id.btn_back);
        String custom = new SimpleDateFormat("yyyy.MM.dd EEEE HH:mm")
                .format(new GregorianCalendar(2024, 1, 29, 8, 5).getTime());
        assertEquals(custom, screen.option(88).getContent());

        time = row(3, TimeActivity.class);
        // A custom content reopens with the custom layout shown and its preview rebuilt from the
        // saved value.
        assertEquals(View.VISIBLE, time.findViewById(R.id.custom_time_layout).getVisibility());
        assertEquals(custom, ((TextView) time.findViewById(R.id.tv_preview)).getText().toString());
        click(time, R.id.btn_back);
        assertEquals(custom, screen.option(88).getContent());
    }

    @Test
    public void customPreviewJoinsOnlyTheSwitchedOnParts() {
        TimeActivity time = row(3, TimeActivity.class);
        time.findViewById(R.id.rb_custom_time).performClick();
        String date = ((TextView) time.findViewById(R.id.tv_date)).getText().toString();
        String weekday = ((TextView) time.findViewById(R.id.tv_weekday)).getText().toString();
        String clock = ((TextView) time.findViewById(R.id.tv_time)).getText().toString();
        TextView preview = time.findViewById(R.id.tv_preview);
        // Date and weekday start on and time off, and the preview joins the parts that are on with
        // single spaces.
        assertEquals(date + " " + weekday, preview.getText().toString());
        time.findViewById(R.id.switch_date).performClick();
        time.findViewById(R.id.switch_time).performClick();
        assertEquals(weekday + " " + clock, preview.getText().toString());
        time.findViewById(R.id.switch_weekday).performClick();
        assertEquals(clock, preview.getText().toString());
        time.findViewById(R.id.switch_time).performClick();
        click(time, R.id.btn_back);
        // With every part switched off, the option's content is an empty string.
        assertEquals("", screen.option(88).getContent());
    }

    @Test
    public void datePickerOffersOnlyTheDaysOfTheChosenMonth() {
        CustomDatePicker picker = new CustomDatePicker(screen.activity);
        int[] picked = new int[3];
        picker.setOnDateSelectedListener((y, m, d) -> picked[0] = y * 10000 + m * 100 + d);
        picker.setDate(2023, 2, 31);
        picker.show();
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker days = d.findViewById(R.id.district_picker);
        // 2023 is not a leap year, so the day wheel stops at 28 even though 31 was requested.
        assertEquals(28, days.getMaxValue());
        type(d, R.id.province_picker, "2024");
        assertEquals(29, days.getMaxValue());
        type(d, R.id.city_picker, "4");
        assertEquals(30, days.getMaxValue());
        d.findViewById(R.id.btn_confirm).performClick();
        // The day stayed 28 while the month ranges changed: 2024 * 10000 + 4 * 100 + 28 =
        // 20240428.
        assertEquals(20240428, picked[0]);

        CustomDatePicker later = new CustomDatePicker(screen.activity);
        later.setOnDateSelectedListener((y, m, day) -> picked[0] = y * 10000 + m * 100 + day);
        later.setDate(2030, 5, 10); // a clock year past the wheel's last one
        later.show();
        NumberPicker years = ShadowDialog.getLatestDialog().findViewById(R.id.province_picker);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The chosen year is out of the wheel's range, so the year returned is whatever the wheel
        // shows, while month 5 and day 10 are kept.
        assertEquals(years.getValue() * 10000 + 510, picked[0]); // the year shown
    }

}
