/*
 * Every method reads the system metrics afresh on each call.
 */
package com.wh.watermarkphoto;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Sizes of the display in pixels, and dp to pixel conversion, from the system display metrics,
 * so no Context is needed.
 */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dpTopx(int dp) {
        return dp2px(dp);
    }

    public static int dp2px(float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        // getScreenWidth and getDisplayWidth return the same value.
        return metrics().widthPixels;
    }

    public static int getDisplayWidth() {
        return metrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return metrics().heightPixels;
    }
}
