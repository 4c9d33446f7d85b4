/*
 * Shows a date picker dialog anchored to the bottom of the screen at full width, with year, month
 * and day wheels, and reports the chosen date through a listener when the user confirms. The
 * constructor loads the layout and finds the views. setupPickers then sets the wheel ranges and
 * starts the selection at today's date, and setupListeners wires the two buttons. The
 * selectedYear, selectedMonth and selectedDay fields hold the shared state: the wheel listeners
 * and setDate write them, updateDayPicker reads year and month to size the day wheel, and the
 * confirm button reports them.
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

public class CustomDatePicker {
    private Context context;
    private Dialog dialog;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private TextView btnCancel;
    private TextView btnConfirm;
    private OnDateSelectedListener listener;

    /**
     * The month is kept 1-based (1–12), which is the value shown on the wheel and passed to the
     * listener, not Calendar's 0-based month.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * These bound the year wheel inclusively, so it offers five years; any year outside them is
     * pulled to the nearest end.
     */
    private final int startYear = 2022;
    private final int endYear = 2026;

    public interface OnDateSelectedListener {
        // 接口方法，当日期被选中时调用
        void onDateSelected(int year, int month, int day);
    }

    public CustomDatePicker(Context context) {
        this.context = context;
        initDialog(); // 初始化对话框
    }

    private void initDialog() {
        // 初始化Dialog
        dialog = new Dialog(context);
        // 设置对话框无标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置对话框内容布局
        dialog.setContentView(R.layout.date_picker_dialog);

        // 设置对话框样式
        Window window = dialog.getWindow();
        // If getWindow returns null, the styling is skipped and the dialog keeps its default
        // window look.
        if (window != null) {
            // 设置背景为透明
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // 设置对话框出现位置为底部
            window.setGravity(Gravity.BOTTOM);
            // 设置对话框宽度为屏幕宽度
            WindowManager.LayoutParams params = window.getAttributes();
            // Full width plus bottom gravity makes the dialog sit like a sheet along the bottom
            // edge.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        // 初始化各个View组件
        yearPicker = dialog.findViewById(R.id.province_picker);
        monthPicker = dialog.findViewById(R.id.city_picker);
        dayPicker = dialog.findViewById(R.id.district_picker);
        btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnConfirm = dialog.findViewById(R.id.btn_confirm);

        // 设置数据和监听器
        setupPickers();
        // Both setup calls use the views found above, so they must come after the findViewById
        // calls.
        setupListeners();
    }

    private void setupPickers() {
        // 年份范围：固定的起止年份
        yearPicker.setMinValue(startYear);
        yearPicker.setMaxValue(endYear);
        yearPicker.setWrapSelectorWheel(false); // 禁止循环滚动

        // 月份范围：1-12月
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // 设置显示格式化（如：01月）
        monthPicker.setFormatter(value -> String.format("%02d月", value));

        // 初始化天数（后续动态调整）
        updateDayPicker();
        // 设置天数显示格式（如：20日）
        dayPicker.setFormatter(value -> String.format("%02d日", value));

        // 设置初始日期为当前日期
        Calendar cal = Calendar.getInstance();
        selectedYear = cal.get(Calendar.YEAR);
        selectedMonth = cal.get(Calendar.MONTH) + 1; // 月份从0开始，需+1
        selectedDay = cal.get(Calendar.DAY_OF_MONTH);

        yearPicker.setValue(selectedYear); // 设置初始年份
        selectedYear = yearPicker.getValue(); // the wheel clamps a year outside its range
        monthPicker.setValue(selectedMonth); // 设置初始月份
        // This must come after the month is set and before the day. For example, on 31 March the
        // range becomes 1–31, so setValue(31) is kept rather than cut to an earlier, shorter
        // maximum.
        updateDayPicker(); // 按当前月份调整天数范围
        dayPicker.setValue(selectedDay); // 设置初始天数

        // 监听年份变化，动态更新天数
        yearPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            selectedYear = newVal; // 更新选中的年份
            // A year change matters only for February: 2024 gives 29 days, 2023 gives 28.
            updateDayPicker();
        });

        // 监听月份变化，动态更新天数
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            selectedMonth = newVal; // 更新选中的月份
            updateDayPicker();
        });

        // 监听天数变化
        dayPicker.setOnValueChangedListener((picker, oldVal, newVal) -> selectedDay = newVal);
    }

    /**
     * Finds the last day of the selected month and narrows the day wheel to it. Day 1 is used when
     * building the Calendar because every month has one, so the lenient Calendar cannot roll over
     * into the next month. For example, year 2023 and month 2 give 1 Feb 2023, so maxDay is 28.
     */
    private void updateDayPicker() {
        int maxDay;
        Calendar cal = Calendar.getInstance();
        cal.set(selectedYear, selectedMonth - 1, 1); // 设置日期为当前月的第一天
        maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH); // 获取当前月的最大天数

        dayPicker.setMinValue(1); // 设置最小天数为1
        dayPicker.setMaxValue(maxDay); // 设置最大天数为当前月的天数

        // 若之前选中的天数超过新月份的最大天数，自动修正
        if (selectedDay > maxDay) {
            selectedDay = maxDay; // 将选中的天数设置为最大天数
            dayPicker.setValue(maxDay); // 更新NumberPicker显示
        }
    }

    private void setupListeners() {
        // 取消按钮点击事件：直接dismiss 对话框
        btnCancel.setOnClickListener(v -> dismiss());

        // 确定按钮点击事件：返回选中的日期，并关闭对话框
        btnConfirm.setOnClickListener(v -> {
            if (listener != null) {
                // The month is passed 1-based. With no listener set, confirm only closes the
                // dialog.
                listener.onDateSelected(selectedYear, selectedMonth, selectedDay);
            }
            dismiss();
        });
    }

    // 设置初始日期
    public void setDate(int year, int month, int day) {
        // Expects a 1-based month. updateDayPicker clamps selectedDay to the month's length before
        // the day wheel is set, so setDate(2023, 2, 30) leaves selectedDay at 28.
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        yearPicker.setValue(year);
        selectedYear = yearPicker.getValue(); // the wheel clamps a year outside its range
        monthPicker.setValue(month);
        updateDayPicker(); // 确保天数列表正确
        dayPicker.setValue(day);
    }

    // 设置日期选择监听
    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    // 显示对话框
    public void show() {
        // The dialog is built once in the constructor, so showing it again after dismiss reuses
        // the same wheels and the last selection.
        dialog.show();
    }

    // 关闭对话框
    public void dismiss() {
        dialog.dismiss();
    }
}
