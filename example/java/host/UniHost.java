/*
 * 启动示例里宿主的部分（uni-app 运行时不重建）：读 package.json，按类名创建登记的模块，
 * 给每个模块一个以应用为 Context 的实例，并像页面一样按名字调用 @UniJSMethod 方法。
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UniHost {

    /**
     * Keyed by the plugin name from package.json, such as JL-OTA. If a name appears twice, the
     * class listed later replaces the earlier one.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /** 打印每次回调的JSON */
    public boolean print;

    public UniHost(Context context) throws Exception {
        // The module list is read from _dp_nativeplugin.android.plugins, and each entry must carry
        // both name and class.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8));
        for (Object entry : plugin.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")) {
            JSONObject module = (JSONObject) entry;
            // Each module class needs a no-argument constructor that reflection can reach.
            // Otherwise construction of the whole host fails.
            UniModule instance = (UniModule) Class.forName(module.getString("class")).getDeclaredConstructor().newInstance();
            // The Context is attached before any method call, so modules can use the application
            // from their first call.
            instance.mUniSDKInstance = new UniSDKInstance(context);
            modules.put(module.getString("name"), instance);
        }
    }

    /** 手机上打开蓝牙（Robolectric 的适配器开始时是关的） */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** 让主线程处理到 ms 毫秒之后 */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 调用 module.method(options, 回调…)，返回为各回调参数建的回调 */
    public Callback[] call(String module, String method, String options) throws Exception {
        Method target = find(module, method);
        Class<?>[] types = target.getParameterTypes();
        Object[] args = new Object[types.length];
        List<Callback> callbacks = new ArrayList<>();
        // Parameters are filled by type. Each UniJSCallback slot gets a recording Callback, and
        // every other slot gets the options parsed from JSON.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                // Callbacks at index 0 or 1 get no suffix. For a method with (options, success,
                // fail, progress), the labels are method, method#2 and method#3.
                Callback callback = new Callback(module + "." + method + (i > 1 ? "#" + i : ""));
                callbacks.add(callback);
                args[i] = callback;
            } else {
                // Each non-callback parameter gets its own freshly parsed object, so a module that
                // changes one does not affect another.
                args[i] = JSON.parseObject(options);
            }
        }
        // The method's return value is dropped; results reach the caller only through the
        // callbacks. An unregistered module name makes modules.get return null, and find then
        // throws NullPointerException.
        target.invoke(modules.get(module), args);
        // The array follows parameter order, which is why tests index success, fail and progress
        // as 0, 1 and 2.
        return callbacks.toArray(new Callback[0]);
    }

    /** 调用同步返回结果的方法 */
    public Object value(String module, String method) throws Exception {
        // The method is invoked with no arguments, so only parameterless methods work here.
        Object result = find(module, method).invoke(modules.get(module));
        if (print) {
            System.out.println(module + "." + method + " = " + JSON.toJSONString(result));
        }
        return result;
    }

    private Method find(String module, String method) {
        // getMethods also lists inherited public methods. The first one whose name matches and
        // which carries UniJSMethod wins, so overloads are not told apart.
        for (Method candidate : modules.get(module).getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                return candidate;
            }
        }
        throw new IllegalArgumentException(module + " 没有方法 " + method);
    }

    /** 一个JS回调：记下每次应答 */
    public class Callback implements UniJSCallback {

        public final List<JSONObject> answers = new ArrayList<>();
        private final String label;

        Callback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            // One-shot and keep-alive answers are recorded the same way, so tests cannot tell the
            // two apart.
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Every answer is expected to be a JSONObject; any other type throws
            // ClassCastException here.
            JSONObject json = (JSONObject) data;
            answers.add(json);
            if (print) {
                System.out.println(label + " <- " + json.toJSONString());
            }
        }

        /** 最近一次应答，没有时为 null */
        public JSONObject last() {
            return answers.isEmpty() ? null : answers.get(answers.size() - 1);
        }
    }
}
