/*
 * Checks how the camera screen's area and weather options are filled from the device position, and
 * how the location and weather editors return their choices. AmapRestServer answers the map and
 * weather REST calls. Each test starts the server, installs the device and sets a position.
 * openCamera then grants permissions, openEditor reaches an editor through the settings sheet, and
 * finish passes the editor's result back to the camera screen by hand, since the shadows record
 * results but do not deliver them. The location history is seeded and read through the same
 * SharedPreferences file the screens use.
 */
package com.wh.watermarkphoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import host.CameraScreen;
import host.Device;
import standin.AmapRestServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The area and weather options, the location and weather screens. */
@RunWith(RobolectricTestRunner.class)
public class LocationWeatherTest {
    private AmapRestServer amap;
    private CameraScreen screen;
    /**
     * Request from the latest openEditor; finish needs its intent to route the result back to the
     * matching caller.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() throws Exception {
        amap = AmapRestServer.start();
        Device.install();
        Device.setPosition(30.2638, 120.1233); // 浙大路38号, 杭州市西湖区
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one is stopped here.
        amap.stop();
    }

    private void openCamera() {
        screen = CameraScreen.open(CameraScreen.pageOptions());
        Device.answerPermissions(screen.activity, true);
        shadowOf(screen.activity).getNextStartedActivityForResult(); // the permission request
    }

    /** Opens the settings sheet, taps the row with this label and builds the editor it starts. */
    private <T extends Activity> T openEditor(String label, Class<T> cls, int requestCode) {
        WatermarkTopView top = screen.activity.findViewById(R.id.mark_top_view);
        // Calls the watermark's own click listener directly instead of sending a touch sequence;
        // this opens the settings sheet as a dialog.
        top.getOnClickListener().onClick(top);
        Device.waitFor(() -> true);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.setting_recycler_view);
        // Only rows laid out as children are searched, and a row is clicked when its title starts
        // with label followed by a colon. If none matches, nothing starts and the component
        // assertion below fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(label + ":")) {
                rows.getChildAt(i).performClick();
            }
        }
        // Kept in the field so finish can route the editor's result to the same request.
        started = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // setup takes the editor to resumed with the camera's intent, as if the system had
        // launched it.
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    /** Taps a button of the editor and hands its result to the camera screen. */
    private void finish(Activity editor, int backId) {
        // The button sets the editor's result, and receiveResult then feeds that result into the
        // camera screen's onActivityResult.
        editor.findViewById(backId).performClick();
        shadowOf(screen.activity).receiveResult(started.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        Device.waitFor(() -> true);
    }

    private static int rowCount(Activity location) {
        return ((RecyclerView) location.findViewById(R.id.rv_locations)).getAdapter().getItemCount();
    }

    /** Waits for the list row with this name and taps it. */
    private static void tapRow(Activity location, String name) {
        RecyclerView list = location.findViewById(R.id.rv_locations);
        // Rows come from the server asynchronously, so the search repeats until a row with exactly
        // this name is present. The poll's result is performClick's return, true when the row has
        // a click listener.
        assertTrue(name, Device.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(text(list.getChildAt(i), R.id.tv_location_name))) {
                    return list.getChildAt(i).performClick();
                }
            }
            return false;
        }));
        Device.waitFor(() -> true);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The stored history, after replacing it with entries when they are given. */
    private static JSONArray history(JSONArray entries) throws Exception {
        SharedPreferences prefs =
                RuntimeEnvironment.getApplication().getSharedPreferences("location_history", 0);
        // commit rather than apply, so the value is written before the screens read it; passing
        // null only reads. An absent key reads as an empty array.
        if (entries != null) prefs.edit().putString("location_history_list", entries.toString()).commit();
        return new JSONArray(prefs.getString("location_history_list", "[]"));
    }

    private static JSONObject place(String city, String district, String name) throws Exception {
        // Entries made here have a blank address. The comparisons below depend on toString keeping
        // the key order city, district, name, address.
        return new JSONObject().put("city", city).put("district", district).put("name", name)
                .put("address", "");
    }

    @Test
    public void startFillsAreaAndWeather() {
        openCamera();
        // 未定位 is the area text before the position resolves. Waiting for it to change and for a
        // weather text avoids reading options that are only half filled.
        assertTrue(Device.waitFor(() -> !screen.option(33).getContent().isEmpty()
                && !"未定位".equals(screen.option(22).getContent())));
        assertEquals("杭州市 浙大路38号", screen.option(22).getContent());
        assertEquals("晴 25°C", screen.option(33).getContent());

        LocationActivity location = openEditor("区域", LocationActivity.class, 22);
        // The server returns three nearby places for this position.
        assertTrue(Device.waitFor(() -> rowCount(location) == 3));
        finish(location, R.id.btn_back); // no place chosen
        assertEquals("杭州市 浙大路38号", screen.option(22).getContent());
    }

    /** Nearby list, area picker, keyword search (a blank one starts none), pick, back. */
    @Test
    public void locationPickComesBack() {
        openCamera();
        LocationActivity location = openEditor("区域", LocationActivity.class, 22);
        assertTrue(Device.waitFor(() -> rowCount(location) == 3));
        tapRow(location, "浙江大学(玉泉校区)"); // the first row

        // The area picker opens on the current district. Choosing the second district rewrites the
        // area line but not the pick.
        Dialog picker = openPicker(location);
        assertTrue(Device.waitFor(() -> "西湖区".equals(shown(picker, R.id.district_picker))));
        choose(picker, R.id.district_picker, 1);
        assertEquals("杭州市上城区", text(location, R.id.tv_city_area));

        EditText search = location.findViewById(R.id.et_search);
        // A blank keyword is rejected before any search starts, so no toast appears.
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(ShadowToast.getLatestToast());
        search.setText("杭州");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("正在搜索: 杭州", ShadowToast.getTextOfLatestToast());
        // The keyword search replaces the list with its one result, while the current selection
        // still names the nearby place picked earlier.
        assertTrue(Device.waitFor(() -> rowCount(location) == 1));
        Device.waitFor(() -> true);
        assertTrue(text(location, R.id.tv_current_selection).contains("浙江大学(玉泉校区)")); // still the pick
        tapRow(location, "杭州站");

        finish(location, R.id.btn_back);
        // Result code 111 and the selectedLocation extra carry the pick. The camera option then
        // joins city and district, a middle dot, and the place.
        assertEquals(111, shadowOf(location).getResultCode());
        assertEquals("杭州站", shadowOf(location).getResultIntent().getStringExtra("selectedLocation"));
        assertEquals("杭州市上城区·杭州站", screen.option(22).getContent());
    }

    @Test
    public void weatherFormatComesBack() {
        openCamera();
        assertTrue(Device.waitFor(() -> !screen.option(33).getContent().isEmpty()));
        WeatherActivity weather = openEditor("天气", WeatherActivity.class, 33);
        // The weather editor receives the district's code from the address lookup for the
        // position.
        assertEquals("330106", started.intent.getStringExtra("cityCode"));
        assertTrue(Device.waitFor(() -> !text(weather, R.id.format_basic).isEmpty()));
        // Each format builds on the previous one: the basic text, then wind appended, then
        // humidity appended to that.
        assertEquals("晴 25°C", text(weather, R.id.format_basic));
        assertEquals("晴 25°C 东风≤3级", text(weather, R.id.format_with_wind));
        String humid = text(weather, R.id.format_with_humidity);
        assertEquals("晴 25°C 东风≤3级 湿度 60%", humid);
        weather.findViewById(R.id.format_with_humidity).performClick();
        finish(weather, R.id.btn_back);
        // The result code of the checked format, 4 for the humidity one, tells the camera screen
        // which text to take.
        assertEquals(4, shadowOf(weather).getResultCode());
        assertEquals(humid, screen.option(33).getContent());

        WeatherActivity again = openEditor("天气", WeatherActivity.class, 33);
        // Reopening restores the earlier choice as the checked radio button.
        assertTrue(Device.waitFor(() -> ((RadioGroup) again.findViewById(R.id.weather_format_group))
                .getCheckedRadioButtonId() == R.id.format_with_humidity));
        again.findViewById(R.id.format_basic).performClick();
        finish(again, R.id.btn_back);
        assertEquals("晴 25°C", screen.option(33).getContent());
    }

    /** A reply with status "0": the weather screen shows its reason and no formats. */
    @Test
    public void weatherRefusalShowsReason() {
        Device.setPosition(0, 0); // no district near: no address, no city code
        openCamera();
        screen.option(33).setContent("阴 20°C"); // the page's earlier text
        WeatherActivity weather = openEditor("天气", WeatherActivity.class, 33);
        assertTrue(Device.waitFor(() -> ShadowToast.getLatestToast() != null));
        // The server's refusal reason shows as a toast, and the format texts stay empty.
        assertEquals("获取数据失败，原因: INVALID_PARAMS", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(weather, R.id.format_basic) + text(weather, R.id.format_with_humidity));
        finish(weather, R.id.btn_back);
        // Backing out after a refusal leaves the option's earlier text untouched.
        assertEquals("阴 20°C", screen.option(33).getContent());
    }

    /** History: newest first, 20 at most, a pick already there is not added again. */
    @Test
    public void historyKeepsTwentyWithoutDuplicates() throws Exception {
        JSONArray old = new JSONArray();
        // Twenty older entries fill the history to its limit, with p0 newest.
        for (int i = 0; i < 20; i++) old.put(place("宁波市", "海曙区", "p" + i));
        history(old);
        openCamera();
        LocationActivity first = openEditor("区域", LocationActivity.class, 22);
        // Picking a nearby place adds it at the front, with the address the server gave. The list
        // stays at 20, so the oldest, p19, drops and p18 becomes last.
        tapRow(first, "杭州植物园");
        finish(first, R.id.btn_back);
        JSONArray saved = history(null);
        assertEquals(20, saved.length());
        assertEquals(place("杭州市", "西湖区", "杭州植物园").put("address", "桃源岭1号").toString(),
                saved.getJSONObject(0).toString());
        assertEquals("p18", saved.getJSONObject(19).getString("name"));

        LocationActivity again = openEditor("区域", LocationActivity.class, 22);
        // Waits for both the area line and the three nearby rows, so the history tab is opened
        // after loading finishes and not during it.
        assertTrue(Device.waitFor(() -> "杭州市西湖区".equals(text(again, R.id.tv_city_area)) && rowCount(again) == 3));
        again.findViewById(R.id.tv_history_layout).performClick();
        assertEquals(20, rowCount(again));
        tapRow(again, "杭州植物园"); // history row 0, while nearby row 0 is another place
        // Going back to the nearby list must not lose the pick, and finishing must not store it a
        // second time, so the history stays as saved.
        again.findViewById(R.id.tv_current_location_layout).performClick();
        assertTrue(Device.waitFor(() -> rowCount(again) == 3));
        finish(again, R.id.btn_back);
        assertEquals(saved.toString(), history(null).toString());
        assertEquals("杭州市西湖区·杭州植物园", screen.option(22).getContent());
    }

    /**
     * The area picker selects the city named (北京市 as 北京城区) and a district containing or
     * contained in the one given; names longer than five characters show split at the middle.
     */
    @Test
    public void areaPickerMatchesCityAndSplitsLongNames() throws Exception {
        // Two history entries name the same district in different forms: one shorter and contained
        // in the picker's name, one longer and containing it.
        history(new JSONArray().put(place("北京市", "朝阳", "三里屯"))
                .put(place("北京市", "北京市朝阳区", "国贸")));
        openCamera();
        LocationActivity location = openEditor("区域", LocationActivity.class, 22);
        assertTrue(Device.waitFor(() -> "杭州市西湖区".equals(text(location, R.id.tv_city_area))));
        location.findViewById(R.id.tv_history_layout).performClick();
        for (String name : new String[]{"三里屯", "国贸"}) {
            tapRow(location, name);
            Dialog picker = openPicker(location);
            assertTrue(name, Device.waitFor(() -> "朝阳区".equals(shown(picker, R.id.district_picker))));
            assertEquals("北京城区", shown(picker, R.id.city_picker));
            picker.findViewById(R.id.btn_cancel).performClick();
        }

        Dialog picker = openPicker(location);
        NumberPicker provinces = picker.findViewById(R.id.province_picker);
        // The picker has four provinces. Names over five characters are split at length / 2, so an
        // 8-character name shows as 4 + 4.
        assertTrue(Device.waitFor(() -> provinces.getDisplayedValues().length == 4));
        assertEquals("新疆维吾\n尔自治区", provinces.getDisplayedValues()[3]);
        turn(provinces, 3);
        NumberPicker cities = picker.findViewById(R.id.city_picker);
        // 乌鲁木齐市 has 5 characters and stays whole; 博尔塔拉蒙古自治州 has 9 and is split after 9 / 2 = 4.
        assertArrayEquals(new String[]{"乌鲁木齐市", "博尔塔拉\n蒙古自治州"}, cities.getDisplayedValues());
        choose(picker, R.id.city_picker, 1);
        // Confirming joins the full names without line breaks: the city, then the district the
        // picker shows.
        assertEquals("博尔塔拉蒙古自治州博乐市", text(location, R.id.tv_city_area));
    }

    private static Dialog openPicker(Activity location) {
        location.findViewById(R.id.city_area_box).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog picker, int id) {
        NumberPicker p = picker.findViewById(id);
        // Returns the displayed text at the current value, including any inserted line break.
        return p.getDisplayedValues()[p.getValue()];
    }

    /** The user turns a picker to this row. */
    private static void turn(NumberPicker p, int row) {
        // NumberPicker.setValue does not call the change listener. The listener is fetched from
        // the shadow and called with the old and new values, as a user's scroll would call it.
        int old = p.getValue();
        p.setValue(row);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, row);
    }

    /** The user turns a picker to this row and confirms. */
    private static void choose(Dialog picker, int id, int row) {
        turn(picker.findViewById(id), row);
        // Confirm closes the picker and applies the choice to the location screen.
        picker.findViewById(R.id.btn_confirm).performClick();
    }
}
