package com.melnevan.tianshui.model;

/**
 * A function button shown by FuncButtonAdapter: drawable and string resource ids.
 */
public class FunctionButton {
    private int resId;
    private int textId;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getTextId() {
        return textId;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }
}
