// Stand-in for the uni-app/Weex host type com.taobao.weex.WXSDKInstance: only holds the Context
// that a module reaches through it (the host is not rebuilt here).
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
