/*
 * Lets the user pick a place for the model's location text and hands the choice back to the
 * caller. The place comes from points of interest near a one-shot device fix or a keyword search,
 * or from a stored list of earlier picks. onCreate reads the passed model and previous place name,
 * loads the history, wires the views and starts locating. A successful fix fills city, district
 * and coordinates and starts a nearby POI search, whose callback refills poiItems and rebinds the
 * list. The selection fields are shared by the tab handlers, the search callbacks and the adapter,
 * which reads and writes them while binding. The back button is the exit path: it saves the pick
 * to history, rewrites the model's content and returns it with result code 111.
 */
package com.wh.watermarkphoto;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity receives all three callbacks: location fixes in onLocationChanged, POI results in
 * onPoiSearched and area picks in onSelected.
 */
public class LocationActivity extends AppCompatActivity implements 
        AMapLocationListener, PoiSearch.OnPoiSearchListener, CustomAreaPicker.OnAreaSelectedListener {
    // 高德地图 API KEY
    private static final String API_KEY = "YOUR_AMAP_API_KEY";  

    /**
     * The history is kept as one JSON array string under KEY_HISTORY in the preferences named
     * here; each element has the keys city, district, name and address.
     */
    private static final String PREF_NAME = "location_history";
    private static final String KEY_HISTORY = "location_history_list";

    // 视图声明
    private TextView tvCurrentSelection; // 当前选择文字
    private TextView tvCityArea;         // 城市区域
    private RelativeLayout refreshLocation; // 刷新按钮
    private RecyclerView rvLocations;          // 地点列表
    private LinearLayout cityAreaBox;          // 城市区域选择框
    private RelativeLayout searchBar; // 搜索框
    private EditText etSearch; // 搜索输入框

    private LinearLayout tvHistoryLayout;          // 历史记录标签

    private LinearLayout tvCurrentLocationLayout;          // 当前位置标签

    // 指示器
    private View indicatorCurrent;
    private View indicatorHistory;

    // 当前选择
    private int selectedPosition = -1;
    /**
     * Name of the chosen place. Each new POI result list is matched against it by title to find
     * the chosen row again.
     */
    private String selectedLocation = "";

    /**
     * Set only by tapping or binding a row. The back button saves history only when this and
     * selectedLocation are both non-empty.
     */
    private String selectedAddress = "";

    private MarkOptionModel currentModel;

    /**
     * true shows poiItems in the list, false shows historyLocations; the adapter's showHistory
     * flag is kept as its opposite by updateListDisplay.
     */
    private boolean isCurrentLocationTab = true;

    private TextView tvHistory,tvCurrentLocation;

    private SPUtils spUtils;

    // 高德地图相关
    private AMapLocationClient locationClient; // 定位客户端
    private AMapLocationClientOption locationOption; // 定位参数
    private List<PoiItem> poiItems = new ArrayList<>(); // POI列表
    private List<HistoryLocation> historyLocations = new ArrayList<>(); // 历史位置
    private LocationAdapter adapter; // 地点列表适配器

    // 当前城市信息
    private String currentCity = "";
    private String currentDistrict = "";
    /**
     * Stays null until the first successful fix. It is the centre of the nearby search's
     * 5000-metre bound.
     */
    private LatLonPoint currentLatLonPoint; // 当前位置经纬度

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        ImmersionBar.with(this).transparentStatusBar().init();
        // 获取传递过来的位置信息
        currentModel = (MarkOptionModel) getIntent().getSerializableExtra("model");

        selectedLocation = (String) getIntent().getSerializableExtra("selectedLocation");

        // Must exist before loadHistoryLocations, which reads the stored history through it.
        spUtils = new SPUtils(this, PREF_NAME);

        loadHistoryLocations();

        initViews();
        // Runs after initViews because the location and search callbacks write tvCityArea and
        // rebind through adapter.
        initLocation();

        // 设置当前选择
        if (currentModel != null) {
            // Shows the content as passed in; it is replaced once a row is tapped or
            // auto-selected.
            tvCurrentSelection.setText("当前选择:" + currentModel.getContent());
        }
    }

    private void initViews() {
        ImageView btnBack = findViewById(R.id.btn_back);
        tvCurrentSelection = findViewById(R.id.tv_current_selection);
        tvCityArea = findViewById(R.id.tv_city_area);
        refreshLocation = findViewById(R.id.refresh_location);
        rvLocations = findViewById(R.id.rv_locations);
        cityAreaBox = findViewById(R.id.city_area_box);
        searchBar = findViewById(R.id.search_bar);
        etSearch = findViewById(R.id.et_search);

        tvHistoryLayout = findViewById(R.id.tv_history_layout);
        tvCurrentLocationLayout = findViewById(R.id.tv_current_location_layout);

        indicatorCurrent = findViewById(R.id.indicator_current);
        indicatorHistory = findViewById(R.id.indicator_history);

        tvHistory = findViewById(R.id.tv_history);
        tvCurrentLocation = findViewById(R.id.tv_current_location);

        // Switching tabs changes the flag and rebinds the list. On the nearby tab the choice is
        // found again by its name, because selectedPosition may index the history list.
        tvCurrentLocationLayout.setOnClickListener(view -> {
           selectedPosition = -1;
           indicatorCurrent.setVisibility(View.VISIBLE);
           indicatorHistory.setVisibility(View.GONE);
            tvHistory.setTextColor(getColor(R.color.gray_color_text));
            tvCurrentLocation.setTextColor(getColor(R.color.text_color_primary));
           isCurrentLocationTab = true;
           updateListDisplay();
        });


        // Unlike the nearby tab, selectedPosition is left as it is here.
        tvHistoryLayout.setOnClickListener(view -> {
            indicatorCurrent.setVisibility(View.GONE);
            indicatorHistory.setVisibility(View.VISIBLE);
            tvHistory.setTextColor(getColor(R.color.text_color_primary));
            tvCurrentLocation.setTextColor(getColor(R.color.gray_color_text));
            isCurrentLocationTab = false;
            updateListDisplay();
        });


        // 返回按钮
        btnBack.setOnClickListener(v -> {
            // 在返回之前增加结果返回
            if (!TextUtils.isEmpty(selectedLocation) && !TextUtils.isEmpty(selectedAddress)) {

                // 保存位置到历史记录
                saveLocationToHistory(
                    currentCity,
                    currentDistrict,
                    selectedLocation,
                    selectedAddress
                );


            }
            // With no city and no district known, or no place chosen, the content is left unchanged.
            // Otherwise it becomes city + district + "·" + place; for example "A市", "B区" and "C"
            // give "A市B区·C".
            if ((currentCity.isEmpty() && currentDistrict.isEmpty())
                    || (selectedPosition == -1 && TextUtils.isEmpty(selectedAddress))){
                currentModel.setContent(currentModel.getContent());

            }else {
                currentModel.setContent(currentCity+currentDistrict +"·" +selectedLocation );
            }

            // This setResult replaces any RESULT_OK intent set earlier by a row tap, because only
            // the last result set before finish is delivered. Callers must therefore test for code
            // 111.
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("model",currentModel);
            bundle.putSerializable("selectedLocation",selectedLocation);
            resultIntent.putExtras(bundle);
            setResult(111, resultIntent);
            finish();
        });

        // 刷新按钮
        refreshLocation.setOnClickListener(v -> {
            // Location is configured as one fix per start, so each tap asks for a fresh fix. On
            // success a new nearby search follows.
            startLocation();
        });

        // 城市区域选择
        cityAreaBox.setOnClickListener(v -> {
            // 显示城市区域选择弹框
            showAreaSelector();
        });

        // 搜索按钮
        searchBar.setOnClickListener(v -> {
            // Only moves focus; the search itself starts from the keyboard action handled below.
            etSearch.requestFocus();
        });

        // 设置搜索框监听
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Reacts to the keyboard's search action or an Enter key. A blank keyword starts
            // nothing, but the event is still consumed by returning true.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String keyword = etSearch.getText().toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    searchPOIByKeyword(keyword);
                }
                return true;
            }
            return false;
        });

        // The adapter starts with showHistory false, matching isCurrentLocationTab being true.
        rvLocations.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LocationAdapter();
        rvLocations.setAdapter(adapter);

    }

    // 根据关键词搜索POI
    private void searchPOIByKeyword(String keyword) {
        // Unlike searchPOI, no bound is set, so results come from the city plus district text
        // region. They arrive in onPoiSearched just as nearby results do and replace poiItems.
        try {
            // 构建POI搜索条件
            PoiSearch.Query query = new PoiSearch.Query(
                keyword, // 关键字
                "",      // 类型
                currentCity + currentDistrict // 查询城市区域
            );
            // Only the first page of up to 20 results is ever requested.
            query.setPageSize(20);  // 每页数量
            query.setPageNum(1);    // 第几页

            // 创建POI搜索对象
            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);

            // 开始搜索
            poiSearch.searchPOIAsyn();

            // 切换到搜索结果tab
            if (!isCurrentLocationTab) {
                // Only the flag and tab styling change here. The list is rebound when
                // onPoiSearched calls updateListDisplay.
                isCurrentLocationTab = true;
                indicatorCurrent.setVisibility(View.VISIBLE);
                indicatorHistory.setVisibility(View.GONE);
                tvHistory.setTextColor(getColor(R.color.gray_color_text));
                tvCurrentLocation.setTextColor(getColor(R.color.text_color_primary));
            }

            // 显示搜索中提示
            Toast.makeText(this, "正在搜索: " + keyword, Toast.LENGTH_SHORT).show();

        } catch (AMapException e) {
            e.printStackTrace();
            Toast.makeText(this, "搜索失败：" + e.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 显示区域选择器
    private void showAreaSelector() {
        // The picker reports back through onSelected, which this activity implements.
        CustomAreaPicker picker = new CustomAreaPicker(this, API_KEY);

        // 设置区域选择回调
        picker.setOnAreaSelectedListener(this);

        // 设置初始选择
        picker.setInitialArea(currentCity, currentDistrict);

        // 显示选择器
        picker.show();
    }

    private void initLocation() {
        try {
            // 设置隐私政策同意状态
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);

            // 初始化定位
            locationClient = new AMapLocationClient(getApplicationContext());
            locationOption = new AMapLocationClientOption();

            // 设置定位监听
            locationClient.setLocationListener(this);

            // 设置定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            // 设置定位间隔
            locationOption.setInterval(2000);

            // 设置返回地址信息
            locationOption.setNeedAddress(true);

            // 设置是否只定位一次
            locationOption.setOnceLocation(true);

            // 给定位客户端对象设置定位参数
            locationClient.setLocationOption(locationOption);

            // 启动定位
            startLocation();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "定位初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void startLocation() {
        // 开始定位; without a client (its setup failed) there is nothing to start
        if (locationClient != null) locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // An error code of 0 is success. A null location is ignored without a message.
            if (amapLocation.getErrorCode() == 0) {
                // 获取位置信息
                currentCity = amapLocation.getCity();
                currentDistrict = amapLocation.getDistrict();
                currentLatLonPoint = new LatLonPoint(
                        amapLocation.getLatitude(),
                        amapLocation.getLongitude()
                );


                // 更新UI
                tvCityArea.setText(currentCity + currentDistrict);

                // 搜索POI
                searchPOI();
            } else {
                // 定位失败
                Toast.makeText(this, "定位失败：" + amapLocation.getErrorInfo(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 搜索当前位置附近的POI
    private void searchPOI() {
        try {
            // 构建POI搜索条件
            PoiSearch.Query query = new PoiSearch.Query(
                    "",        // 关键字
                    "",        // 类型
                    currentCity + currentDistrict // 查询城市区域
            );
            query.setPageSize(20);  // 每页数量
            query.setPageNum(1);    // 第几页

            // 创建POI搜索对象
            PoiSearch poiSearch = new PoiSearch(this, query);
            // An empty keyword and type, limited to a circle of 5000 metres around the last fix,
            // return places near the device.
            poiSearch.setBound(new PoiSearch.SearchBound(currentLatLonPoint, 5000)); // 搜索范围：5公里
            poiSearch.setOnPoiSearchListener(this);

            // 开始搜索
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            e.printStackTrace();
            Toast.makeText(this, "搜索失败：" + e.getErrorMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // 根据选择的区域更新城市区域信息
    private void updateCityArea(String province, String city, String district) {
        // 保存区域信息
        this.currentCity = city;
        this.currentDistrict = district;

        // 更新UI
        tvCityArea.setText(currentCity + currentDistrict);
    }

    // POI搜索回调
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // Both nearby and keyword searches land here. On success with a query, poiItems is
        // replaced even when the new result is empty, which leaves the nearby list blank.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // When the result or its query is null, only a toast is shown and the old list stays.
            if (poiResult != null && poiResult.getQuery() != null) {
                // 获取搜索结果; an index into the old list means nothing in the new one
                poiItems.clear();
                selectedPosition = -1;
                if (poiResult.getPois() != null && !poiResult.getPois().isEmpty()) {
                    poiItems.addAll(poiResult.getPois());

                    // 选中与已选地点名称相同的位置
                    if (!poiItems.isEmpty() && selectedPosition == -1) {

                        // The choice is found again by its title in each new list. The loop does not
                        // break, so the last match wins: titles [X, Y, X] with selectedLocation X
                        // give index 2.
                        for (int i = 0; i<poiItems.size(); i++){
                            PoiItem poiItem = poiItems.get(i);

                            if (selectedLocation.equals(poiItem.getTitle())){
                                selectedPosition = i;
                            }
                        }

                    }
                }

                // 根据当前选中的tab更新列表显示
                updateListDisplay();
            } else {
                // 没有搜索到结果
                Toast.makeText(this, "没有搜索到相关数据", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 搜索失败
            Toast.makeText(this, "搜索失败：" + rCode, Toast.LENGTH_SHORT).show();
        }
    }

    // POI搜索单个项目回调（不需要实现）
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止定位并销毁定位客户端
        if (locationClient != null) {
            // Releases the client and clears the field so a later startLocation call skips it.
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    // 更新列表显示
    private void updateListDisplay() {
        // The adapter holds only the flag. notifyDataSetChanged rebinds every row because the item
        // count changes with the list.
        if (isCurrentLocationTab) {
            adapter.setShowHistory(false);
        } else {
            adapter.setShowHistory(true);
        }
        adapter.notifyDataSetChanged();
    }

    // 加载历史位置
    private void loadHistoryLocations() {
        // Cleared first so a repeated load does not duplicate entries.
        historyLocations.clear();

        // 从SharedPreferences获取历史记录
        String historyJson = spUtils.getString(KEY_HISTORY, "");
        if (!TextUtils.isEmpty(historyJson)) {
            try {
                JSONArray jsonArray = new JSONArray(historyJson);
                // Missing keys become empty strings. If the JSON breaks partway, entries read
                // before the failure are kept and the rest are dropped.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String city = jsonObject.optString("city", "");
                    String district = jsonObject.optString("district", "");
                    String name = jsonObject.optString("name", "");
                    String address = jsonObject.optString("address", "");

                    HistoryLocation historyLocation = new HistoryLocation(city, district, name, address);
                    historyLocations.add(historyLocation);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 保存历史位置
    private void saveLocationToHistory(String city, String district, String name, String address) {
        // 检查是否已经存在相同的位置
        boolean exists = false;
        for (HistoryLocation loc : historyLocations) {
            if (loc.getName().equals(name) && loc.getCity().equals(city) && loc.getDistrict().equals(district)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            // 添加到历史记录的首位
            HistoryLocation historyLocation = new HistoryLocation(city, district, name, address);
            // Newest first. At most 20 are kept: a 21st insert drops the entry at index 20, the
            // oldest.
            historyLocations.add(0, historyLocation);

            // 限制历史记录数量
            if (historyLocations.size() > 20) {
                historyLocations.remove(historyLocations.size() - 1);
            }

            // 保存到SharedPreferences
            try {
                // The whole list is rewritten as a new JSON array on every save; nothing is
                // appended.
                JSONArray jsonArray = new JSONArray();
                for (HistoryLocation loc : historyLocations) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("city", loc.getCity());
                    jsonObject.put("district", loc.getDistrict());
                    jsonObject.put("name", loc.getName());
                    jsonObject.put("address", loc.getAddress());
                    jsonArray.put(jsonObject);
                }

                spUtils.putString(KEY_HISTORY, jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 地点列表适配器
    private class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {
        private boolean showHistory = false;

        // 设置当前显示模式
        public void setShowHistory(boolean showHistory) {
            this.showHistory = showHistory;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_location, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (showHistory) {
                // 显示历史记录
                if (position < historyLocations.size()) {
                    HistoryLocation item = historyLocations.get(position);
                    holder.tvLocationName.setText(item.getName());
                    holder.tvLocationAddress.setText(item.getAddress());

                    // 历史位置选中状态判断
                    if (selectedPosition == position && !isCurrentLocationTab) {
                        holder.ivCheck.setVisibility(View.VISIBLE);
                        holder.tvLocationName.setTextColor(getResources().getColor(R.color.theme_color));
                    } else {
                        holder.tvLocationName.setTextColor(getResources().getColor(R.color.text_color_primary));
                        holder.ivCheck.setVisibility(View.INVISIBLE);
                    }

                    // 设置点击监听
                    holder.itemView.setOnClickListener(v -> {
                        int previousPosition = selectedPosition;
                        // Reads the position at tap time rather than the bound position, since the
                        // row may have moved since binding.
                        selectedPosition = holder.getAdapterPosition();

                        if (previousPosition != -1) {
                            // Rebinding both the old and new rows leaves only one row showing the
                            // check mark.
                            notifyItemChanged(previousPosition);
                        }
                        notifyItemChanged(selectedPosition);

                        // 保存选中的位置信息
                        selectedLocation = item.getName();
                        selectedAddress = item.getAddress();

                        // 设置城市区域信息
                        currentCity = item.getCity();
                        currentDistrict = item.getDistrict();
                        tvCityArea.setText(currentCity + currentDistrict);

                        // 更新当前选择文字
                        tvCurrentSelection.setText("当前选择:" + selectedLocation + "·" + selectedAddress);

                        // 创建结果Intent
                        Intent resultIntent = new Intent();

                        // 添加位置名称到Intent
                        resultIntent.putExtra("location", currentCity + currentDistrict + "·" + selectedLocation);
                        resultIntent.putExtra("address", selectedAddress);

                        // 设置返回结果
                        setResult(RESULT_OK, resultIntent);

                    });
                }
            } else {
                // 显示搜索结果
                PoiItem item = poiItems.get(position);
                holder.tvLocationName.setText(item.getTitle());
                holder.tvLocationAddress.setText(item.getSnippet());

                // 检查是否选中当前位置
                if ((position == selectedPosition && isCurrentLocationTab) ||
                    (selectedPosition == -1 && selectedLocation.equals(item.getTitle()))) {
                    holder.ivCheck.setVisibility(View.VISIBLE);
                    selectedPosition = position;
                    selectedLocation = item.getTitle();
                    selectedAddress = item.getSnippet();
                    currentCity = item.getCityName();
                    currentDistrict = item.getAdName();
                    tvCityArea.setText(currentCity + currentDistrict);

                    // 设置选中文本颜色
                    holder.tvLocationName.setTextColor(getResources().getColor(R.color.theme_color));

                    // 更新当前选择文字
                    tvCurrentSelection.setText("当前选择:" + selectedLocation + "·" + selectedAddress);
                } else {
                    holder.ivCheck.setVisibility(View.INVISIBLE);
                    holder.tvLocationName.setTextColor(getResources().getColor(R.color.text_color_primary));
                }

                // 设置点击监听
                holder.itemView.setOnClickListener(v -> {
                    // The row rebind queued below also shows this POI's city and district.
                    int previousPosition = selectedPosition;
                    selectedPosition = holder.getAdapterPosition();

                    if (previousPosition != -1) {
                        notifyItemChanged(previousPosition);
                    }
                    notifyItemChanged(selectedPosition);

                    // 保存选中的位置信息
                    selectedLocation = item.getTitle();
                    selectedAddress = item.getSnippet();
                    currentCity = item.getCityName();
                    currentDistrict = item.getAdName();

                    // 更新当前选择文字
                    tvCurrentSelection.setText("当前选择:" + currentCity + currentDistrict + "·" + selectedLocation);

                    // 创建结果Intent
                    Intent resultIntent = new Intent();

                    // 添加位置名称到Intent
                    resultIntent.putExtra("location", currentCity + currentDistrict + "·" + selectedLocation);
                    resultIntent.putExtra("address", selectedAddress);

                    // 设置返回结果
                    setResult(RESULT_OK, resultIntent);

                });
            }
        }

        @Override
        public int getItemCount() {
            // Must agree with the list that onBindViewHolder reads for the same showHistory value.
            return showHistory ? historyLocations.size() : poiItems.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvLocationName;
            TextView tvLocationAddress;
            ImageView ivCheck;

            public ViewHolder(View itemView) {
                super(itemView);
                tvLocationName = itemView.findViewById(R.id.tv_location_name);
                tvLocationAddress = itemView.findViewById(R.id.tv_location_address);
                ivCheck = itemView.findViewById(R.id.iv_check);
            }
        }
    }

    // 历史位置数据类
    private static class HistoryLocation {
        private String city;
        private String district;
        private String name;
        private String address;

        /**
         * Holds the four strings stored for each history entry under the JSON keys city, district,
         * name and address.
         */
        public HistoryLocation(String city, String district, String name, String address) {
            this.city = city;
            this.district = district;
            this.name = name;
            this.address = address;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    // 区域选择回调
    @Override
    public void onSelected(CustomAreaPicker.Province province, CustomAreaPicker.City city, CustomAreaPicker.District district) {
        // A null level becomes an empty string. The region changes only when both the city and the
        // district are non-empty, so a pick with either one missing is ignored.
        String provinceName = province != null ? province.getName() : "";
        String cityName = city != null ? city.getName() : "";
        String districtName = district != null ? district.getName() : "";

        // 完成区域选择后，更新城市区域信息
        if (!cityName.isEmpty() && !districtName.isEmpty()) {
            updateCityArea(provinceName, cityName, districtName);
        }
    }
}
