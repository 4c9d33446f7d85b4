// Stand-in for the uni-app/Weex host type com.taobao.weex.common.WXModule: the base class of a
// native module, with the instance field the host fills in and empty result hooks to override
// (the host is not rebuilt here).
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
