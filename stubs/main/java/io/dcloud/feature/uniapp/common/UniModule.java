/*
 * uni-app 运行时插件接口的替身（stand-in）：原生模块的基类。
 * 宿主创建模块后设置 mUniSDKInstance。
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Unlike uni-app's real UniModule, this stub declares no activity lifecycle callbacks, such as
 * onActivityResult, for modules to override.
 */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
