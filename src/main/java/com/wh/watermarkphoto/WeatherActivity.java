/*
 * Lets the user pick one of three weather text formats for a watermark item and returns the chosen
 * text inside that item's model. onCreate reads the model and a city code from the intent, sets up
 * the radio group, and asks WeatherUtils for current weather. On success, the buttons are filled
 * with plain, wind, and wind-plus-humidity texts, and the one equal to the model's current content
 * is checked. Each selection restyles the buttons and records its text, and the back button writes
 * that text into the model and returns it with result code 4.
 */
package com.wh.watermarkphoto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

public class WeatherActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "WeatherActivity";
    
    private ImageView btnBack;
    private RadioGroup weatherFormatGroup;
    private int selectedFormat = 0; // 0:基础, 1:带风向, 2:带风向湿度
    private String formattedWeather = "";
    /**
     * Read from the "model" extra and handed back under the same key when the page closes.
     */
    private MarkOptionModel currentModel=null;
    private String weatherType, temperature; // 天气类型和温度
    private String windDirection, windPower; // 风向和风力等级
    private String humidity; // 湿度
    private String cityCode; // 城市代码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        ImmersionBar.with(this)
                .transparentStatusBar()
                .init();
        
        // 获取传递的数据
        currentModel = (MarkOptionModel) getIntent().getSerializableExtra("model");
        // Passed unchanged to WeatherUtils to choose the location.
        cityCode = getIntent().getStringExtra("cityCode");
        
        // 初始化页面
        initViews();
        
        // 获取天气数据
        fetchWeatherData();
    }
    
    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        
        weatherFormatGroup = findViewById(R.id.weather_format_group);
        
        // 设置单选按钮监听器
        weatherFormatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Runs for user taps and also when updateWeatherFormats calls check() with a
                // different id.
                updateSelectedFormat(checkedId);
            }
        });
        
        // 为默认选中的RadioButton添加图标
        RadioButton defaultSelected = findViewById(R.id.format_basic);
        // Only the icon is set here; the buttons have no weather text yet, so formattedWeather
        // stays empty.
        defaultSelected.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_blue, 0);
        
        // 移除默认的RadioButton样式
        removeDefaultRadioButtonStyle();
    }
    
    /**
     * 移除RadioButton的默认样式，只保留文本和我们自定义的勾选图标
     */
    private void removeDefaultRadioButtonStyle() {
        RadioButton basicFormat = findViewById(R.id.format_basic);
        RadioButton windFormat = findViewById(R.id.format_with_wind);
        RadioButton humidityFormat = findViewById(R.id.format_with_humidity);
        
        // 移除默认的按钮样式
        basicFormat.setBackgroundResource(0);
        windFormat.setBackgroundResource(0);
        humidityFormat.setBackgroundResource(0);
    }
    
    private void fetchWeatherData() {
        // 拉取实时天气数据
        WeatherUtils.fetchWeatherData(this, cityCode, new WeatherUtils.WeatherCallback() {
            @Override
            public void onSuccess(WeatherUtils.WeatherData weatherData) {
                // 保存天气数据
                weatherType = weatherData.getWeatherType();
                temperature = weatherData.getTemperature();
                windDirection = weatherData.getWindDirection();
                windPower = weatherData.getWindPower();
                humidity = weatherData.getHumidity();
                
                // The fields are stored first, then the button texts are changed on the UI thread
                // through runOnUiThread.
                runOnUiThread(() -> updateWeatherFormats());
            }
            
            @Override
            public void onFailure(String errorMsg) {
                runOnUiThread(() -> Toast.makeText(WeatherActivity.this, errorMsg, Toast.LENGTH_SHORT).show());
            }
        });
    }
    
    private void updateWeatherFormats() {
        // 更新基础格式
        RadioButton basicFormat = findViewById(R.id.format_basic);
        // With 晴, 25, 东, 3 and 60, the three texts are "晴 25°C", "晴 25°C 东风3级" and "晴 25°C 东风3级 湿度
        // 60%"; %% prints a literal percent sign.
        basicFormat.setText(String.format("%s %s°C", weatherType, temperature));
        
        // 更新带风向格式
        RadioButton windFormat = findViewById(R.id.format_with_wind);
        windFormat.setText(String.format("%s %s°C %s风%s级", 
                weatherType, temperature, windDirection, windPower));
        
        // 更新带风向湿度格式
        RadioButton humidityFormat = findViewById(R.id.format_with_humidity);
        humidityFormat.setText(String.format("%s %s°C %s风%s级 湿度 %s%%", 
                weatherType, temperature, windDirection, windPower, humidity));
        //判断当前的状态
        int defaultCheck=R.id.format_basic;
        // The saved content must equal one of the fresh texts exactly; if none matches, for
        // example after the temperature changed, the basic format is chosen.
        if (currentModel!=null){
            if (currentModel.getContent().equals(basicFormat.getText())){
                defaultCheck=R.id.format_basic;
            }else if (currentModel.getContent().equals(windFormat.getText())){
                defaultCheck=R.id.format_with_wind;
            }else if (currentModel.getContent().equals(humidityFormat.getText())){
                defaultCheck=R.id.format_with_humidity;
            }
        }
        // 确保初始选中状态
        weatherFormatGroup.check(defaultCheck);
        // Called directly as well, because check() doesn't notify the listener when that id is
        // already checked.
        updateSelectedFormat(defaultCheck);
    }
    
    /**
     * Resets the text colour and icon of every RadioButton child, then highlights only checkedId.
     * An id with no matching view leaves every button plain and formattedWeather unchanged.
     */
    private void updateSelectedFormat(int checkedId) {
        // 重置所有RadioButton的图标
        for (int i = 0; i < weatherFormatGroup.getChildCount(); i++) {
            View child = weatherFormatGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) child;
                radioButton.setTextColor(getResources().getColor(R.color.gray_color_text));
                radioButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // 移除所有图标
            }
        }
        
        // 设置选中的RadioButton的图标
        RadioButton selectedButton = findViewById(checkedId);
        if (selectedButton != null) {
            selectedButton.setTextColor(getResources().getColor(R.color.theme_color));
            // 在右侧添加勾选图标
            selectedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_blue, 0);
            
            // formattedWeather stays empty until a button has been selected. Once it has text, it
            // is written back into the model on return.
            formattedWeather=selectedButton.getText().toString();
            if (checkedId == R.id.format_basic) {
                selectedFormat = 0;
            } else if (checkedId == R.id.format_with_wind) {
                selectedFormat = 1;
            } else if (checkedId == R.id.format_with_humidity) {
                selectedFormat = 2;
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // 返回选择的格式化天气字符串
            Intent resultIntent = new Intent();
            // Before any weather has arrived the text is empty, and the model keeps its content.
            if (!formattedWeather.isEmpty()) currentModel.setContent(formattedWeather);
            Bundle bundle = new Bundle();
            // The model goes back as a Serializable under "model", the key it arrived under.
            bundle.putSerializable("model", currentModel);
            resultIntent.putExtras(bundle);
            // Result code 4 is used instead of RESULT_OK, so the caller has to test for that
            // value.
            setResult(4, resultIntent);
            finish();
        }
    }
}
