/*
 * Serializable holder for the time-watermark settings, passed to TimeActivity and returned from it
 * under the "timeFormatModel" extra. It stores the last rendered text, the mode, the chosen format
 * id, and the custom-mode switches and moment. TimeActivity reads back the mode, id, switches and
 * moment to rebuild its screen.
 */
package com.wh.watermarkphoto;

import java.io.Serializable;

/**
 * 存储时间格式和自定义时间设置的实体类
 */
public class TimeFormatModel implements Serializable {

    private String timeFormat;
    /**
     * True selects the live clock. False makes TimeActivity restore customTimeMillis and the three
     * show flags.
     */
    private boolean isRealTime;
    /**
     * A 1-based format id (1 to 8) as TimeActivity uses it, not a list position.
     */
    private int selectedFormatIndex;
    private boolean showDate;
    private boolean showWeekday;
    private boolean showTime;
    /**
     * The custom moment in epoch milliseconds, passed to Calendar.setTimeInMillis on restore.
     */
    private long customTimeMillis;

    /**
     * Defaults match TimeActivity's initial state: live clock, format 3, date and weekday shown,
     * time hidden, and the custom moment set to construction time. timeFormat stays null until the
     * activity saves text.
     */
    public TimeFormatModel() {
        this.isRealTime = true;
        this.selectedFormatIndex = 3; // 默认为"日期+星期"格式
        this.showDate = true;
        this.showWeekday = true;
        this.showTime = false;
        this.customTimeMillis = System.currentTimeMillis();
    }

    public TimeFormatModel(String timeFormat, boolean isRealTime, int selectedFormatIndex, 
                          boolean showDate, boolean showWeekday, boolean showTime, 
                          long customTimeMillis) {
        this.timeFormat = timeFormat;
        this.isRealTime = isRealTime;
        this.selectedFormatIndex = selectedFormatIndex;
        this.showDate = showDate;
        this.showWeekday = showWeekday;
        this.showTime = showTime;
        this.customTimeMillis = customTimeMillis;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public boolean isRealTime() {
        return isRealTime;
    }

    public void setRealTime(boolean realTime) {
        isRealTime = realTime;
    }

    public int getSelectedFormatIndex() {
        return selectedFormatIndex;
    }

    public void setSelectedFormatIndex(int selectedFormatIndex) {
        this.selectedFormatIndex = selectedFormatIndex;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isShowWeekday() {
        return showWeekday;
    }

    public void setShowWeekday(boolean showWeekday) {
        this.showWeekday = showWeekday;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public long getCustomTimeMillis() {
        return customTimeMillis;
    }

    public void setCustomTimeMillis(long customTimeMillis) {
        this.customTimeMillis = customTimeMillis;
    }
}
