/*
 * Drives the camera screen the way a page reaches it, under Robolectric. A fresh HostActivity gets
 * a WHModule and openCamera is called with the options. The intent that call started is taken from
 * the host's shadow and used to build and set up WatermarkPhotoActivity. The fields keep those
 * objects, so a caller can answer the screen's permission request and read its rows through
 * option. Once the screen has set its result, returnResult feeds that result back. One instance
 * covers one opening of the screen.
 */
package host;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.wh.watermarkphoto.MarkOptionModel;
import com.wh.watermarkphoto.WHModule;
import com.wh.watermarkphoto.WatermarkPhotoActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen as a page opens it: the host calls WHModule's JS method, and the screen it
 * starts comes up on the device until its surface exists.
 */
public class CameraScreen {
    public final HostActivity host;
    public final PrintingCallback callback;
    public final ShadowActivity.IntentForResult started;
    public final ActivityController<WatermarkPhotoActivity> controller;
    public final WatermarkPhotoActivity activity;

    private CameraScreen(JSONObject options) {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        WHModule module = host.register(new WHModule());
        callback = new PrintingCallback("openCamera");
        module.openCamera(options, callback);
        // openCamera only records the started intent under Robolectric, so the screen is built
        // here from that same intent; started.intent is also the key returnResult needs later.
        started = shadowOf(host).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(WatermarkPhotoActivity.class, started.intent).setup();
        activity = controller.get();
        // Runs the work the screen posted to the main looper during setup before the constructor
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CameraScreen open(JSONObject options) {
        return new CameraScreen(options);
    }

    /**
     * Options as a page passes them: a title and the usual rows (logo 66, area 22, time 88,
     * weather 33, a content row 5 and the construction unit 99).
     */
    public static JSONObject pageOptions() {
        return JSONObject.parseObject("{markTitle:'外墙施工',titleColor:'#ffffff',"
                + "options:[{label:'Logo',content:'',code:66,show:false},"
                + "{label:'区域',content:'未定位',code:22,show:true},"
                + "{label:'时间',content:'2026.12.16 周三',code:88,show:true},"
                + "{label:'天气',content:'',code:33,show:true},"
                + "{label:'施工内容',content:'墙面粉刷',code:5,show:true},"
                + "{label:'施工单位',content:'一建公司',code:99,show:true}]}");
    }

    /**
     * Linear search of the screen's current rows: the first row with the code wins, and null comes
     * back when no row has it, so a caller that dereferences the result relies on the code being
     * present.
     */
    public MarkOptionModel option(int code) {
        for (MarkOptionModel option : activity.markParamsModel.getOptions()) {
            if (option.getCode() == code) {
                return option;
            }
        }
        return null;
    }

    /**
     * The screen has ended: its result goes to the host, which hands it to its modules.
     */
    public void returnResult() {
        // Uses whatever result code and intent the screen last set; receiveResult looks up the
        // request code recorded for started.intent and calls the host's onActivityResult, which
        // passes the result on to WHModule.
        shadowOf(host).receiveResult(started.intent, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
    }
}
