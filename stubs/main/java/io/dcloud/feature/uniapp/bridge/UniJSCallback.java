/*
 * uni-app 运行时插件接口的替身（stand-in）：回调到JS页面。
 * invoke 只应答一次；invokeAndKeepAlive 可多次应答。
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
