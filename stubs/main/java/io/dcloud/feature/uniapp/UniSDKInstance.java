/*
 * uni-app 运行时插件接口的替身（stand-in）：宿主运行时本身不重建。
 * 宿主为每个模块实例设置它，模块由此取得 Android Context。
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
