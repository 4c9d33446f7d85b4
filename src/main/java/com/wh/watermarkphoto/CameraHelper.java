/*
 * Makes capture file names from the current second plus a process-wide counter, for example
 * IMG_<time>_1.jpg and then IMG_<time>_2.jpg for two calls in the same second. synchronized keeps
 * the increments of the counter apart.
 */
package com.wh.watermarkphoto;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHelper {
    private static int count = 0;

    /**
     * A new file path in the app's cache folder for one capture, unique within this run.
     */
    public static synchronized String getFileImageName(Context context) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(context.getCacheDir(), "IMG_" + time + "_" + (++count) + ".jpg").getAbsolutePath();
    }
}
