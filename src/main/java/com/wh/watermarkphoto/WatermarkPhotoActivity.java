/*
 * Runs a camera screen that shows a live preview on a SurfaceView with a configurable watermark
 * overlay, and saves captured frames with the watermark drawn on them. The watermark's settings
 * arrive as a MarkParamsModel in the "options" extra, which every part of the activity reads and
 * writes. The settings dialog rows in markList are rebuilt from that model by initMarkListData
 * whenever options change. Dialog edits, results from the editing screens, and asynchronous
 * location and weather lookups all write the model back and call updateWatermarkView to reposition
 * the overlay. The camera opens when the surface is created, through startCamera's permission
 * check, and is released when the surface is destroyed. A shutter tap copies the preview pixels to
 * a temp JPEG, then saveWatermarkPhotosNew composites the watermark and inserts the result into
 * MediaStore, recording its path in imgsList for the result returned on cancel.
 */
package com.wh.watermarkphoto;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.wh.watermarkphoto.AssetsPhotoUtils.PhotoItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class WatermarkPhotoActivity extends AppCompatActivity implements SurfaceHolder.Callback,View.OnClickListener {
    private static final String TAG = "WatermarkPhotoActivity";
    /**
     * Open legacy camera, or null; realStartCamera sets it, releaseCamera clears it, and setZoom
     * and switchCamera test it for null before use.
     */
    private Camera mCamera;
    private SurfaceView mSv;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Filled with the info of camera 0 in realStartCamera; getCameraDisplayOrientation queries its
     * own local CameraInfo for cameraId instead.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Toggled between 0 and 1 by switchCamera and compared with CAMERA_FACING_BACK and
     * CAMERA_FACING_FRONT, so its value is treated as the facing.
     */
    int cameraId = 0;

    private ImageView cancelBtn,cameraBtn,cameraSwitchBtn,previewImg;
    private Button retakeBtn,usePhotoBtn;
    private ImageView pictureIv;//照片显示控件
    private LinearLayout usePhotoLayout;

    private LinearLayout takeCameraLayout;//摄像区域Layout

    private WatermarkTopView watermarkTopView;
    /**
     * Path of the temp JPEG from the latest capture, set in takeCameraPhotoAction and read by both
     * save methods; deleteTemporaryFile removes the file but leaves this path set.
     */
    private String filePath;
    /**
     * Once true, both save methods return at once; only saveWatermarkPhotos sets it, just before
     * it finishes the activity.
     */
    private Boolean isSaveCurrentPhoto = false;
    private CustomDialog customDialog;
    /**
     * Rows of the settings dialog as built by initMarkListData: row 0 is the logo option (code 66)
     * or a blank placeholder, row 1 the title (code -1), then the remaining options; the adapter
     * holds this same list object.
     */
    private List<MarkOptionModel> markList;//存储的数据
    private List<String> imgsList;
    private NewSettingAdapter settingAdapter;
    private RecyclerView settingRecyclerView;
    private View settingDialogView;
    public  static final String BASE_LOCAL_PREFERENCES = "HistoryData";
    private SPUtils spUtils;
    /**
     * Single source of the watermark's settings, from the "options" extra; every edit path writes
     * here and then hands it to watermarkTopView.setMarkParams.
     */
    public MarkParamsModel markParamsModel;
    /**
     * Null until TimeActivity returns result code 88; it is then passed back to TimeActivity on
     * the next time edit.
     */
    private TimeFormatModel timeFormatModel = null;
    private CustomDialog themeSizeAlphaDialog;
    private ThemeSizeAlphaView themeSizeAlphaView;
    private Button button1, button2, button10;
    private Button currentButton;

    /**
     * Background looper for PixelCopy callbacks; capturePreviewFrame blocks the main thread on a
     * latch, so the callback has to run on this thread or the latch would never be counted down.
     */
    private HandlerThread mCaptureThread;
    private Handler mCaptureHandler;

    /**
     * Administrative code from the location result, null until a location succeeds; getWeatherData
     * and the weather editing screen both use it.
     */
    private String locationCityCode;//城市编码

    /**
     * Rotation changes the display orientation, so the camera is reopened to get a new
     * setDisplayOrientation value and a new preview size. The watermark gets no top margin in
     * landscape and the 60dp bar's height in portrait.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 处理屏幕方向变化：横屏时水印顶部不留边距
        int top = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : ScreenUtils.dpTopx(60);

        // The open camera must be released before realStartCamera opens the same id again with the
        // new display orientation.
        releaseCamera();

        // startCamera re-checks permissions, so after rotation it may show a permission request
        // instead of reopening the camera.
        startCamera();

        resetMarkViewLayoutWithLayout(top);


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgsList = new ArrayList<>();
        setContentView(R.layout.activity_watermark_photo);

        // initView and initSettingDialogView both read markParamsModel, so it has to be assigned
        // before either runs.
        markParamsModel = (MarkParamsModel) this.getIntent().getSerializableExtra("options");
        // The capture thread is started here so mCaptureHandler exists before the first shutter
        // tap reaches capturePreviewFrame.
        mCaptureThread = new HandlerThread("capture");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
        initView();

        isSaveCurrentPhoto = false;
        initSettingDialogView();
        // Posted so the first positioning runs after the initial layout pass, when the watermark
        // view has a size and position to measure.
        watermarkTopView.post(new Runnable() {
            @Override
            public void run() {
                updateWatermarkView();
            }
        });

        LinearLayout showTotalLayout = findViewById(R.id.show_total_layout);

        showTotalLayout.setOnClickListener(view -> {
            // 打开 PreviewImageActivity

            Intent intent = new Intent(this, PreviewImageActivity.class); // 创建Intent对象

            // onActivityResult refreshes the thumbnail on result code 888, not on this request
            // code, so PreviewImageActivity has to return 888 for the thumbnail to update.
            startActivityForResult(intent, 888);
        });
    }

    // 权限请求相关常量
    private static final int REQUEST_LOCATION_PERMISSION = 688;

    /**
     * 检查并申请定位权限
     */
    private void checkAndRequestPermissions() {
        // If location permission is already held the location is fetched at once; otherwise fine
        // and coarse location are requested under code 688.
        LocationUtils locationService = LocationUtils.getInstance();
        if (locationService.hasLocationPermission(this)) {
            // 已有权限，开始获取位置
            getLocation();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    REQUEST_LOCATION_PERMISSION
            );
        }
    }

    /**
     * 获取定位信息
     */
    private void getLocation() {
        // 获取单次定位结果
        LocationUtils locationService = LocationUtils.getInstance();
        // The result may arrive off the main thread, so both callbacks re-post their work with
        // runOnUiThread before touching the model or views.
        locationService.getLocationOnce(this, new LocationUtils.LocationCallback() {
            @Override
            public void onLocationSuccess(AMapLocation location) {
                runOnUiThread(() -> {
                    // 定位成功
                    String city = location.getCity();
                    String street = location.getStreet();

                    // 处理位置信息
                    isFirst = true;
                    locationCityCode = location.getAdCode();
                    // Weather is looked up by the adcode just stored, so it is only requested
                    // after a successful location.
                    getWeatherData();
                    // City, street and street number are joined with a single space between city
                    // and street and none before the number; city "A", street "B", number "3"
                    // gives "A B3".
                    String areaString = city + " " + street + location.getStreetNum();
                    // Code 22 is the location option and code 33 the weather option;
                    // updateMarkModel ignores a code no option holds.
                    updateMarkModel(22,areaString);
                });
            }

            @Override
            public void onLocationFailed(String errorMessage) {
                runOnUiThread(() -> {
                });
            }
        });
    }

    private void getWeatherData() {
        WeatherUtils.fetchWeatherData(this,locationCityCode, new WeatherUtils.WeatherCallback() {
            @Override
            public void onSuccess(WeatherUtils.WeatherData weatherData) {
                // Weather type "Sunny" and temperature "25" give the text "Sunny 25°C".
                String text = weatherData.getWeatherType() + " " +  weatherData.getTemperature() + "°C";
                runOnUiThread(() -> {
                    updateMarkModel(33,text);
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> {
                });
            }
        });
    }

    /**
     * Finds the first non-null option with the given code and sets its content. Nothing happens
     * when options is null or no option matches. The found object is also the one held by markList
     * and the options, so resetOptionModel compares it with itself, sees no change and skips
     * rebuilding the rows. It only pushes the params to the view.
     */
    private void updateMarkModel(int code,String text){
        List<MarkOptionModel> markList = markParamsModel.getOptions();
        MarkOptionModel model = markList == null ? null : markList.stream()
                .filter(obj -> obj != null && obj.getCode() == code) // 过滤非空且code相同的元素
                .findFirst()
                .orElse(null);
        if(null != model){
            model.setContent(text);
            resetOptionModel(model);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the capture thread's looper; the camera itself is released through
        // surfaceDestroyed.
        mCaptureThread.quit();
        super.onDestroy();
    }

    private void initView() {
        button10 = findViewById(R.id.button10);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        previewImg = findViewById(R.id.preview_img);
        cancelBtn = findViewById(R.id.cancelBtn);
//        通过代码注册监听器
        cancelBtn.setOnClickListener(this);
        cameraBtn = findViewById(R.id.cameraBtn);
        cameraBtn.setOnClickListener(this);
        cameraSwitchBtn = findViewById(R.id.cameraSwitch);
        cameraSwitchBtn.setOnClickListener(this);
        retakeBtn = findViewById(R.id.retakephoto);
        retakeBtn.setOnClickListener(this);
        usePhotoBtn = findViewById(R.id.sureBtn);
        usePhotoBtn.setOnClickListener(this);
        usePhotoLayout = findViewById(R.id.usePhotoLayout);
        usePhotoLayout.setVisibility(View.GONE);
        takeCameraLayout = findViewById(R.id.takeCameraLayout);
        takeCameraLayout.setVisibility(View.VISIBLE);
        pictureIv = findViewById(R.id.pictureIV);

        // 预览窗口
        mSv = findViewById(R.id.cameraSV);
        mSv.setFocusable(true);

        mSurfaceHolder = mSv.getHolder();
        // Keeps the screen on while the preview surface is shown.
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // surfaceCreated and surfaceDestroyed drive startCamera and releaseCamera, so the camera
        // follows the surface's lifetime.
        mSurfaceHolder.addCallback(this);
        hiddenPreviewView();



        // The buttons pass zoom levels 1, 10 and 50, which are indexes into the camera's zoom
        // table and not multiples; enlargeButton labels them "1x", "2x" and "10x", and setZoom
        // ignores any level above getMaxZoom.
        currentButton = button1;
        setButtonBorder(currentButton, true);
        enlargeButton(button1);
        setButtonClickListener(button1, 1);
        setButtonClickListener(button2, 10);
        setButtonClickListener(button10, 50);

        // 初始化WatermarkTopView
        watermarkTopView = findViewById(R.id.mark_top_view);
        watermarkTopView.setMarkParams(markParamsModel);
        // The visibility here follows getShowWatermark; both save methods check that flag again
        // before compositing.
        watermarkTopView.setVisibility(markParamsModel.getShowWatermark() ? View.VISIBLE : View.GONE);
        watermarkTopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the watermark opens the settings dialog only when settings are editable.
                // The dialog is built once, lazily. It cannot be cancelled, so it closes only
                // through close_img or a theme/size/alpha button.
                if(!markParamsModel.getSettingIsEdit()){
                    return;
                }
                if(customDialog == null){
                    customDialog = new CustomDialog(WatermarkPhotoActivity.this, settingDialogView,true);
                    customDialog.setCanceledOnTouchOutside(false);
                    customDialog.setCancelable(false);
                }
                customDialog.show();

            }
        });
        watermarkTopView.setOnContentChangedListener(new WatermarkTopView.OnContentChangedListener() {
            @Override
            public void onContentChanged() {
                updateWatermarkView();
            }
        });

        // The thumbnail shows the newest photo found by AssetsPhotoUtils, or a placeholder
        // drawable when none is found.
        PhotoItem latestPhoto = AssetsPhotoUtils.getFirstPhoto(this);
        if (latestPhoto != null) {
            previewImg.setImageURI(latestPhoto.uri);
        }else{
            previewImg.setImageResource(R.drawable.preview_plac);
        }
    }

    /**
     * 初始化编辑水印数据
     */
    private void initSettingDialogView() {

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because it becomes the content of the CustomDialog created on
        // the first watermark tap.
        settingDialogView = inflater.inflate(R.layout.setting_water_mark, null);
        markList = new ArrayList<>();
        spUtils = new SPUtils(this, BASE_LOCAL_PREFERENCES);
        markList = initMarkListData();
        settingRecyclerView = settingDialogView.findViewById(R.id.setting_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        settingRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps a reference to markList, which is why later code refills that list
        // with clear and addAll rather than assigning a new one.
        settingAdapter = new NewSettingAdapter(markList);

        settingRecyclerView.setAdapter(settingAdapter);
        // Drag-to-reorder is wired through ItemMoveCallback; after a move, onItemMoved receives
        // the reordered rows and they replace the model's options.
        NewSettingAdapter.ItemMoveCallback itemMoveCallback = new NewSettingAdapter.ItemMoveCallback(settingAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemMoveCallback);
        itemTouchHelper.attachToRecyclerView(settingRecyclerView);
        settingAdapter.setItemTouchHelper(itemTouchHelper);
        settingAdapter.setOnItemMovedListener(new NewSettingAdapter.OnItemMovedListener() {
            @Override
            public void onItemMoved(List<MarkOptionModel> newList) {
                // 更新数据模型
                updateMarkParamsModelFromList(newList);

                // 更新水印视图
                watermarkTopView.setMarkParams(markParamsModel);
                updateWatermarkView();
            }
        });
        // 初始化“修改颜色”按钮
        Button changeColorButton = settingDialogView.findViewById(R.id.button_change_color);
        changeColorButton.setOnClickListener(v -> {
            // Tab indexes passed to resetTabSelect: 3 for colour, 1 for opacity, 2 for size.
            showThemeSizeAlphaDialog(3);
        });

        // 初始化“修改透明度”按钮
        Button changeOpacityButton = settingDialogView.findViewById(R.id.button_change_opacity);
        changeOpacityButton.setOnClickListener(v -> {
            showThemeSizeAlphaDialog(1);
        });

        // 初始化“修改水印大小”按钮
        Button changeSizeButton = settingDialogView.findViewById(R.id.button_change_size);
        changeSizeButton.setOnClickListener(v -> {
            showThemeSizeAlphaDialog(2);
        });

        ImageView closeImg = settingDialogView.findViewById(R.id.close_img);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close image lives in settingDialogView, which is shown only inside
                // customDialog, so customDialog is set whenever this runs.
                customDialog.dismiss();
                watermarkTopView.setMarkParams(markParamsModel);
                updateWatermarkView();
            }
        });
        settingAdapter.setOnItemClickInterface(new OnItemClickInterface<MarkOptionModel>() {
            @Override
            public void onItemClick(View v, MarkOptionModel item, int position) {
                // A position beyond the last index of markList means the tapped item is not yet
                // among the rows, so it is treated as a new option and gets a code before editing.
                if(position > markList.size()-1){
                    // A new custom option takes its position as code, or the next one no option holds.
                    item.setCode(position);
                    // With position 6 and options already holding codes 6 and 7, the new item ends
                    // with code 8.
                    while (markList.stream().anyMatch(o -> o.getCode() == item.getCode())) {
                        item.setCode(item.getCode() + 1);
                    }
                    editMarkView(item);
                    return;
                }
                // The logo row opens the system image picker under request code 66 when its switch
                // is on; otherwise it only shows a toast.
                if(item.getCode() == 66) {
                    if(item.getShow() || item.getCode() == -1){
                        // 打开相册
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 66); // 66 是请求码
                    }else{
                        Toast.makeText(v.getContext(),"请先开启按钮",Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // A row is editable when its title is editable, or when it is enabled and not the
                // title row. It also needs its switch on, except the title row (code -1), which
                // opens the editor regardless of its show flag.
                if(item.getEditTitle() || (!item.getDisable() && item.getCode() != -1)){
                    if(item.getShow() || item.getCode() == -1){
                        editMarkView(item);
                    }else{
                        Toast.makeText(v.getContext(),"请先开启按钮",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void switchButtonChangeListener(View v, MarkOptionModel item, int position, boolean isChecked) {
                // Every row sharing the toggled code gets the new state; turning the title row on
                // or off also sets showTitle, which the watermark view reads.
                for (MarkOptionModel model : markList) {
                    if(model.code == item.code){
                        model.setShow(isChecked);
                        if(model.getCode() == -1){
                            markParamsModel.setShowTitle(isChecked);
                        }
                        watermarkTopView.setMarkParams(markParamsModel);
                        settingAdapter.notifyDataSetChanged();
                        updateWatermarkView();
                    }
                }
            }
        });
    }

    /**
     * 保存到markParamsModel数据中
     * @param newList
     */
    private void updateMarkParamsModelFromList(List<MarkOptionModel> newList) {
        // The title row (code -1) is dropped because the title is kept in markTitle, not in the
        // options. Whatever is at index 0 is dropped unless it is the logo. Rows [blank,
        // title(-1), A, B] give options [A, B], and rows [logo(66), title, B, A] give [logo, B,
        // A].
        List<MarkOptionModel> newOptions = new ArrayList<>(); // 重新创建一个新的 newDataModel.options

        // Row 0 is the logo option, or a blank placeholder when there is none, which is no option.
        for (MarkOptionModel item : newList) {
            if (item.getCode() != -1 && (item != newList.get(0) || item.getCode() == 66)) {
                newOptions.add(item); // 将item添加到 newDataModel.options 中
            }
        }

        markParamsModel.setOptions(newOptions);
    }

    /**
     * 初始化变更颜色、透明度、大小dialog
     */
    private void initThemeSizeAlphaView(){
        // Each listener writes the chosen value into markParamsModel, then pushes the params to
        // the view and repositions it.
        themeSizeAlphaView = new ThemeSizeAlphaView(this);
        themeSizeAlphaView.setOnTabSelectedListener(new ThemeSizeAlphaView.OnTabSelectedListener() {
            @Override
            public void onAlphaSelected(String data) {
                // 处理选中的透明度数据
                if(!data.equals("full")){
                    String txtColor = data.equals("66") ? "#ffffff" : "#333333";
                    markParamsModel.setContentTitleColor(txtColor);
                    markParamsModel.setContentValueColor(txtColor);
                    markParamsModel.setMarkWidth(ScreenUtils.dpTopx(240));
                    markParamsModel.setAlpha(data);
                    // 1. 更新数据模型
                    // 2. 重新设置数据源
                    watermarkTopView.setMarkParams(markParamsModel);
                    updateWatermarkView();
                }else if(data.equals("full")){
                    markParamsModel.setContentTitleColor("#333333");
                    markParamsModel.setContentValueColor("#333333");
                    markParamsModel.setMarkWidth(ScreenUtils.getScreenWidth());
                    watermarkTopView.setMarkParams(markParamsModel);
                    updateWatermarkView();
                }

            }

            @Override
            public void onSizeSelected(String size,String width) {
                // 处理选中的字号和水印宽度
                int fontSize = 12;
                int markWidthNum = ScreenUtils.dpTopx(240);
                try {
                    fontSize = Integer.parseInt(size); // 转换为整数
                    markWidthNum = Integer.parseInt(width);
                } catch (NumberFormatException e) {
                    System.out.println("转换失败，字符串不是纯数字");
                }

                markParamsModel.setTitleSize(fontSize);
                markParamsModel.setValueFontSize(fontSize);
                markParamsModel.setTitleFontSize(fontSize);
                markParamsModel.setMarkWidth(markWidthNum);
                watermarkTopView.setMarkParams(markParamsModel);
                updateWatermarkView();
            }

            @Override
            public void onThemeSelected(String data) {
                // 处理选中的颜色数据
                // 1. 更新数据模型
                markParamsModel.setTitleBackgroundColor(data);
                markParamsModel.setBottomContentColor(data);
                // 2. 重新设置数据源
                watermarkTopView.setMarkParams(markParamsModel);
                updateWatermarkView();
            }

        });
    }

    private void showThemeSizeAlphaDialog(int index){
        // The buttons that call this live inside customDialog, so it is open and is closed first
        // to leave only the theme dialog on screen.
        customDialog.dismiss();
        if(themeSizeAlphaView == null){
            initThemeSizeAlphaView();
        }
        // The tab and current values are reset from markParamsModel on every show, so the dialog
        // reflects edits made elsewhere since it was last open.
        themeSizeAlphaView.resetTabSelect(index);
        themeSizeAlphaView.resetCurrentShowValue(markParamsModel);
        if (themeSizeAlphaDialog == null){
            themeSizeAlphaDialog = new CustomDialog(this, themeSizeAlphaView,true);
            themeSizeAlphaDialog.setCanceledOnTouchOutside(true);
            themeSizeAlphaDialog.setCancelable(true);
            // Cancelling by back or outside touch repositions the watermark but does not reopen
            // the settings dialog.
            themeSizeAlphaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updateWatermarkView();
                }
            });
        }
        themeSizeAlphaDialog.show();

    }

    /**
     * Picks the editing screen by code: 88 time, 22 location, 33 weather, anything else the
     * generic editor under request code 4. onActivityResult branches mostly on the result code
     * each screen returns.
     */
    private void editMarkView(MarkOptionModel model){
        Intent intent;
        if (model.code == 88){
            intent = new Intent(this, TimeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            bundle.putSerializable("timeFormatModel", timeFormatModel);
            intent.putExtras(bundle);

            startActivityForResult(intent,88);
        } else if(model.code == 22){
            // 位置信息

            intent = new Intent(this, LocationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            // When no location has been chosen yet, it is taken from the part of the content after
            // the last "·": "X·Y·Z" gives "Z", and content without "·" gives the whole string.
            if(selectedLocation == null || selectedLocation.isEmpty() ){
                String[] parts = model.getContent().split("·");
                selectedLocation = parts [parts.length - 1];
            }
            bundle.putSerializable("selectedLocation", selectedLocation);
            intent.putExtras(bundle);

            startActivityForResult(intent,22);
        }else if (model.code == 33){
            intent = new Intent(this, WeatherActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            // The weather screen receives the adcode from the last location, which is null if no
            // location has succeeded.
            bundle.putString("cityCode", locationCityCode);
            intent.putExtras(bundle);

            startActivityForResult(intent,33);
        } else {
            intent = new Intent(this, EditWatermarkActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", model);
            intent.putExtras(bundle);

            startActivityForResult(intent,4);
        }



    }
    /**
     * Builds the rows in the order title, non-logo options, and then the logo moved to index 0. An
     * option with code 0 takes its index in options as its code. Options [logo(66), A(0), B(5)]
     * give [logo, title, A(1), B(5)]. Without a logo, a blank MarkOptionModel fills row 0. With
     * several code-66 options, the last one is used and the rest are left out.
     */
    private List<MarkOptionModel> initMarkListData(){
        List<MarkOptionModel> resultList = new ArrayList<>();

        MarkOptionModel markTitleModel = new MarkOptionModel();
        markTitleModel.setLabel("工程名称");
        markTitleModel.setContent(markParamsModel.getMarkTitle());
        markTitleModel.setEditTitle(markParamsModel.getMarkTitleIsEdit());
        markTitleModel.setCode(-1);
        markTitleModel.setShow(true);
        resultList.add(markTitleModel);

        List<MarkOptionModel> markContentList = markParamsModel.getOptions();
        MarkOptionModel addImgModel = new MarkOptionModel();
        for(int i = 0; i < markContentList.size(); i ++){
            MarkOptionModel model = markContentList.get(i);
            int code = model.getCode();
            /**
             * 如果Code为66 则把数据放在List的第一位
             */
            if(code == 66){
                addImgModel = markContentList.get(i);
            }else{
                if(model.getCode() != 0){
                    code = model.getCode();
                }else{
                    code = i;
                }
                // setCode acts on the object held in markParamsModel's options, so the renumbering
                // also changes the model, not just the rows.
                model.setCode(code);
                resultList.add(model);
            }
        }
        resultList.add(0, addImgModel);
        return resultList;
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is created again when the activity returns to the foreground, so the camera
        // reopens here each time.
        startCamera();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Returns true only when every listed permission is granted, and true for an empty list.
     */
    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)	!= PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 comes from startCamera's request.
        if(requestCode == 1) {
            boolean cameraPermission = hasPermissions(Manifest.permission.CAMERA);
            boolean storagePermission = hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean locationPermission = hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                    && hasPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

            // Camera and both storage permissions are required. Without them the activity finishes
            // with imgPath "noperm". Location is handled on its own below, so the camera can run
            // without it.
            if (cameraPermission && storagePermission){
                // Calls realStartCamera directly, skipping the isFirst check; location is fetched
                // just below if granted.
                realStartCamera();
            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("imgPath", "noperm");
                intent.putExtras(bundle);
                setResult(WHModule.REQUEST_CODE, intent);
                finish();
            }

            if (locationPermission) {
                getLocation();
            } else {
                Toast.makeText(this, "需要定位权限才能获取位置信息", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Branches are chosen by result code, except the gallery branch, which tests the request
        // code. A picker result of RESULT_OK does not match 3 or 4, so it reaches the
        // request-code-66 test.
        if(resultCode==3){
            // The first entry becomes the title and the rest become the options. The local list
            // shadows the markList field, so the dialog rows are not rebuilt here.
            List<MarkOptionModel> marks = (List<MarkOptionModel>) data.getExtras().getSerializable("markList");
            List<MarkOptionModel> markList = new ArrayList<MarkOptionModel>();
            for (int i =0;i<marks.size();i++){
                MarkOptionModel markOptionModel = marks.get(i);
                if(i==0){
                    markParamsModel.setMarkTitle(markOptionModel.getContent());
                } else {
                    markList.add(markOptionModel);
                }
            }
            markParamsModel.setOptions(markList);
            watermarkTopView.setMarkParams(markParamsModel);
            updateWatermarkView();
        }else if(resultCode == 4){
            Bundle bundle = data.getExtras();
            MarkOptionModel newModel = (MarkOptionModel) bundle.getSerializable("model");
            resetOptionModel(newModel);
            // Repositioning waits 200 ms, after the new params have had a layout pass.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updateWatermarkView();
                }
            }, 200);
        } else if (requestCode == 66) { // 检查请求码，确保这是从相册返回的结果
            // A cancelled pick, or one returning no data, is ignored.
            if (data != null && resultCode == RESULT_OK) {
                showYourPic(data);
                updateWatermarkView();
            }
        } else if (resultCode == 88) { // 从设置时间返回
            Bundle bundle = data.getExtras();
            MarkOptionModel newModel = (MarkOptionModel) bundle.getSerializable("model");
            TimeFormatModel newTimeFormatModel = (TimeFormatModel) bundle.getSerializable("timeFormatModel");
            resetOptionModel(newModel);
            // Kept so the next TimeActivity launch starts from the format just chosen.
            timeFormatModel = newTimeFormatModel;
            updateWatermarkView();
        } else if (resultCode == 111) {
            Bundle bundle = data.getExtras();
            MarkOptionModel newModel = (MarkOptionModel) bundle.getSerializable("model");
            String selectedLocationBack = (String) bundle.getSerializable("selectedLocation");
            resetOptionModel(newModel);
            // An empty returned location keeps the previous selection.
            if(selectedLocationBack != null && !selectedLocationBack.isEmpty()){
                selectedLocation = selectedLocationBack;
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updateWatermarkView();
                }
            }, 200);
        } else if(resultCode == 120) {
            Bundle bundle = data.getExtras();
            MarkOptionModel newModel = (MarkOptionModel) bundle.getSerializable("model");
            if(newModel != null){
                int code = newModel.getCode();
                List<MarkOptionModel> markList = markParamsModel.getOptions();
                    if(markList != null){

                        // Removes from the list getOptions returned, in place, then sets that same
                        // list back on the model.
                        Iterator<MarkOptionModel> iterator = markList.iterator();
                        while (iterator.hasNext()) {
                            MarkOptionModel obj = iterator.next();
                            if (obj.getCode() == code) {
                                iterator.remove();
                                break;
                            }
                        }

                        markParamsModel.setOptions(markList);
                        watermarkTopView.setMarkParams(markParamsModel);
                        this.markList.clear();
                        this.markList.addAll(initMarkListData()) ;
                        settingAdapter.notifyDataSetChanged();
                        updateWatermarkView();
                    }
                }
        } else if (resultCode == 888) {
            runOnUiThread(() -> {
                PhotoItem latestPhoto = AssetsPhotoUtils.getFirstPhoto(this);
                if (latestPhoto != null) {
                    previewImg.setImageURI(latestPhoto.uri);
                }else{
                    previewImg.setImageResource(R.drawable.preview_plac);
                    Log.d(TAG, "没有找到照片可以显示在预览中");
                }
            });

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Calls that arrive while a reposition is pending are dropped. A call at 0 ms runs the
     * internal step near 200 ms, a call at 50 ms returns at once, and a call at 250 ms schedules a
     * new run. All posts run on the main looper, so the flag needs no locking.
     */
    private boolean isUpdatingWatermarkView = false;




    private void updateWatermarkView() {
        if (isUpdatingWatermarkView) {
            return; // 如果正在更新中，直接返回，避免重复调用
        }
        isUpdatingWatermarkView = true; // 标记为正在更新
        // 确保视图稳定后再更新水印位置
        watermarkTopView.requestLayout();
        watermarkTopView.invalidate();

        // 使用Handler确保在UI线程更新

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 额外延迟确保UI完全稳定
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateWatermarkViewInternal();
                        isUpdatingWatermarkView = false;
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Places the watermark so its bottom sits on the preview's bottom edge, with the preview
     * assumed to be 3:4. At 1080x2340 pixels and density 3, the values are titleH 180, previewH
     * 1440 and bottomH 720. layoutTop is then 1620, so a 300-pixel-high watermark gets top 1320
     * and bottom 1620.
     */
    private void updateWatermarkViewInternal() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int titleH = ScreenUtils.dpTopx(60);
        int previewH = (int) (ScreenUtils.getDisplayWidth() / 0.75);
        int bottomH = ScreenUtils.getDisplayHeight() - previewH - titleH;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST);
        watermarkTopView.measure(widthMeasureSpec, heightMeasureSpec);
        // 测量后获取视图的尺寸

        int watermarkHeight = watermarkTopView.getMeasuredHeight();
        int watermarkWidth = watermarkTopView.getMeasuredWidth();

        // 计算水印视图的位置：贴在预览区域底部，但不高于标题栏
        int left = watermarkTopView.getLeft();

        int layoutTop = screenHeight-bottomH;
        int layoutBottom = watermarkTopView.getBottom();

        int top = 0;
        int bottom = 0;
        // Nothing is moved while the view's current bottom lies above the preview's bottom edge.
        if(layoutBottom < layoutTop ){
            return;
        }
        top = layoutTop - watermarkHeight;
        bottom = top + watermarkHeight;
        // A watermark taller than the preview would start under the title bar; with height 1500,
        // top 120 is raised to 180.
        if(top < titleH) {
            top = titleH;
            bottom = top + watermarkHeight;
        }

        // A left of 0 is taken as not yet placed and the view is centred: width 600 on a 1080
        // screen gives left 240.
        if(left == 0){
            left = (screenWidth - watermarkWidth) / 2;
        }
        int right = left + watermarkWidth;

        // 确保水印视图的布局边界不超出屏幕
        watermarkTopView.layout(left, top, right, bottom);
        // The cast requires a FrameLayout parent. topMargin is stored too, because the next layout
        // pass would otherwise undo the layout call above.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) watermarkTopView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.topMargin = top;
        watermarkTopView.setLayoutParams(lp);
        // Shared with WatermarkTopView so it knows the height of the bottom control area.
        watermarkTopView.bottomH = bottomH;

        // 强制重新布局和绘制
        watermarkTopView.bringToFront(); // 确保水印视图在顶层
        ((ViewGroup) watermarkTopView.getParent()).invalidate();

        Log.d(TAG, "Updated watermarkTopView: height=" + watermarkHeight + ", top=" + top+ ", bottom=" + bottom+ ", left=" +left );
    }

    /**
     * 显示相册或者相机返回的图片
     * @param data
     */
    private void showYourPic(Intent data){
        // Looks up the picked image's file path from the DATA column of its content row.
        Uri imageUri = data.getData();
        // 转换Uri为实际的文件路径
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String imagePath = cursor.getString(columnIndex);
        cursor.close();

        // 现在 imagePath 包含了选中图片的实际文件路径; a row without a path gives null
        if(imagePath == null || imagePath.equals("")){
            return;
        }

        List<MarkOptionModel> options = markParamsModel.getOptions();

        // Each option with code 66 gets the picked path as its logo, then the rows are rebuilt.
        for (MarkOptionModel option : options) {
            if (option.getCode() == 66) {
                option.setMarkLogoPath(imagePath);
            }
        }
        watermarkTopView.setMarkParams(markParamsModel);
        this.markList.clear();
        this.markList.addAll(initMarkListData()) ;
        settingAdapter.notifyDataSetChanged();

    }

    // 定义一个名为 resetOptionModel 的方法，接受一个 MarkOptionModel 类型的参数 model
    private void resetOptionModel(MarkOptionModel model){
        // 检查 model 的 code 是否等于 -1
        boolean isContentChanged = false;
        // Applies an edited option. The title (code -1) goes into markTitle. A custom item not yet
        // in the options is appended as a new visible option. Any other item overwrites the label
        // and content of every option with the same code, and the list is rebuilt only if something actually
        // changed. The view always receives the current params at the end.
        if(model.getCode() == -1){
            // 如果标题内容不同，更新 markParamsModel 的 MarkTitle
            if(!markParamsModel.getMarkTitle().equals(model.getContent())){
                markParamsModel.setMarkTitle(model.getContent());
            }
            this.markList.clear();
            this.markList.addAll(initMarkListData()) ;
            settingAdapter.notifyDataSetChanged();
        // 如果设置了自定义
        } else if(model.getCustom() && markParamsModel.getOptions().stream().noneMatch(o -> o.getCode() == model.getCode())){
            // 声明一个新的 List<MarkOptionModel> 类型的变量 newOptions
            List<MarkOptionModel> newOptions = new ArrayList<MarkOptionModel>();
            // 将 markParamsModel 的 options 添加到 newOptions 中
            newOptions.addAll(markParamsModel.getOptions());
            model.setShow(true);
            newOptions.add(model);
            // 更新 markParamsModel 的 options 为 newOptions
            markParamsModel.setOptions(newOptions);
            this.markList.clear();
            this.markList.addAll(initMarkListData()) ;
            settingAdapter.notifyDataSetChanged();
        // 默认项目
        }else{

            // 声明一个新的 List<MarkOptionModel> 类型的变量 newOptions

            List<MarkOptionModel> newOptions = new ArrayList<MarkOptionModel>();

            List<MarkOptionModel> oldOptions = markParamsModel.getOptions();

            // 遍历 markParamsModel 的 options
            for(MarkOptionModel option : oldOptions){
                // 如果 option 的 code 等于 model 的 code

                if(option.getCode() == model.getCode()){
                    // 如果 option 的 content 或 label 与 model 不同

                    if(!option.getContent().equals(model.getContent()) ||
                            !option.getLabel().equals(model.getLabel())){
                        // 更新 option 的 label 和 content 为 model 的值

                        option.setLabel(model.getLabel());
                        option.setContent(model.getContent());
                        isContentChanged = true;
                    }
                }
                // 将 option 添加到 newOptions 中
                newOptions.add(option);
            }

            // Rows are rebuilt only on a real change; an update made to the same object, as
            // updateMarkModel does, leaves them untouched.
            if(isContentChanged){
                // 更新 markParamsModel 的 options 为 newOptions
                markParamsModel.setOptions(newOptions);
                this.markList.clear();
                this.markList.addAll(initMarkListData()) ;
                settingAdapter.notifyDataSetChanged();
            }



        }

        watermarkTopView.setMarkParams(markParamsModel);
    }
    /**
     * Requires camera, both location and both storage permissions. So a denied location alone
     * sends startCamera to the request branch on every call. The gallery permission requested
     * there is not part of this check.
     */
    private boolean checkPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Set after the first successful location so startCamera stops requesting a new one.
     */
    private boolean isFirst = false;
    /**
     * Called from surfaceCreated, rotation and camera switch. It opens the camera only when all
     * permissions are held; otherwise it asks for them under code 1.
     */
    private void startCamera() {
        if (checkPermission()) {
            realStartCamera();
            if(!isFirst){
                getLocation();
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            AssetsPhotoUtils.getGalleryPermission()},
                    1);
        }
    }

    /**
     * Compares each size's height with the shorter of h and w. Among sizes whose width/height
     * ratio lies within 0.15 of 4:3 (about 1.18 to 1.48), it keeps the closest height. For a
     * 1080x1440 surface with sizes 1920x1080, 1440x1080 and 640x480, the 16:9 size is excluded and
     * 1440x1080 wins. Without a 4:3 size, the closest height of any ratio is used. An empty list
     * gives null.
     */
    private Camera.Size getOptimalCameraSize(List<Camera.Size> supportedPreviewSizes, int h, int w) {
        final double ASPECT_TOLERANCE = 0.15;  // 增加比例容差
        Camera.Size bestSize = null;
        double minHeightDiff = Double.MAX_VALUE;

        // 首先，尝试找到接近目标比例的最大尺寸
        for (Camera.Size size : supportedPreviewSizes) {
            double previewRatio = (double) size.width / size.height;

            // 如果这个尺寸的比例接近目标比例
            if (Math.abs(previewRatio - (double) 4 / 3) < ASPECT_TOLERANCE) {
                double heightDiff = Math.abs(size.height - (h > w ? w : h));
                // Strict less-than keeps the first size in list order among equal height
                // differences.
                if (heightDiff < minHeightDiff) {
                    bestSize = size;
                    minHeightDiff = heightDiff;
                }
            }
        }

        // 如果找不到符合条件的尺寸，则选择最接近屏幕尺寸的
        if (bestSize == null) {
            for (Camera.Size size : supportedPreviewSizes) {
                double heightDiff = Math.abs(size.height - (h > w ? w : h));
                if (heightDiff < minHeightDiff) {
                    bestSize = size;
                    minHeightDiff = heightDiff;
                }
            }
        }

        // 如果还是没有找到合适的尺寸，使用默认尺寸
        if (bestSize == null && supportedPreviewSizes.size() > 0) {
            bestSize = supportedPreviewSizes.get(0);
        }

        return bestSize;
    }
    private void realStartCamera() {
        try {
            // Opens the camera chosen by cameraId; a failure here or in any later step lands in
            // the catch block, which releases the camera.
            mCamera = Camera.open(cameraId);

            Camera.getCameraInfo(0, cameraInfo);
            Camera.Parameters parameters = mCamera.getParameters();

            List<String> effects = parameters.getSupportedColorEffects();

            for (String effect : effects) {
                if (effect.equals(Camera.Parameters.EFFECT_NONE)) {
                    parameters.setColorEffect(Camera.Parameters.EFFECT_NONE); // 不加色彩效果，照片保持原色
                    break;
                }

            }

            // 设置自动对焦模式
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-video focus is used only when listed as supported; otherwise the camera's
            // default focus mode stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // 设置闪光灯模式（仅后置相机）
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // getSupportedFlashModes may return null, for example on a camera without flash,
                // hence the check.
                List<String> flashModes = parameters.getSupportedFlashModes();
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
            }

            mCamera.setDisplayOrientation(getCameraDisplayOrientation());
            mCamera.setPreviewDisplay(mSurfaceHolder);
            int surfaceWidth = mSv.getWidth();
            int surfaceHeight = mSv.getHeight();
            // Before the SurfaceView is measured its size is 0. The camera then keeps its default
            // preview and picture sizes and the layout heights are left unchanged.
            if (surfaceWidth > 0 && surfaceHeight > 0) {

                // 获取相机支持的预览尺寸
                List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

                // 获取相机支持的图片尺寸
                List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

                // 选择最佳预览尺寸 (4:3比例且尽可能接近屏幕尺寸)
                Camera.Size bestPreviewSize = getOptimalCameraSize(supportedPreviewSizes, surfaceHeight, surfaceWidth);
                if (bestPreviewSize != null) {
                    parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                    Log.d(TAG, "选择的预览尺寸: " + bestPreviewSize.width + "x" + bestPreviewSize.height);
                }

                // 选择与预览比例匹配的图片尺寸
                Camera.Size maxPictureSize = getOptimalPictureSizeMatchPreview(supportedPictureSizes,bestPreviewSize);
                if (maxPictureSize != null) {
                    parameters.setPictureSize(maxPictureSize.width, maxPictureSize.height);
                    Log.d(TAG, "选择的图片尺寸: " + maxPictureSize.width + "x" + maxPictureSize.height);
                }

                // 顶部标题栏高度
                int titleH = ScreenUtils.dpTopx(60);
                double aspectRatio = 0.75;

                // 确保获取到有效的预览尺寸
                if (bestPreviewSize != null) {
                    // 计算预览比例
                    aspectRatio = (double) bestPreviewSize.height / bestPreviewSize.width;
                }

                // 使用实际的预览比例计算视图高度
                int previewH = (int) (ScreenUtils.getDisplayWidth() / aspectRatio);
                int bottomH = ScreenUtils.getDisplayHeight() - previewH - titleH;

                // 添加日志以便调试
                Log.d(TAG, "预览比例: " + aspectRatio + ", 预览高度: " + previewH + ", 底部高度: " + bottomH);

                // Layout changes are posted to the main queue. bottomH and previewH are
                // effectively final locals, so the posted code sees the values computed here.
                takeCameraLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = takeCameraLayout.getLayoutParams();
                        params.height = bottomH;
                        takeCameraLayout.setLayoutParams(params);
                    }
                });

                // 设置 SurfaceView 的大小
                mSv.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = mSv.getLayoutParams();
                        params.height = previewH;
                        mSv.setLayoutParams(params);
                    }

                });


                // 设置 WatermarkTopView 的底部外边距
                watermarkTopView.post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) watermarkTopView.getLayoutParams();
                        params.bottomMargin = bottomH;
                        watermarkTopView.setLayoutParams(params);
                    }
                });
                // Also set directly, so code that runs before the posted margin update already
                // sees the new bottom height.
                watermarkTopView.bottomH = bottomH;

            }

            // 前置相机水平翻转预览
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                parameters.set("preview-flip",
                        "flip-h");
            }

            // 应用设置到相机
            mCamera.setParameters(parameters);

            mCamera.startPreview();
        } catch (Exception e) {
            // 显示具体的错误信息
            runOnUiThread(() -> {
                // The error dialog is built on the UI thread. releaseCamera then leaves mCamera
                // null, which setZoom and switchCamera check for.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WatermarkPhotoActivity.this);
                builder.setTitle("相机初始化错误");
                builder.setMessage("错误信息: " + e.getMessage());
                builder.setPositiveButton("确定", null);
                builder.show();
            });
            e.printStackTrace();
            releaseCamera();
        }
    }
    /**
     * Picks the picture size whose width/height ratio is closest to the preview's. For a 1440x1080
     * preview (1.333), 4000x3000 beats 4000x2250 (1.778). With equal differences, the first listed
     * size is kept, which is not necessarily the largest. A null preview gives null.
     */
    private Camera.Size getOptimalPictureSizeMatchPreview(List<Camera.Size> supportedPictureSizes,
                                                        Camera.Size previewSize) {
        if (previewSize == null) {
            return null;
        }

        final double previewRatio = (double) previewSize.width / previewSize.height;
        Camera.Size bestSize = null;
        double minRatioDiff = Double.MAX_VALUE;

        for (Camera.Size size : supportedPictureSizes) {
            double ratio = (double) size.width / size.height;
            double ratioDiff = Math.abs(ratio - previewRatio);

            // 找到与预览比例最接近的图片尺寸
            if (ratioDiff < minRatioDiff) {
                minRatioDiff = ratioDiff;
                bestSize = size;
            }
        }

        return bestSize;
    }

    /**
     * Safe to call repeatedly: after the first call mCamera is null and the rest is skipped.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    /**
     * Converts display rotation to the degrees setDisplayOrientation needs. A back camera mounted
     * at 90 gives 90 in portrait (rotation 0) and 0 at rotation 90. A front camera at 270 in
     * portrait gives (360 - 270) % 360 = 90, the extra subtraction compensating for the front
     * preview's mirroring.
     */
    public int getCameraDisplayOrientation() {

        Camera.CameraInfo info = new Camera.CameraInfo();

        int rotation = 0;

        int degrees = 0;
        Camera.getCameraInfo(cameraId, info);

        rotation = getWindowManager().getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0;
                break;
            case Surface.ROTATION_90: degrees = 90;
                break;
            case Surface.ROTATION_180: degrees = 180;
                break;
            case Surface.ROTATION_270: degrees = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((info.orientation + degrees) % 360)) % 360;
        } else {
            return (info.orientation - degrees + 360) % 360;
        }

    }

    /**
     * Switches to the review state: preview and shutter bar hidden, captured picture and
     * retake/use buttons shown; hiddenPreviewView does the reverse.
     */
    public void hiddenCameraView(){
        mSv.setVisibility(View.GONE);
        takeCameraLayout.setVisibility(View.GONE);
        usePhotoLayout.setVisibility(View.VISIBLE);
        pictureIv.setVisibility(View.VISIBLE);

    }

    public void hiddenPreviewView(){
        mSv.setVisibility(View.VISIBLE);
        takeCameraLayout.setVisibility(View.VISIBLE);
        usePhotoLayout.setVisibility(View.GONE);
        pictureIv.setVisibility(View.GONE);
    }

    /**
     * Replaces the watermark's layout params wholesale, so any bottomMargin set earlier is dropped
     * until realStartCamera's posted update sets it again. The reposition is posted to run after
     * the new params are laid out.
     */
    public void resetMarkViewLayoutWithLayout(int topMargin){
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, topMargin, 0, 0);

                watermarkTopView.setLayoutParams(params);

                watermarkTopView.bringToFront();

                watermarkTopView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateWatermarkView();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancelBtn){
            cancelPhotoAction();
        } else if(v.getId() == R.id.retakephoto){
            // Retake clears the shown picture and returns to the live preview with the watermark
            // visible.
            pictureIv.setImageBitmap(null);
            hiddenPreviewView();
            watermarkTopView.setVisibility(View.VISIBLE);
        } else if(v.getId() == R.id.cameraBtn){
            takeCameraPhotoAction();
        } else if(v.getId() == R.id.cameraSwitch){
            switchCamera();
        }else if(v.getId() == R.id.sureBtn){
            saveWatermarkPhotos();
        }
    }

    /**
     * Set when a capture starts and cleared on every exit path of saveWatermarkPhotosNew and on
     * each exception in takeCameraPhotoAction, so taps during a save are ignored.
     */
    private boolean isSaveLoading = false;
    /**
     * 相机拍照
     */
    private void takeCameraPhotoAction() {
        if (isSaveLoading){
            return;
        }
        isSaveLoading = true;
        filePath = CameraHelper.getFileImageName(this);
        File file=new File(filePath);
        // The shutter copies the on-screen preview pixels rather than calling takePicture, so the
        // saved image matches what the user saw.
        Bitmap bitmap = capturePreviewFrame();
        pictureIv.setImageBitmap(bitmap);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream=new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
            // Flushed before saveWatermarkPhotosNew reads the file back from filePath, while the
            // stream is only closed in finally.
            fileOutputStream.flush();
            saveWatermarkPhotosNew();
        } catch (FileNotFoundException e) {
            isSaveLoading = false;
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            isSaveLoading = false;
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    isSaveLoading = false;
                    e.printStackTrace();
                }
            }
        }
        Log.e(TAG,"图片生成成功");
    }

    private Bitmap capturePreviewFrame() {
        // The bitmap takes the frame's height as its width and the frame's width as its height;
        // PixelCopy scales the surface content into whatever size the bitmap has, so a 1080x1440
        // frame becomes a 1440x1080 bitmap.
        Rect rect = mSurfaceHolder.getSurfaceFrame();
        Bitmap bmp = Bitmap.createBitmap(rect.height() , rect.width(), Bitmap.Config.ARGB_8888);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CountDownLatch syncer = new CountDownLatch(1);

            PixelCopy.request(mSv, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    // 拷贝完成回调
                    Log.i(TAG, "onPixelCopyFinished: capture " + copyResult + ", rect = " + rect);
                    syncer.countDown();
                }
            }, mCaptureHandler);

            try {
                // Blocks the calling thread until the callback on the capture thread counts down.
                // The bitmap is returned whatever copyResult was, and an interrupt returns it
                // without waiting.
                syncer.await();
            } catch (InterruptedException e) {

            }
            return bmp;
        } else {
            // PixelCopy exists only from API 24, so older devices get null.
            return null;
        }
    }



    /**
     * Saves the captured temp file to the gallery, with the watermark drawn on it when shown. Every
     * exit path deletes the temp file and clears isSaveLoading, so a new capture can start.
     */
    private void saveWatermarkPhotosNew() {
        // 前置检查：如果 filePath 为空或 isSaveCurrentPhoto 为 true，则直接返回
        if (filePath == null || isSaveCurrentPhoto) {
            Log.d(TAG, "filePath为空或isSaveCurrentPhoto为true，跳过保存");
            isSaveLoading = false;
            return;
        }

        // 从文件加载图片，如果失败则提前返回
        Bitmap original = ImageUtil.compressImage2Bitmap(filePath);
        if (original == null) {
            Log.e(TAG, "无法从文件加载图片: " + filePath);
            isSaveLoading = false;
            deleteTemporaryFile();
            return;
        }

        // 缩放图片
        Bitmap scaled = ImageUtil.scaleWithWH(original, mSv.getWidth(), mSv.getHeight());

        // 检查是否启用了水印功能
        if (markParamsModel.getShowWatermark()) {
            // 打印watermarkTopView的位置
            Log.d(TAG, "水印视图位置: left=" + watermarkTopView.getLeft() +
                    ", top=" + watermarkTopView.getTop() +
                    ", width=" + watermarkTopView.getWidth() +
                    ", height=" + watermarkTopView.getHeight());

            // 创建带水印的图片
            Bitmap watermarkBitmap = WaterMaskUtils.loadBitmapFromView(watermarkTopView);
            if (watermarkBitmap == null) {
                Log.e(TAG, "无法获取水印视图的位图");
                isSaveLoading = false;
                deleteTemporaryFile();
                return;
            }
            // The preview starts below the 60dp title bar, so that height is subtracted to turn
            // the view's screen top into a row of the image. A top of 1320 with a 180-pixel bar
            // draws at row 1140.
            scaled = WaterMaskUtils.createWaterMaskBitmap(scaled, watermarkBitmap, watermarkTopView.getLeft(), watermarkTopView.getTop() - ScreenUtils.dpTopx(60));
            if (scaled == null) {
                Log.e(TAG, "无法创建带水印的图片");
                isSaveLoading = false;
                deleteTemporaryFile();
                return;
            }
        } else {
            Log.d(TAG, "水印功能未启用，跳过添加水印");
        }

        // 插入图片到MediaStore
        ContentValues values = new ContentValues();
        // The gallery entry gets a freshly generated name, separate from the temp file's name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, CameraHelper.getFileImageName(this));
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) {
            Log.e(TAG, "无法插入图片到媒体存储");
            isSaveLoading = false;
            deleteTemporaryFile();
            return;
        }

        // 写入图片到文件
        try (OutputStream fos = resolver.openOutputStream(uri)) {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                Log.e(TAG, "保存图片失败");
                isSaveLoading = false;
                deleteTemporaryFile();
                return;
            }
            Log.i(TAG, "图片已成功保存到相册: " + uri);
            // A scan broadcast is sent with the content URI string, which sendUpdateBroadcast
            // parses back into a Uri.
            sendUpdateBroadcast(uri.toString());
        } catch (IOException e) {
            Log.e(TAG, "保存图片时发生IO异常: " + e.getMessage());
            isSaveLoading = false;
            deleteTemporaryFile();
            return;
        }

        // 重启预览并记录保存的图片路径
        mCamera.startPreview();
        // Records the saved image's file path in imgsList, which cancelPhotoAction later returns.
        getContentUriFilePath(uri);

        // 在UI线程中更新预览图片
        runOnUiThread(() -> {
            PhotoItem latestPhoto = AssetsPhotoUtils.getFirstPhoto(this);
            if (latestPhoto != null) {
                previewImg.setImageURI(latestPhoto.uri);
            } else {
                previewImg.setImageResource(R.drawable.preview_plac);
                Log.d(TAG, "没有找到照片可以显示在预览中");
            }
        });

        // 删除临时文件
        deleteTemporaryFile();

        // 重置加载状态
        isSaveLoading = false;
    }

    /**
     * 相机拍照并保存
     */
    private void takeAndSaveCameraPhotoAction() {

        // Saves a full-resolution JPEG from takePicture straight into the gallery, rotating it and
        // compositing the watermark when shown.
        mCamera.takePicture(null, null, (data, camera) -> {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, CameraHelper.getFileImageName(this));
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

                ContentResolver resolver = getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                if (uri == null) {
                    Log.e(TAG, "Error inserting image to media store");
                    return;
                }

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Back-camera frames are rotated by the display orientation and front-camera
                // frames by -90 degrees.
                int rotation = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK? getCameraDisplayOrientation() : -90;
                bitmap = rotateBitmap(rotation, bitmap);
                if (markParamsModel.getShowWatermark()) {
                    Bitmap waterMaskBitmap = WaterMaskUtils.loadBitmapFromView(watermarkTopView);
                    bitmap = WaterMaskUtils.createWaterMaskBitmap(bitmap, waterMaskBitmap, watermarkTopView.getLeft(), watermarkTopView.getTop() - ScreenUtils.dpTopx(60));

                }

                try (OutputStream fos = resolver.openOutputStream(uri)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                        Log.e(TAG, "Failed to save image.");
                    } else {
                        Log.i(TAG, "图片已成功保存到相册");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error saving image: " + e.getMessage());
                }

                // 重启预览以便继续拍摄
                mCamera.startPreview();
                getContentUriFilePath(uri);
                runOnUiThread(() -> {
                    PhotoItem latestPhoto = AssetsPhotoUtils.getFirstPhoto(this);
                    if (latestPhoto != null) {
                        previewImg.setImageURI(latestPhoto.uri);
                    }else{
                        previewImg.setImageResource(R.drawable.preview_plac);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error taking and saving photo: " + e.getMessage());
            }
        });
    }


    /**
     * Content URIs are resolved through the DATA column and file URIs through their path; any
     * other scheme, or a row without a path, adds nothing to imgsList.
     */
    public void getContentUriFilePath(Uri sourceUri) {
        try {
            String filePath = null;
            if ("content".equalsIgnoreCase(sourceUri.getScheme())) {
                // 通过ContentResolver查询Uri
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(sourceUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(columnIndex);
                    cursor.close();
                }
            } else if ("file".equalsIgnoreCase(sourceUri.getScheme())) {
                // 直接获取文件路径
                filePath = sourceUri.getPath();
            }

            if (filePath != null) {
                imgsList.add("file://"+filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no camera is open or the device has fewer than two cameras; otherwise it
     * toggles between ids 0 and 1 and reopens through startCamera.
     */
    private void switchCamera(){
        if(mCamera==null||Camera.getNumberOfCameras()<2){
            return;
        }
        cameraId=cameraId==1?0:1;
        releaseCamera();
        startCamera();
    }
    /**
     * 保存带水印的图片
     */
    private void saveWatermarkPhotos() {
        // If the save flag is set or no file path, return
        if (filePath == null || isSaveCurrentPhoto) {
            return;
        }

        // Set before any work, so a second tap returns at once. If decoding fails below, nothing
        // is saved and later taps also do nothing.
        isSaveCurrentPhoto = true;

        Bitmap bitmap = ImageUtil.compressImage2Bitmap(filePath);
        if (bitmap != null) {
            // Scaled to the shown picture's size and the watermark view's left and top are used as
            // the draw offset.
            Bitmap scaledBitmap = ImageUtil.scaleWithWH(bitmap, pictureIv.getWidth(), pictureIv.getHeight());

            // Check if watermark should be added
            if (markParamsModel.getShowWatermark()) {
                // Load watermark bitmap from view
                Bitmap watermarkBitmap = WaterMaskUtils.loadBitmapFromView(watermarkTopView);

                // Add watermark to the scaled bitmap
                Bitmap watermarkedBitmap = WaterMaskUtils.createWaterMaskBitmap(
                        scaledBitmap,
                        watermarkBitmap,
                        watermarkTopView.getLeft(),
                        watermarkTopView.getTop()
                );
                ImageUtil.saveImageToGallery(this, watermarkedBitmap);
            } else {
                // Save the unmodified scaled bitmap to gallery
                ImageUtil.saveImageToGallery(this, scaledBitmap);
            }

            // Delete the temporary file
            ImageUtil.deleteFilePath(filePath);

            // Reset watermark visibility
            watermarkTopView.setVisibility(View.VISIBLE);

            // Return to the previous activity
            Intent intent=new Intent();
            Bundle bundle=new Bundle();
            // The result carries the saved image path from ImageUtil.hasSaveImagePath and the
            // settings as JSON; WHModule.REQUEST_CODE serves as the result code.
            bundle.putString("imgPath", ImageUtil.hasSaveImagePath);
            bundle.putString("markerParams", JSON.toJSONString(markParamsModel));
            intent.putExtras(bundle);
            setResult(WHModule.REQUEST_CODE, intent);

            finish();
        }
    }

    private void cancelPhotoAction() {
        // 创建一个新的相册路径列表，只保留存在的文件
        List<String> validImagePaths = new ArrayList<>();
        for (String imagePath : imgsList) {
            // 去除"file://"前缀以获取实际的文件路径
            String filePath = imagePath.startsWith("file://") ? imagePath.substring(7) : imagePath;

            // 检查文件是否存在
            File file = new File(filePath);
            if (file.exists()) {
                // 文件存在，添加到有效路径列表中
                validImagePaths.add(imagePath);
            }
        }

        // 更新原相册路径列表
        imgsList.clear();
        imgsList.addAll(validImagePaths);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // The JSON text of the list is stored under imgPath; being a String it is serializable.
        bundle.putSerializable("imgPath", JSON.toJSONString(imgsList)); // 使用过滤后的列表
        bundle.putString("markerParams", JSON.toJSONString(markParamsModel));
        intent.putExtras(bundle);

        setResult(WHModule.REQUEST_CODE, intent);

        finish();
    }

    /**
     * Maps the EXIF orientation to degrees for the 90, 180 and 270 cases; other orientations, and
     * files that cannot be read, give 0.
     */
    public int readPictureDegree(String path)
    {
        int degree;
        try
        {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            degree = 0;
        }
        return degree;
    }

    /**
     * Rotates through a matrix into a new bitmap. When memory runs out, or no bitmap comes back,
     * the input is returned unchanged. The input is recycled only when a distinct bitmap is
     * returned, so callers must stop using it after this call.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap){
        Bitmap rotatedBitmap = bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        try {
            // 创建新的图片
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (rotatedBitmap == null) {
            rotatedBitmap = bitmap;
        }

        if (bitmap != rotatedBitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    /**
     * Removes the temp file at filePath if it exists; filePath is left set, so a second call finds
     * no file and does nothing.
     */
    private void deleteTemporaryFile() {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(TAG, "临时文件已删除: " + filePath);
                } else {
                    Log.e(TAG, "无法删除临时文件: " + filePath);
                }
            }
        }
    }

    public void sendUpdateBroadcast(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Strings starting with "content:" are parsed as URIs; anything else is treated as a file
        // path.
        Uri contentUri = path.startsWith("content:") ? Uri.parse(path) : Uri.fromFile(new File(path));
        intent.setData(contentUri);
        this.sendBroadcast(intent);
    }

    private void setButtonClickListener(Button button, int level) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlight and scale change only when another button is tapped, but the zoom
                // is applied on every tap, including a repeat of the current one.
                if (currentButton != button) {
                    resetButtonSize(currentButton);

                    enlargeButton(button);
                    currentButton = button;
                    setButtonBorder(button1, currentButton == button1);
                    setButtonBorder(button2, currentButton == button2);
                    setButtonBorder(button10, currentButton == button10);
                }
                setZoom(level);
            }
        });
    }

    private void setButtonBorder(Button button, boolean isCurrent) {
        if (button != null) {
            if (isCurrent) {
                button.setBackgroundResource(R.drawable.circle_button_white);
            } else {
                button.setBackgroundResource(R.drawable.circle_button);
            }
        }
    }
    private void enlargeButton(Button button) {
        // Scales the button to 1.2x around its centre, and fillAfter keeps it enlarged once the
        // animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        button.startAnimation(scaleAnimation);

        if (button == button1) {
            button.setText("1x");
        } else if (button == button2) {
            button.setText("2x");
        } else if (button == button10) {
            button.setText("10x");
        }
    }

    /**
     * Reverses enlargeButton's 1.2x scale and drops the "x" from the label.
     */
    private void resetButtonSize(Button button) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        button.startAnimation(scaleAnimation);

        if (button == button1) {
            button.setText("1");
        } else if (button == button2) {
            button.setText("2");
        } else if (button == button10) {
            button.setText("10");
        }
    }

    private void setZoom(int level) {
        // No camera is open after a failed start; there is nothing to zoom.
        if (mCamera == null) return;
        Camera.Parameters params = mCamera.getParameters();
        if (params.isZoomSupported()) {
            int maxZoom = params.getMaxZoom();
            // Out-of-range levels are ignored: with a maxZoom of 30, the level-50 button leaves
            // the zoom unchanged.
            if (level < 0 || level > maxZoom) {
                return;
            }
            params.setZoom(level);
            mCamera.setParameters(params);
        }
    }

    /**
     * Last location picked in LocationActivity; while empty, editMarkView derives it from the
     * location option's content.
     */
    private String selectedLocation = "";

    public enum WaterMarkContentListType{
        MarkTitleName,// 工程名称
        MarkContent, // 内容
        MarkArea, // 区域
        MarkTime, // 时间
        MarkWeather, // 天气
        MarkLocation // 定位
    }
}
