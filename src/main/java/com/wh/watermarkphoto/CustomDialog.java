/*
 * Dialog subclass whose constructors set a content view and then size and place the window by
 * editing its LayoutParams and writing them back. The variants give a fixed size centred, a fixed
 * size with the theme's gravity, two-thirds of the screen width centred, full screen width at the
 * top, or full width at the bottom with a rounded background. Static helpers measure the screen in
 * pixels from the Activity's default display and read the status bar height by reflection.
 */
package com.wh.watermarkphoto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int width, int height,
                        int layout, int style)
    {
        // style is a theme resource id handed to Dialog. The width and height are in pixels or
        // LayoutParams constants such as MATCH_PARENT.
        super(context, style);
        this.setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        layoutParams.height = height;

        layoutParams.gravity = Gravity.CENTER;
        // Changes to the attributes take effect on the window only once they are passed back
        // through setAttributes.
        window.setAttributes(layoutParams);
    }

    // 自定义 Dialog
    public CustomDialog(Context context, int width, int height,
                        View layout, int style) {

        super(context, style);
        this.setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = width;
        layoutParams.height = height;
        window.setAttributes(layoutParams);

    }

    /**
     * The width comes from getPrettyWidth, so the Context must be an Activity or the cast in
     * getScreenWidth throws a ClassCastException.
     */
    public CustomDialog(Context context, View layout, int height) {

        super(context, R.style.black_Theme_dialog);
        this.setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = getPrettyWidth(context);
        layoutParams.height = height;
        layoutParams.gravity = Gravity.CENTER;

        window.setAttributes(layoutParams);

    }

    public CustomDialog(Context context, View layout) {

        super(context, R.style.black_Theme_dialog);
        this.setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = getScreenWidth(context);
        // The height is left at the theme's value; only the width and the top anchoring are
        // changed.
        layoutParams.gravity = Gravity.TOP;

        window.setAttributes(layoutParams);

    }

    public CustomDialog(Context context, View layout, Boolean isFull) {

        super(context, R.style.black_Theme_dialog);
        this.setContentView(layout);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = getScreenWidth(context);
        layoutParams.gravity = Gravity.BOTTOM;
        // 直接获取Window的DecorView，然后设置背景
        View decorView = window.getDecorView();
        // The rounded background goes on the window's decor view, behind the content view set
        // above.
        decorView.setBackgroundResource(R.drawable.rounded_top);
        window.setAttributes(layoutParams);

    }

    public void hide(){
        super.hide();
    }
    /**
     * getScreenHeight has already subtracted the status bar, so adding it back gives half the full
     * display height. For example, heightPixels 2000 with a status bar of 80 gives 1920, then
     * (1920 + 80) / 2 = 1000.
     */
    public static int getPrettyHeight(Context context)
    {
        return (getScreenHeight(context) + getStatusBarHeight(context)) / 2;
    }

    public static int getPrettyWidth(Context context) {
        // Multiplying before dividing keeps integer precision: a width of 1080 gives 720.
        return (getScreenWidth(context) * 2 / 3);
    }

    public float getDensity(Context context)
    {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context)
    {
        // The context is cast to Activity to reach its WindowManager; any other Context type
        // throws a ClassCastException.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Returns the display height minus the status bar, in pixels.
        return dm.heightPixels - getStatusBarHeight(context);
    }

    public static int getStatusBarHeight(Context context)
    {

        // Stays 0 if any reflection step fails, in which case getScreenHeight returns the raw
        // display height.
        int statusBarHeight = 0;
        try {
            // Reads the resource id of the status bar dimension from the platform's internal dimen
            // class, then resolves it to pixels through the app's Resources.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }
}
