/*
 * Serializable bundle of one option's label, content text, boolean flags, int code and logo path.
 * It travels between activities as an Intent extra; LocationActivity receives it under "model",
 * rewrites its content and returns it.
 */
package com.wh.watermarkphoto;

import java.io.Serializable;

public class MarkOptionModel implements Serializable {
    private String label;
    private String content;
    /**
     * Boxed Booleans starting at false. The setters accept null, which would then come back from
     * the getters.
     */
    private Boolean show = false;
    private Boolean disable = false;
    private Boolean editTitle = false;
    private Boolean switchDisable = false;
    private Boolean isCustom = false;
    private String markLogoPath;

    public Boolean getSwitchDisable() {
        return switchDisable;
    }

    public void setSwitchDisable(Boolean switchDisable) {
        this.switchDisable = switchDisable;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public Boolean getDisable() {
        return disable;
    }

    public void setDisable(Boolean disable) {
        this.disable = disable;
    }

    public Boolean getEditTitle() {
        return editTitle;
    }

    public void setEditTitle(Boolean editTitle) {
        this.editTitle = editTitle;
    }

    /**
     * Public, so it can be read or set directly as well as through getCode and setCode.
     */
    public int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMarkLogoPath() {
        return markLogoPath;
    }

    public void setMarkLogoPath(String markLogoPath) {
        this.markLogoPath = markLogoPath;
    }

    /**
     * Accessor pair for the isCustom field; it starts as false.
     */
    public Boolean getCustom() {
        return isCustom;
    }

    public void setCustom(Boolean custom) {
        isCustom = custom;
    }
}
