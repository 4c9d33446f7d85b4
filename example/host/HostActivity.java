/*
 * Plays the page host for tests. register attaches a module to this Activity. Both result
 * callbacks run the framework's own handling first and then pass the same arguments to every
 * registered module, in registration order. Every module sees every result, so each must pick out
 * its own request code.
 */
package host;

import android.app.Activity;
import android.content.Intent;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's page Activity: it holds the modules with their WXSDKInstance and forwards
 * permission and activity results to them, as the uni-app host does.
 */
public class HostActivity extends Activity {
    private final List<WXModule> modules = new ArrayList<>();

    public <T extends WXModule> T register(T module) {
        // Gives the module a WXSDKInstance built on this Activity, so its getContext() returns
        // this Activity, which WHModule casts to start the camera screen.
        module.mWXSDKInstance = new WXSDKInstance(this);
        modules.add(module);
        return module;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (WXModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (WXModule module : modules) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
