/*
 * Records a JS callback's replies for tests: each invoke prints the method label with the data as
 * JSON and appends the data to received, and keep-alive calls are handled the same way.
 */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's callback for one JS call: prints and keeps every object it receives.
 */
public class PrintingCallback implements JSCallback {
    private final String method;
    public final List<JSONObject> received = new ArrayList<>();

    public PrintingCallback(String method) {
        this.method = method;
    }

    @Override
    public void invoke(Object data) {
        System.out.println(method + " -> " + JSON.toJSONString(data));
        // The data must be a JSONObject; anything else is printed first and then fails this cast.
        received.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }

    public JSONObject last() {
        // null before the first reply arrives.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }
}
