/*
 * Connects a page to the camera screen. openCamera converts the page's options with fastjson into
 * a MarkParamsModel, puts it into an Intent extra for WatermarkPhotoActivity and keeps the page's
 * callback. When the host forwards the screen's result, onActivityResult builds a JSONObject from
 * two string extras and invokes that callback.
 */
package com.wh.watermarkphoto;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * The watermark camera's module for the uni-app host: a page opens the camera screen with its
 * options and gets the saved photos and the final options back.
 */
public class WHModule extends WXModule {
    /**
     * Request code of the camera screen, and the result code it ends with.
     */
    public static final int REQUEST_CODE = 1100;

    /**
     * Only the latest openCamera's callback is kept; each call replaces the one before.
     */
    private JSCallback callback;

    @JSMethod(uiThread = true)
    public void openCamera(JSONObject options, JSCallback callback) {
        this.callback = callback;
        MarkParamsModel model = options.toJavaObject(MarkParamsModel.class);
        // The instance's context must be an Activity, as HostActivity.register provides; otherwise
        // this cast throws.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        Intent intent = new Intent(activity, WatermarkPhotoActivity.class);
        intent.putExtra("options", model);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Hands the camera screen's imgPath and markerParams to the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code isn't checked, so any ending that carries an intent reaches the page; an
        // ending without an intent gives the page no reply.
        if (requestCode == REQUEST_CODE && data != null && callback != null) {
            JSONObject result = new JSONObject();
            result.put("imgPath", data.getStringExtra("imgPath"));
            result.put("markerParams", data.getStringExtra("markerParams"));
            callback.invoke(result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
