/*
 * Lets the user choose how a watermark's time text is built: either the live clock in one of eight
 * fixed patterns, or a user-picked moment shown as a chosen mix of date, weekday and time.
 * onCreate reads a MarkOptionModel and an optional TimeFormatModel from the intent, builds the
 * formatters and the sample list, wires the views, then replays the saved settings onto the UI.
 * The mode, format id, switch flags and custom Calendar live in fields that the listeners and the
 * adapter share. When the back button is pressed, the current text is computed and written into
 * both models. Both are then returned to the caller with result code 88, and the activity
 * finishes.
 */
package com.wh.watermarkphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TimeActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView btnBack;
    private LinearLayout timeModesGroup;
    private LinearLayout rbRealTime;
    private LinearLayout rbCustomTime;
    private ImageView rbRealTimeImg;
    private ImageView rbCustomTimeImg;
    private View realTimeFormatLayout;
    private View customTimeLayout;
    private ListView listTimeFormats;
    private Switch switchDate;
    private Switch switchWeekday;
    private Switch switchTime;
    private TextView tvDate;
    private TextView tvWeekday;
    private TextView tvTime;
    private TextView tvPreview;
    private ImageView btnDatePicker;
    private ImageView btnTimePicker;
    
    // 1: 实时时间, 2: 自定义时间
    private int currentTimeType;

    /**
     * Mark option read from the "model" extra. On back its content is overwritten with the
     * computed time text, and onClick calls setContent on it without a null check, so the
     * launching intent must carry it.
     */
    private MarkOptionModel currentModel;
    private LruCache<String, Bitmap> mMemoryCache;
    private final Executor imageLoadExecutor = Executors.newFixedThreadPool(3);
    /**
     * Settings that round-trip through the intent. A fresh default instance is used when the extra
     * is absent or deserialises to null.
     */
    private TimeFormatModel timeFormatModel;

    // 日期格式
    private SimpleDateFormat sdfDate;
    private SimpleDateFormat sdfTime;
    private SimpleDateFormat sdfDateTime;
    private SimpleDateFormat sdfDateTimeSeconds;
    private SimpleDateFormat sdfDateWeekday;
    private SimpleDateFormat sdfWeekdayTime;
    private SimpleDateFormat sdfDateWeekdayTime;
    private SimpleDateFormat sdfWeekday;
    
    // 当前选择的时间格式
    private int selectedTimeFormat = 3; // 默认为"日期+星期"格式
    private TimeFormatAdapter timeFormatAdapter;
    /**
     * Sample rows built once by initTimeFormatItems. The row at position p holds format id p+1, a
     * mapping that restoreSavedSettings and the adapter's default selection rely on.
     */
    private List<TimeFormatItem> timeFormatItems;
    
    // 自定义时间选择
    private Calendar customCalendar;
    /**
     * Which parts the custom preview includes. The defaults match a new TimeFormatModel and are
     * replaced from the saved model only in custom mode.
     */
    private boolean showDate = true;
    private boolean showWeekday = true;
    private boolean showTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        ImmersionBar.with(this).transparentStatusBar().init();

        // Read first so that onClick can update and return this same object.
        currentModel = (MarkOptionModel) getIntent().getSerializableExtra("model");
        currentTimeType = 1; // 默认为实时时间
        
        // 初始化或获取TimeFormatModel
        if (getIntent().hasExtra("timeFormatModel")) {
            // getSerializableExtra can still yield null, so a default model replaces it. Only a
            // non-null saved model decides the starting mode.
            timeFormatModel = (TimeFormatModel) getIntent().getSerializableExtra("timeFormatModel");
            if (timeFormatModel == null) {
                timeFormatModel = new TimeFormatModel();
            } else {
                // 根据保存的数据设置currentTimeType
                currentTimeType = timeFormatModel.isRealTime() ? 1 : 2;
            }
        } else {
            timeFormatModel = new TimeFormatModel();
        }

        // 初始化日期格式
        initDateFormats();

        // 初始化时间格式列表
        initTimeFormatItems();

        // Views must be found before listeners are attached, and both must happen before
        // restoreSavedSettings, which triggers the listeners through performClick and setChecked.
        initViews();
        setupListeners();

        // 初始化自定义时间的日历
        customCalendar = Calendar.getInstance();
        // The calendar must exist before restoring, because the switch listeners fired by
        // setChecked call updateCustomTimePreview, which reads it. In real-time mode it stays at
        // the current moment.
        if (!timeFormatModel.isRealTime()) {
            customCalendar.setTimeInMillis(timeFormatModel.getCustomTimeMillis());
        }
        
        // 恢复UI状态
        restoreSavedSettings();

        // 初始化自定义时间显示
        updateCustomTimeDisplay();
    }

    private void initDateFormats() {
        // Every pattern uses the device locale, so EEEE prints the full weekday name in the device
        // language. The same instances serve the sample list, the custom labels and the final
        // returned text.
        sdfDate = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdfDateTime = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
        sdfDateTimeSeconds = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
        sdfDateWeekday = new SimpleDateFormat("yyyy.MM.dd EEEE", Locale.getDefault());
        sdfWeekdayTime = new SimpleDateFormat("EEEE HH:mm", Locale.getDefault());
        sdfDateWeekdayTime = new SimpleDateFormat("yyyy.MM.dd EEEE HH:mm", Locale.getDefault());
        sdfWeekday = new SimpleDateFormat("EEEE", Locale.getDefault());
    }

    private void initTimeFormatItems() {
        timeFormatItems = new ArrayList<>();
        // One shared Date makes all eight samples show the same instant. The texts are fixed at
        // creation and are not refreshed while the screen stays open.
        Date currentDate = new Date();

        // 使用预定义的格式生成列表项
        timeFormatItems.add(new TimeFormatItem(1, sdfDateTime.format(currentDate)));
        timeFormatItems.add(new TimeFormatItem(2, sdfDateTimeSeconds.format(currentDate)));
        timeFormatItems.add(new TimeFormatItem(3, sdfDateWeekday.format(currentDate)));
        timeFormatItems.add(new TimeFormatItem(4, sdfWeekdayTime.format(currentDate)));
        timeFormatItems.add(new TimeFormatItem(5, sdfDate.format(currentDate)));
        timeFormatItems.add(new TimeFormatItem(6, sdfDateWeekdayTime.format(currentDate)));
        timeFormatItems.add(new TimeFormatItem(7, sdfWeekday.format(currentDate)));
        timeFormatItems.add(new TimeFormatItem(8, sdfTime.format(currentDate)));
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        timeModesGroup = findViewById(R.id.time_mode_group);
        rbRealTime = findViewById(R.id.rb_real_time);
        rbCustomTime = findViewById(R.id.rb_custom_time);
        rbRealTimeImg = findViewById(R.id.rb_real_time_img);
        rbCustomTimeImg = findViewById(R.id.rb_custom_time_img);

        realTimeFormatLayout = findViewById(R.id.real_time_format_layout);
        customTimeLayout = findViewById(R.id.custom_time_layout);

        // 初始化实时时间格式列表
        listTimeFormats = findViewById(R.id.list_time_formats);
        // The adapter reads timeFormatItems directly, so initTimeFormatItems must run before this.
        timeFormatAdapter = new TimeFormatAdapter();
        listTimeFormats.setAdapter(timeFormatAdapter);

        // 初始化自定义时间布局
        switchDate = findViewById(R.id.switch_date);
        switchWeekday = findViewById(R.id.switch_weekday);
        switchTime = findViewById(R.id.switch_time);
        tvDate = findViewById(R.id.tv_date);
        tvWeekday = findViewById(R.id.tv_weekday);
        tvTime = findViewById(R.id.tv_time);
        tvPreview = findViewById(R.id.tv_preview);
        btnDatePicker = findViewById(R.id.btn_date_picker);
        btnTimePicker = findViewById(R.id.btn_time_picker);
    }

    private void setupListeners() {
        // The two mode rows act as a radio pair: each swaps the indicator images, shows its own
        // panel and sets currentTimeType, which getCurrentTimeFormat reads.
        rbRealTime.setOnClickListener(v -> {
            rbRealTimeImg.setImageResource(R.drawable.rb_selected);
            rbCustomTimeImg.setImageResource(R.drawable.rb_no_selected);
            realTimeFormatLayout.setVisibility(View.VISIBLE);
            customTimeLayout.setVisibility(View.GONE);
            currentTimeType = 1;
        });

        rbCustomTime.setOnClickListener(v -> {
            rbRealTimeImg.setImageResource(R.drawable.rb_no_selected);
            rbCustomTimeImg.setImageResource(R.drawable.rb_selected);
            realTimeFormatLayout.setVisibility(View.GONE);
            customTimeLayout.setVisibility(View.VISIBLE);
            currentTimeType = 2;
        });

        // 实时时间格式选择监听器
        listTimeFormats.setOnItemClickListener((parent, view, position, id) -> {
            // Stores the format id, not the position; for example, tapping row 0 stores id 1. The
            // adapter keeps the position only to draw the check mark.
            selectedTimeFormat = timeFormatItems.get(position).getId();
            timeFormatAdapter.setSelectedPosition(position);
            timeFormatAdapter.notifyDataSetChanged();
        });

        // 自定义时间开关监听器
        switchDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each switch only flips its flag and rebuilds the preview; the Calendar is untouched.
            showDate = isChecked;
            updateCustomTimePreview();
        });

        switchWeekday.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showWeekday = isChecked;
            updateCustomTimePreview();
        });

        switchTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showTime = isChecked;
            updateCustomTimePreview();
        });

        // 日期选择器
        LinearLayout btnDatePickerLayout = findViewById(R.id.btn_date_picker_layout);
        btnDatePickerLayout.setOnClickListener(v -> {
            // A new picker is created for each tap, seeded from customCalendar. Calendar.MONTH is
            // zero-based, so the value is shifted by one in each direction: month index 2 is shown
            // as 3, and a picked 3 is stored back as 2.
            CustomDatePicker datePicker = new CustomDatePicker(this);
            datePicker.setDate(
                    customCalendar.get(Calendar.YEAR),
                    customCalendar.get(Calendar.MONTH) + 1,
                    customCalendar.get(Calendar.DAY_OF_MONTH)
            );
            datePicker.setOnDateSelectedListener((year, month, day) -> {
                customCalendar.set(Calendar.YEAR, year);
                customCalendar.set(Calendar.MONTH, month - 1);
                customCalendar.set(Calendar.DAY_OF_MONTH, day);
                // Refreshes the three labels and the preview, and the preview text is what custom
                // mode returns on back.
                updateCustomTimeDisplay();
            });
            datePicker.show();
        });

        // 时间选择器
        LinearLayout btnTimePickerLayout = findViewById(R.id.btn_time_picker_layout);
        btnTimePickerLayout.setOnClickListener(v -> {
            // Only the hour and minute are set. Seconds and milliseconds keep whatever the
            // Calendar already held, and customTimeMillis later saves them as they are.
            CustomTimePicker timePicker = new CustomTimePicker(this);
            timePicker.setTime(
                    customCalendar.get(Calendar.HOUR_OF_DAY),
                    customCalendar.get(Calendar.MINUTE)
            );
            timePicker.setOnTimeSelectedListener((hour, minute) -> {
                customCalendar.set(Calendar.HOUR_OF_DAY, hour);
                customCalendar.set(Calendar.MINUTE, minute);
                updateCustomTimeDisplay();
            });
            timePicker.show();
        });
    }

    private void updateCustomTimeDisplay() {
        // The three labels always show the stored moment regardless of the switches; only the
        // preview honours the switches.
        tvDate.setText(sdfDate.format(customCalendar.getTime()));
        tvWeekday.setText(sdfWeekday.format(customCalendar.getTime()));
        tvTime.setText(sdfTime.format(customCalendar.getTime()));
        updateCustomTimePreview();
    }

    private void updateCustomTimePreview() {
        // Pieces are joined with single spaces, and a space is added only when something already
        // precedes the piece. With date and time on and weekday off, the result is the date text,
        // one space, then HH:mm, with no leading blank. With all three off, the result is an empty
        // string.
        StringBuilder result = new StringBuilder();
        if (showDate) {
            result.append(sdfDate.format(customCalendar.getTime()));
        }
        if (showWeekday) {
            if (result.length() > 0) result.append(" ");
            result.append(sdfWeekday.format(customCalendar.getTime()));
        }
        if (showTime) {
            if (result.length() > 0) result.append(" ");
            result.append(sdfTime.format(customCalendar.getTime()));
        }
        tvPreview.setText(result.toString());
    }

    private class TimeFormatAdapter extends BaseAdapter {
        /**
         * Position 2 is format id 3, which matches the default selectedTimeFormat.
         */
        private int selectedPosition = 2; // 默认选中第三项

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return timeFormatItems.size();
        }

        @Override
        public Object getItem(int position) {
            return timeFormatItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids here; the list's click listener maps positions to format ids
            // on its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(TimeActivity.this)
                        .inflate(R.layout.item_time_format, parent, false);
                holder = new ViewHolder();
                holder.tvTimeFormat = convertView.findViewById(R.id.tv_time_format);
                holder.ivCheck = convertView.findViewById(R.id.iv_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TimeFormatItem item = timeFormatItems.get(position);
            holder.tvTimeFormat.setText(item.getText());

            // 根据选中状态更新样式
            boolean isSelected = position == selectedPosition;
            holder.tvTimeFormat.setTextColor(isSelected ?
                    getResources().getColor(R.color.theme_color) :
                    getResources().getColor(R.color.text_color_primary));
            holder.ivCheck.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

        private class ViewHolder {
            TextView tvTimeFormat;
            ImageView ivCheck;
        }
    }

    // 时间格式列表项
    private static class TimeFormatItem {
        /**
         * Immutable pair of a format id (1 to 8) and its sample text.
         */
        private int id;
        private String text;

        public TimeFormatItem(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * In real-time mode the text is formatted from the moment of this call, not from the sample
     * list's moment. Ids outside 1 to 8 fall back to the date-plus-weekday pattern that id 3 uses.
     * In custom mode it returns the preview text as displayed, so it depends on
     * updateCustomTimePreview having run after the last change.
     */
    public String getCurrentTimeFormat() {
        if (currentTimeType == 1) {
            // 实时时间模式
            Date currentDate = new Date();
            switch (selectedTimeFormat) {
                case 1:
                    return sdfDateTime.format(currentDate);
                case 2:
                    return sdfDateTimeSeconds.format(currentDate);
                case 3:
                    return sdfDateWeekday.format(currentDate);
                case 4:
                    return sdfWeekdayTime.format(currentDate);
                case 5:
                    return sdfDate.format(currentDate);
                case 6:
                    return sdfDateWeekdayTime.format(currentDate);
                case 7:
                    return sdfWeekday.format(currentDate);
                case 8:
                    return sdfTime.format(currentDate);
                default:
                    return sdfDateWeekday.format(currentDate);
            }
        } else {
            // 自定义时间模式
            return tvPreview.getText().toString();
        }
    }

    /**
     * 根据TimeFormatModel恢复之前的设置
     */
    private void restoreSavedSettings() {
        // performClick runs the mode row's listener, which sets the panel visibility and
        // currentTimeType.
        if (timeFormatModel.isRealTime()) {
            // 恢复实时时间模式
            rbRealTime.performClick();
            selectedTimeFormat = timeFormatModel.getSelectedFormatIndex();
            // Saved format ids are 1-based while list positions are 0-based, so id 3 highlights
            // row 2. An id outside 1 to 8 leaves no row checked.
            timeFormatAdapter.setSelectedPosition(selectedTimeFormat - 1);
            timeFormatAdapter.notifyDataSetChanged();
        } else {
            // 恢复自定义时间模式
            rbCustomTime.performClick();
            // The flags are loaded before setChecked because setChecked fires the listener only
            // when the switch state actually changes. If a switch already matches, its flag must
            // already hold the right value.
            showDate = timeFormatModel.isShowDate();
            showWeekday = timeFormatModel.isShowWeekday();
            showTime = timeFormatModel.isShowTime();
            
            // 更新UI
            switchDate.setChecked(showDate);
            switchWeekday.setChecked(showWeekday);
            switchTime.setChecked(showTime);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // 获取当前的时间格式
            String currentFormat = getCurrentTimeFormat();
            
            // 更新TimeFormatModel对象
            timeFormatModel.setTimeFormat(currentFormat);
            // The format id is stored in both modes. The custom fields below are written only in
            // custom mode, so saving in real-time mode keeps the earlier custom settings in the
            // model.
            timeFormatModel.setRealTime(currentTimeType == 1);
            timeFormatModel.setSelectedFormatIndex(selectedTimeFormat);
            
            // 更新自定义时间相关设置
            if (currentTimeType != 1) {
                timeFormatModel.setShowDate(showDate);
                timeFormatModel.setShowWeekday(showWeekday);
                timeFormatModel.setShowTime(showTime);
                timeFormatModel.setCustomTimeMillis(customCalendar.getTimeInMillis());
            }
            
            // 更新MarkOptionModel对象
            currentModel.setContent(currentFormat);
            
            // 返回结果到上一个Activity
            Intent intent = new Intent();
            Bundle data = new Bundle();
            data.putSerializable("model", currentModel);
            data.putSerializable("timeFormatModel", timeFormatModel);
            intent.putExtras(data);
            // The caller must recognise result code 88 and read both models back from the "model"
            // and "timeFormatModel" extras.
            setResult(88, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }
}
