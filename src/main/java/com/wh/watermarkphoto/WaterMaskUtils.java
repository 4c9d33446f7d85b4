/*
 * Renders a view into a bitmap and draws one bitmap over a copy of another, with no state kept
 * between calls.
 */
package com.wh.watermarkphoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class WaterMaskUtils {

    /**
     * Draws the view into a bitmap of its size; null while it has no size.
     */
    public static Bitmap loadBitmapFromView(View view) {
        // A view that hasn't been laid out has size 0, so it gives null here rather than a failing
        // createBitmap.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A copy of src with mark drawn with its top left corner at (left, top).
     */
    public static Bitmap createWaterMaskBitmap(Bitmap src, Bitmap mark, int left, int top) {
        if (src == null) {
            return null;
        }
        // Copying to a mutable ARGB_8888 bitmap leaves src untouched and gives the Canvas a bitmap
        // it can draw on.
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Parts of mark that fall outside the copy, such as with a negative left or top, are
        // clipped.
        canvas.drawBitmap(mark, left, top, null);
        return result;
    }
}
