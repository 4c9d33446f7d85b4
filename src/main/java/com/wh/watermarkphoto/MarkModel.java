/*
 * A plain holder of one watermark entry's kind and text, with public fields and no logic.
 */
package com.wh.watermarkphoto;

/**
 * One watermark entry for WatermarkTopView.setMarkList: what it is and its text.
 */
public class MarkModel {
    public WatermarkPhotoActivity.WaterMarkContentListType code;
    public String value;
}
