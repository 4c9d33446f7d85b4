/*
 * Shows a time picker dialog anchored to the bottom of the screen at full width, with 24-hour hour
 * and minute wheels shown as two digits, and reports the chosen time to a listener when the user
 * confirms. The constructor builds the dialog, setupPickers sets the ranges and starts at the
 * current time, and setupListeners wires the buttons. selectedHour and selectedMinute are written
 * by the wheel listeners and by setTime, and read when confirm is pressed.
 */
package com.wh.watermarkphoto;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

public class CustomTimePicker {
    private Context context;
    private Dialog dialog;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private TextView btnCancel;
    private TextView btnConfirm;
    private OnTimeSelectedListener listener;

    /**
     * Hour 0–23 and minute 0–59, the same values the wheels hold.
     */
    private int selectedHour;
    private int selectedMinute;

    public interface OnTimeSelectedListener {
        // 接口方法，当时间被选中时调用
        void onTimeSelected(int hour, int minute);
    }

    public CustomTimePicker(Context context) {
        this.context = context;
        initDialog(); // 初始化对话框
    }

    private void initDialog() {
        dialog = new Dialog(context);
        // 设置无标题栏
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置布局
        dialog.setContentView(R.layout.time_picker_dialog);

        // 设置对话框样式
        Window window = dialog.getWindow();
        // If getWindow returns null, the transparent background, bottom position and full width
        // are all skipped.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        // 初始化控件
        hourPicker = dialog.findViewById(R.id.hour_picker);
        minutePicker = dialog.findViewById(R.id.minute_picker);
        btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnConfirm = dialog.findViewById(R.id.btn_confirm);

        // 设置数据
        setupPickers();

        // 设置监听
        setupListeners();
    }

    private void setupPickers() {
        // 设置小时范围(0-23)
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        // Pads to two digits, so 5 shows as "05".
        hourPicker.setFormatter(value -> String.format("%02d", value));

        // 设置分钟范围(0-59)
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(value -> String.format("%02d", value));

        // 设置当前时间
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY gives 0–23, matching the wheel range; HOUR would give 0–11.
        selectedHour = cal.get(Calendar.HOUR_OF_DAY); // 24小时制
        selectedMinute = cal.get(Calendar.MINUTE);
        // The ranges are set above first; otherwise these values would be clamped to the wheel's
        // earlier bounds.
        hourPicker.setValue(selectedHour);
        minutePicker.setValue(selectedMinute);

        // 小时变化监听
        hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> selectedHour = newVal);

        // 分钟变化监听
        minutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> selectedMinute = newVal);
    }

    private void setupListeners() {
        // 取消按钮：直接关闭对话框
        btnCancel.setOnClickListener(v -> dismiss());

        // 确定按钮：回调选中时间并关闭对话框
        btnConfirm.setOnClickListener(v -> {
            if (listener != null) {
                // Reports the values held in the fields; with no listener set, confirm only closes
                // the dialog.
                listener.onTimeSelected(selectedHour, selectedMinute);
            }
            dismiss();
        });
    }

    // 设置初始时间
    public void setTime(int hour, int minute) {
        // Expects a 24-hour hour and a minute within the wheel ranges; the fields store the
        // arguments as given.
        selectedHour = hour;
        selectedMinute = minute;
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
    }

    // 设置时间选择监听
    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    // 显示对话框
    public void show() {
        dialog.show();
    }

    // 关闭对话框
    public void dismiss() {
        dialog.dismiss();
    }
}
