// Stand-in for the uni-app/Weex host type com.taobao.weex.bridge.JSCallback: the callback a module
// uses to answer a JavaScript call (the host is not rebuilt here).
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
