/*
 * Holds one watermark template's settings as a plain serializable bean: colors as strings, font
 * sizes, header height, mark width, an alpha string, visibility and edit flags, a lock tag, a logo
 * string and the list of option entries. Every field except options, lockTag and largeLogo has a
 * default at its declaration, so an instance made with the no-argument constructor is already a
 * usable template. The getters and setters only read and write their fields, with no checks,
 * conversions or copies, so any validation is left to callers.
 */
package com.wh.watermarkphoto;

import java.io.Serializable;
import java.util.List;

/*水印模板参数对象*/
public class MarkParamsModel implements Serializable {
    /**
     * The color defaults are plain strings, and nothing in this class parses them, so any string
     * passed to a setter is stored and returned unchanged.
     */
    private String titleBackgroundColor = "#70ffffff"; // 标题栏背景色
    private String contentBackgroundColor = "#00ffffff"; // 内容栏背景色
    private String markTitle = "项目名称"; //水印标题
    /**
     * No default here: options stays null until setOptions runs. The setter stores the caller's
     * list reference, so later changes to that list show through getOptions. Java serialization of
     * this object also needs the list and its entries to be serializable.
     */
    private List<MarkOptionModel> options;//水印参数项设置
    /**
     * The flags are Boolean wrappers, so a setter can store null. The getters then return null,
     * and unboxing that into a boolean throws NullPointerException.
     */
    private Boolean markTitleIsEdit=true;// 标题是否可编辑
    private Boolean settingIsEdit=true;// 水印参数是否可编辑
    /**
     * Starts null, and this class does nothing with it beyond storing it.
     */
    private String lockTag;
    /**
     * titleFontSize and titleSize both default to 16 but are separate fields, so setting one
     * leaves the other unchanged.
     */
    private int titleFontSize=16;
    private int valueFontSize=14; //其它栏字体大小
    private Boolean showWatermark=true; // 是否显示编辑的时间、地点等水印内容，默认显示
    private String contentTitleColor = "#2a2a2a"; // 内容栏项目名称颜色
    private String contentValueColor = "#2a2a2a"; // 内容栏项目值颜色
    private String bottomContentColor = "#703281ff"; // 时间栏背景色
    private int titleSize =16;// 时间栏字体大小
    private int timeSize =14;// 时间字体大小
    private String titleColor = "#2a2a2a"; // 时间颜色
    private int headerHeight =100;// 头部高度
    private String largeLogo; // 中心水印
    private Boolean showTitle = true; // 是否显示标题栏，默认显示
    private int markWidth = 450;// 水印宽度，默认450
    /**
     * Stored as a two-character string with no range or format check.
     */
    private String alpha="FF"; // 透明度不透明参数

    public MarkParamsModel() {
    }

    public Boolean getSettingIsEdit() {
        return settingIsEdit;
    }

    public void setSettingIsEdit(Boolean settingIsEdit) {
        this.settingIsEdit = settingIsEdit;
    }

    public String getMarkTitle() {
        return markTitle;
    }

    public void setMarkTitle(String markTitle) {
        this.markTitle = markTitle;
    }

    public String getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    public void setTitleBackgroundColor(String titleBackgroundColor) {
        this.titleBackgroundColor = titleBackgroundColor;
    }

    public String getContentBackgroundColor() {
        return contentBackgroundColor;
    }

    public void setContentBackgroundColor(String contentBackgroundColor) {
        this.contentBackgroundColor = contentBackgroundColor;
    }

    public List<MarkOptionModel> getOptions() {
        return options;
    }

    public void setOptions(List<MarkOptionModel> options) {
        this.options = options;
    }

    public Boolean getMarkTitleIsEdit() {
        return markTitleIsEdit;
    }

    public void setMarkTitleIsEdit(Boolean markTitleIsEdit) {
        this.markTitleIsEdit = markTitleIsEdit;
    }

    public String getLockTag() {
        return lockTag;
    }

    public void setLockTag(String lockTag) {
        this.lockTag = lockTag;
    }

    public int getTitleFontSize() {
        return titleFontSize;
    }

    public void setTitleFontSize(int titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public int getValueFontSize() {
        return valueFontSize;
    }

    public void setValueFontSize(int valueFontSize) {
        this.valueFontSize = valueFontSize;
    }

    public Boolean getShowWatermark() {
        return showWatermark;
    }

    public void setShowWatermark(Boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    public String getContentTitleColor() {
        return contentTitleColor;
    }

    public void setContentTitleColor(String contentTitleColor) {
        this.contentTitleColor = contentTitleColor;
    }

    public String getContentValueColor() {
        return contentValueColor;
    }

    public void setContentValueColor(String contentValueColor) {
        this.contentValueColor = contentValueColor;
    }

    public String getBottomContentColor() {
        return bottomContentColor;
    }

    public void setBottomContentColor(String bottomContentColor) {
        this.bottomContentColor = bottomContentColor;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTimeSize() {
        return timeSize;
    }

    public void setTimeSize(int timeSize) {
        this.timeSize = timeSize;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public String getLargeLogo() {
        return largeLogo;
    }

    public void setLargeLogo(String largeLogo) {
        this.largeLogo = largeLogo;
    }

    public Boolean getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(Boolean showTitle) {
        this.showTitle = showTitle;
    }

    public int getMarkWidth() {
        return markWidth;
    }

    public void setMarkWidth(int markWidth) {
        this.markWidth = markWidth;
    }

    public String getAlpha() {
        return alpha;
    }

    public void setAlpha(String alpha) {
        this.alpha = alpha;
    }
}
