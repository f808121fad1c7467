/*
 * 杰理OTA库的替身（stand-in）：该库没有仓库提供，这里只写本插件调用的成员。
 * 库向插件报告设备连接状态（1=已连接并通过认证, 0=断开, 2=失败, 3=连接中）。
 */
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

public interface BtEventCallback {

    void onConnection(BluetoothDevice device, int status);
}
