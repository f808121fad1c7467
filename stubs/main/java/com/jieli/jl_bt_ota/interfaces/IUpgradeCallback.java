/*
 * 杰理OTA库的替身（stand-in）：该库没有仓库提供，这里只写本插件调用的成员。
 * 升级过程的回调。
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {

    void onStartOTA();

    void onNeedReconnect(String newAddress, boolean isNewReconnectWay);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
