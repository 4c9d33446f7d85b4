/*
 * Shows a bottom dialog with three linked NumberPickers for province, city and district, filled
 * from a district-hierarchy web service fetched with OkHttp as soon as the picker is built. The
 * JSON reply is parsed into Province, City and District objects on the network thread.
 * setupPickers then runs on the UI thread to fill the province wheel, and that cascades through
 * updateCityPicker and updateDistrictPicker. The cities and districts lists and the three selected
 * fields are shared state: a change on one wheel replaces the list below it and resets the lower
 * selections to their first entries. Confirm passes the current selections to both optional
 * listeners and closes the dialog.
 */
package com.wh.watermarkphoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAreaPicker {
    /**
     * fetchAreaData lets a JVM system property replace this base, so requests can be pointed at
     * another host.
     */
    private static final String API_DOMAIN = "https://restapi.amap.com";
    private static final String API_URI = "/v3/config/district";

    private Context context;
    private Dialog dialog;
    private NumberPicker provincePicker;
    private NumberPicker cityPicker;
    private NumberPicker districtPicker;

    private TextView btnCancel;
    private TextView btnConfirm;
    private OnAreaReturnListener onAreaReturnListener;
    private OnAreaSelectedListener onAreaSelectedListener;

    /**
     * provinces holds the full parsed tree; cities and districts are the children of the current
     * selection, and wheel indexes refer to positions in them.
     */
    private List<Province> provinces = new ArrayList<>();
    private List<City> cities = new ArrayList<>();
    private List<District> districts = new ArrayList<>();

    /**
     * The current choices, changed by the wheel listeners and the cascade, and reported as they
     * stand on confirm; any of them may be null.
     */
    private Province selectedProvince;
    private City selectedCity;
    private District selectedDistrict;

    /**
     * Read only by selectAreaByInitialValues, which runs once after a successful load.
     */
    private String initialCity;
    private String initialDistrict;

    private String apiKey;

    /**
     * The dialog is built first with placeholder wheels so it can be shown at once; the request
     * runs asynchronously, and the wheels stay blank unless a successful response arrives.
     */
    public CustomAreaPicker(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
        if (provinces == null) {
            provinces = new ArrayList<>();
        }
        initDialog();
        fetchAreaData();
    }

    /**
     * Takes effect only if called before the response is handled, because the preselection runs
     * once at that point and never again.
     */
    public void setInitialArea(String city, String district) {
        this.initialCity = city;
        this.initialDistrict = district;
    }

    private void initDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.area_picker_dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        provincePicker = dialog.findViewById(R.id.province_picker);
        cityPicker = dialog.findViewById(R.id.city_picker);
        districtPicker = dialog.findViewById(R.id.district_picker);
        btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnConfirm = dialog.findViewById(R.id.btn_confirm);
        // Each wheel starts with one blank entry and range 0..0 so it has something valid to draw
        // before any data exists.
        provincePicker.setDisplayedValues(new String[]{""});
        cityPicker.setDisplayedValues(new String[]{""});
        districtPicker.setDisplayedValues(new String[]{""});
        provincePicker.setMinValue(0);
        provincePicker.setMaxValue(0);
        cityPicker.setMinValue(0);
        cityPicker.setMaxValue(0);
        districtPicker.setMinValue(0);
        districtPicker.setMaxValue(0);
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        // onAreaSelectedListener fires before onAreaReturnListener; both get the same three
        // values, and either listener may be unset.
        btnConfirm.setOnClickListener(v -> {
            if (onAreaSelectedListener != null) {
                onAreaSelectedListener.onSelected(selectedProvince, selectedCity, selectedDistrict);
            }
            if (onAreaReturnListener != null) {
                onAreaReturnListener.onAreaSelected(selectedProvince, selectedCity, selectedDistrict);
            }
            dialog.dismiss();
        });
        // provinces is still empty here, so this only shows placeholders and attaches the
        // value-change listeners.
        setupPickers();
    }

    private void fetchAreaData() {
        OkHttpClient client = new OkHttpClient();

        // subdistrict=3 asks for three nested levels below the top entry, matching the
        // root-province-city-district shape the parser walks; key carries the constructor's
        // apiKey.
        HttpUrl httpUrl = HttpUrl.parse(System.getProperty("amap.domain", API_DOMAIN) + API_URI).newBuilder()
                .addQueryParameter("key", apiKey)
                .addQueryParameter("subdistrict", "3")
                .build();

        Request request = new Request.Builder()
                .url(httpUrl)
                .build();

        // OkHttp calls these methods on a background thread, so every UI change goes through
        // runOnUiThread; when context is not an Activity, neither errors nor loaded data ever
        // reach the dialog.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(() ->
                            Toast.makeText(context, "获取地区数据失败: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show());
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // A status of "1" marks success; any other value shows the service's info
                        // text as a toast.
                        if ("1".equals(jsonResponse.optString("status"))) {
                            JSONArray districtsArray = jsonResponse.getJSONArray("districts");
                            if (districtsArray.length() > 0) {
                                // Only the first top-level entry is used as the root, and its
                                // children become the provinces.
                                JSONObject country = districtsArray.getJSONObject(0);
                                JSONArray provincesArray = country.getJSONArray("districts");
                                // Fills provinces on the network thread before the UI update is
                                // posted; a JSONException partway through leaves the provinces
                                // parsed so far, and the wheels are not refreshed.
                                parseProvinces(provincesArray);
                                if (context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(() -> {
                                        // Rebuilds all three wheels from the new data at index 0;
                                        // the preselection below then overrides those defaults.
                                        setupPickers();
                                        if (initialCity != null && !initialCity.isEmpty()) {
                                            selectAreaByInitialValues();
                                        }
                                    }
                                    );
                                }
                            }
                        } else {
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(() ->
                                        Toast.makeText(context, "获取数据失败，原因: " + jsonResponse.optString("info"),
                                                Toast.LENGTH_SHORT).show());
                            }
                        }
                    } catch (JSONException e) {
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() ->
                                    Toast.makeText(context, "解析数据失败: " + e.getMessage(),
                                            Toast.LENGTH_SHORT).show());
                        }
                    }
                } else {
                    // The body is not read on this path; only the status code is shown.
                    response.close();
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() ->
                                Toast.makeText(context, "获取地区数据失败: " + response.code(), Toast.LENGTH_SHORT).show());
                    }
                }
            }
        });
    }

    /**
     * Scans every province's cities for an exact name match. The first match wins, and the method
     * returns after handling it even if no district matches.
     */
    private void selectAreaByInitialValues() {
        if (initialCity == null || initialCity.isEmpty()) return;
        // These three names are rewritten before searching, so such inputs are looked up under the
        // rewritten city names.
        if (initialCity.equals("上海市"))
            initialCity = "上海城区";
        if (initialCity.equals("北京市"))
            initialCity = "北京城区";
        if (initialCity.equals("天津市"))
            initialCity = "天津城区";

        for (int i = 0; i < provinces.size(); i++) {
            Province province = provinces.get(i);
            List<City> cityList = province.getCities();
            for (int j = 0; j < cityList.size(); j++) {
                City city = cityList.get(j);
                if (city.getName().equals(initialCity)) {
                    provincePicker.setValue(i);
                    selectedProvince = province;
                    // updateCityPicker swaps in this province's cities and selects city 0, so the
                    // loop below finds the matched city's index in the refreshed list and
                    // overrides that default.
                    updateCityPicker();
                    for (int k = 0; k < cities.size(); k++) {
                        if (cities.get(k).getName().equals(city.getName())) {
                            cityPicker.setValue(k);
                            selectedCity = city;
                            break;
                        }
                    }
                    // Rebuilds the district wheel for the now-selected city, starting at index 0,
                    // before the optional district match changes it.
                    updateDistrictPicker();
                    if (initialDistrict != null && !initialDistrict.isEmpty()) {
                        List<District> districtList = city.getDistricts();
                        for (District district : districtList) {
                            // The substring test runs both ways, so a short form like "Haidian"
                            // matches "Haidian District" and the reverse also matches. The first
                            // district in list order that matches wins.
                            if (district.getName().contains(initialDistrict) ||
                                    initialDistrict.contains(district.getName())) {
                                for (int l = 0; l < districts.size(); l++) {
                                    if (districts.get(l).getName().equals(district.getName())) {
                                        districtPicker.setValue(l);
                                        selectedDistrict = district;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Each level keeps its children under a "districts" array; getString and getJSONArray throw
     * JSONException on a missing key, and onResponse catches it.
     */
    private void parseProvinces(JSONArray provincesArray) throws JSONException {
        provinces.clear();
        for (int i = 0; i < provincesArray.length(); i++) {
            JSONObject provinceObj = provincesArray.getJSONObject(i);
            String provinceName = provinceObj.getString("name");
            Province province = new Province(provinceName);
            JSONArray citiesArray = provinceObj.getJSONArray("districts");
            for (int j = 0; j < citiesArray.length(); j++) {
                JSONObject cityObj = citiesArray.getJSONObject(j);
                String cityName = cityObj.getString("name");
                City city = new City(cityName);
                JSONArray districtsArray = cityObj.getJSONArray("districts");
                for (int k = 0; k < districtsArray.length(); k++) {
                    JSONObject districtObj = districtsArray.getJSONObject(k);
                    String districtName = districtObj.getString("name");
                    city.addDistrict(new District(districtName));
                }
                // A city with no districts gets one empty-named district, and a province with no
                // cities gets one empty-named city, so every selectable entry has at least one
                // child and each lower wheel gets a real list.
                if (city.getDistricts().isEmpty()) {
                    city.addDistrict(new District(""));
                }
                province.addCity(city);
            }
            if (province.getCities().isEmpty()) {
                province.addCity(new City(""));
            }
            provinces.add(province);
        }
    }

    /**
     * Runs twice, first from initDialog with no data and then after a successful response; each
     * run attaches the listeners again, replacing the earlier ones.
     */
    private void setupPickers() {
        try {
            if (provinces.isEmpty()) {
                String[] placeholder = {" "};
                provincePicker.setMinValue(0);
                provincePicker.setMaxValue(0);
                provincePicker.setDisplayedValues(placeholder);
            } else {
                String[] displayedValues = getProvinceNames();
                // Displayed values are cleared before the range changes, so the old array is never
                // paired with a new range of a different size; the same order is used in both
                // update methods.
                provincePicker.setDisplayedValues(null);
                provincePicker.setMinValue(0);
                if (displayedValues.length > 0) {
                    provincePicker.setMaxValue(displayedValues.length - 1);
                    provincePicker.setDisplayedValues(displayedValues);
                    provincePicker.setValue(0);
                    selectedProvince = provinces.get(0);
                } else {
                    provincePicker.setMaxValue(0);
                    provincePicker.setDisplayedValues(new String[]{""});
                }
            }
            updateCityPicker();
            updateDistrictPicker();
            // newVal indexes provinces directly because the wheel range is 0..size-1;
            // updateCityPicker in turn refreshes the district wheel.
            provincePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (provinces.isEmpty()) return;
                selectedProvince = provinces.get(newVal);
                updateCityPicker();
            });
            cityPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (cities.isEmpty()) return;
                selectedCity = cities.get(newVal);
                updateDistrictPicker();
            });
            districtPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (districts.isEmpty()) return;
                selectedDistrict = districts.get(newVal);
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "初始化选择器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the city wheel from selectedProvince and selects its first city, then cascades to
     * the district wheel.
     */
    private void updateCityPicker() {
        try {
            if (selectedProvince == null) {
                String[] placeholder = {" "};
                cityPicker.setDisplayedValues(null);
                cityPicker.setMinValue(0);
                cityPicker.setMaxValue(0);
                cityPicker.setDisplayedValues(placeholder);
                selectedCity = null;
                // This early return skips updateDistrictPicker, so the district wheel is left as
                // it was.
                return;
            }
            // Assigns the province's own list, not a copy, so cities and the parsed tree share one
            // list.
            cities = selectedProvince.getCities();
            if (cities == null || cities.isEmpty()) {
                String[] placeholder = {" "};
                cityPicker.setDisplayedValues(null);
                cityPicker.setMinValue(0);
                cityPicker.setMaxValue(0);
                cityPicker.setDisplayedValues(placeholder);
                selectedCity = null;
            } else {
                String[] displayedValues = getCityNames();
                cityPicker.setDisplayedValues(null);
                cityPicker.setMinValue(0);
                if (displayedValues.length > 0) {
                    cityPicker.setMaxValue(displayedValues.length - 1);
                    cityPicker.setDisplayedValues(displayedValues);
                    cityPicker.setValue(0);
                    selectedCity = cities.get(0);
                } else {
                    cityPicker.setMaxValue(0);
                    cityPicker.setDisplayedValues(new String[]{"无数据"});
                    selectedCity = null;
                }
            }
            // Runs on both branches, so the district wheel always follows the city chosen or
            // cleared above.
            updateDistrictPicker();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "更新城市选择器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors updateCityPicker one level down. A null city shows a blank entry, and an empty
     * district list shows a no-data entry; both set selectedDistrict to null.
     */
    private void updateDistrictPicker() {
        try {
            if (selectedCity == null) {
                String[] placeholder = {" "};
                districtPicker.setDisplayedValues(null);
                districtPicker.setMinValue(0);
                districtPicker.setMaxValue(0);
                districtPicker.setDisplayedValues(placeholder);
                selectedDistrict = null;
                return;
            }
            // Assigns the city's own list, so districts and the parsed tree share one list.
            districts = selectedCity.getDistricts();
            if (districts == null || districts.isEmpty()) {
                String[] placeholder = {"无数据"};
                districtPicker.setDisplayedValues(null);
                districtPicker.setMinValue(0);
                districtPicker.setMaxValue(0);
                districtPicker.setDisplayedValues(placeholder);
                selectedDistrict = null;
            } else {
                String[] displayedValues = getDistrictNames();
                districtPicker.setDisplayedValues(null);
                districtPicker.setMinValue(0);
                if (displayedValues.length > 0) {
                    districtPicker.setMaxValue(displayedValues.length - 1);
                    districtPicker.setDisplayedValues(displayedValues);
                    districtPicker.setValue(0);
                    selectedDistrict = districts.get(0);
                } else {
                    districtPicker.setMaxValue(0);
                    districtPicker.setDisplayedValues(new String[]{"无数据"});
                    selectedDistrict = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "更新区县选择器失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private String[] getProvinceNames() {
        String[] names = new String[provinces.size()];
        for (int i = 0; i < provinces.size(); i++) {
            names[i] = addLineBreakIfNeeded(provinces.get(i).getName());
        }
        return names;
    }

    private String[] getCityNames() {
        String[] names = new String[cities.size()];
        for (int i = 0; i < cities.size(); i++) {
            names[i] = addLineBreakIfNeeded(cities.get(i).getName());
        }
        return names;
    }

    private String[] getDistrictNames() {
        String[] names = new String[districts.size()];
        for (int i = 0; i < districts.size(); i++) {
            names[i] = addLineBreakIfNeeded(districts.get(i).getName());
        }
        return names;
    }

    /**
     * Names longer than five characters are split at half their length so they fit the narrow
     * wheel. Example: a seven-character name gives halfLength 3, so three characters, a newline,
     * then the remaining four; names of five or fewer pass through unchanged.
     */
    private String addLineBreakIfNeeded(String text) {
        if (text == null || text.isEmpty() || text.length() <= 5) {
            return text;
        }
        int halfLength = text.length() / 2;
        return text.substring(0, halfLength) + "\n" + text.substring(halfLength);
    }

    /**
     * Shows the dialog even before data loads; the wheels then hold placeholders until the
     * response is handled.
     */
    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void setOnAreaSelectedListener(OnAreaSelectedListener listener) {
        this.onAreaSelectedListener = listener;
    }

    public void setOnAreaReturnListener(OnAreaReturnListener listener) {
        this.onAreaReturnListener = listener;
    }

    public interface OnAreaSelectedListener {
        void onSelected(Province province, City city, District district);
    }

    /**
     * The two-argument constructor keeps the given list itself, or a new empty one for null, and
     * addCity appends to that same list.
     */
    public static class Province {
        private String name;
        private List<City> cities = new ArrayList<>();

        public Province(String name) {
            this.name = name;
        }

        public Province(String name, List<City> cities) {
            this.name = name;
            this.cities = cities != null ? cities : new ArrayList<>();
        }

        public String getName() { return name; }
        public List<City> getCities() { return cities; }
        public void addCity(City city) { cities.add(city); }
        @Override
        public String toString() { return name; }
    }

    /**
     * Same shape as Province one level down; addDistrict appends to the list that getDistricts
     * returns.
     */
    public static class City {
        private String name;
        private List<District> districts = new ArrayList<>();

        public City(String name) {
            this.name = name;
        }

        public City(String name, List<District> districts) {
            this.name = name;
            this.districts = districts != null ? districts : new ArrayList<>();
        }

        public String getName() { return name; }
        public List<District> getDistricts() { return districts; }
        public void addDistrict(District district) { districts.add(district); }
        @Override
        public String toString() { return name; }
    }

    public static class District {
        private String name;

        public District(String name) {
            this.name = name;
        }

        public String getName() { return name; }
        @Override
        public String toString() { return name; }
    }

    public interface OnAreaReturnListener {
        void onAreaSelected(Province province, City city, District district);
    }
}
