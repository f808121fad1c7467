/*
 * Bridges a uni-app JavaScript layer to the WSOTA Bluetooth firmware-update library. It loads a
 * firmware file, scans for and connects to devices, and starts, tracks and aborts an update. JS
 * calls arrive through the @UniJSMethod entry points. These act on WSOTA directly and keep boolean
 * flags and cached devices and firmware in instance fields. Results come back from the library
 * asynchronously through the inner OTAEventCallback, which answers the per-operation JS callbacks
 * stored by connectDevice, scanStart and startUpdate. It also mirrors every event as a {type,
 * data} object to the listener saved by registerOTAEvent. The expected order is initOTA, then
 * loadFirmware, scanStart and connectDevice, then startUpdate, with releaseOTA resetting all
 * cached state.
 */
package com.ws.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ws.libwsota.WSOTA;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry points answer JS through the UniJSCallback they receive, using errCode 0 for success and a
 * code in the 9020001–9020010 range otherwise; failures also carry a "_debug" string.
 */
public class WSOTAModule extends UniModule {

    private static final String TAG = "WSOTAModule";
    /**
     * Bound to the main looper, so the runnables posted from OTAEventCallback invoke the
     * per-operation JS callbacks on the main thread, whatever thread the library reported on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 状态管理
    private boolean isInitialized = false;
    /**
     * Set by scanStart and cleared by scanStop, connectDevice and releaseOTA; scanStart refuses a
     * second start while it is true.
     */
    private boolean isScanning = false;
    /**
     * Set only by otaConnectSuccessCallback and cleared on connect failure, disconnect,
     * disconnectDevice and releaseOTA; getDeviceInfo, rebootToMode and startUpdate reject calls
     * while it is false.
     */
    private boolean isConnected = false;
    /**
     * Raised after WSOTA.startUpdate accepts, lowered on completion, failure, abortUpdate and
     * releaseOTA.
     */
    private boolean isUpdating = false;
    
    // 缓存数据
    private Map<String, BluetoothDevice> discoveredDevices = new HashMap<>();
    /**
     * The device passed to the last connectDevice call; it fills in name and address when the
     * library reports a connection with null info, and it is cleared on disconnect.
     */
    private BluetoothDevice currentDevice = null;
    /**
     * Raw bytes of the last file read by loadFirmware; otaBeaconStart and startUpdate only check
     * that it is non-null before calling into the library.
     */
    private byte[] firmwareData = null;
    private String firmwareFilePath = null;
    
    // 全局事件回调
    private UniJSCallback otaEventCallback = null;
    private UniJSCallback scanCallback = null;
    /**
     * Kept alive across invocations so each scanned device produces one JS call until scanStart
     * replaces it.
     */
    private UniJSCallback deviceFoundCallback = null;
    /**
     * One-shot slot: connectDevice fills it, and whichever of the success or fail library
     * callbacks fires first invokes it and sets it back to null.
     */
    private UniJSCallback connectCallback = null;
    /**
     * The three update callbacks are replaced together on each startUpdate; progress is kept alive
     * for repeated reports, while success and fail are invoked with plain invoke.
     */
    private UniJSCallback updateSuccessCallback = null;
    private UniJSCallback updateFailCallback = null;
    private UniJSCallback updateProgressCallback = null;
    
    /**
     * OTA事件回调类
     */
    private class OTAEventCallback implements WSOTA.EventCallback {
        
        /**
         * Runs once per advertisement the library accepts, caching the device by MAC address and
         * reporting it both to the scan listener and as a "device_found" event.
         */
        @Override
        public void otaDeviceScanCallback(WSOTA.DeviceInfo info, BluetoothDevice device, int rssi) {
            debugLog("otaDeviceScanCallback", "device=" + device.getAddress() + ", rssi=" + rssi);
            // Repeat advertisements from the same address overwrite the earlier entry, so the map
            // keeps one device per address for connectDevice and parseScanRecord to look up.
            discoveredDevices.put(device.getAddress(), device);
            
            // 回调给JS层
            if (deviceFoundCallback != null) {
                // The result is built inside the posted runnable, so info and rssi are captured
                // values read later on the main thread.
                mainHandler.post(() -> {
                    JSONObject result = new JSONObject();
                    result.put("errCode", 0);
                    result.put("name", info.name);
                    result.put("address", info.addr);
                    result.put("appVer", info.appVer);
                    result.put("stackVer", info.stackVer);
                    result.put("workMode", info.workMode);
                    result.put("rssi", rssi);
                    deviceFoundCallback.invokeAndKeepAlive(result);
                });
            }
            
            // 同时通过全局事件回调
            JSONObject data = new JSONObject();
            // Unlike the callback result above, the event payload carries no errCode; listeners
            // get the status only from the "type" field.
            data.put("name", info.name);
            data.put("address", info.addr);
            data.put("appVer", info.appVer);
            data.put("stackVer", info.stackVer);
            data.put("workMode", info.workMode);
            data.put("rssi", rssi);
            notifyOTAEvent("device_found", data);
        }
        
        @Override
        public void otaBeaconFailCallback(String errMsg, int errCode) {
            // Beacon outcomes have no per-operation callback; otaBeaconStart only reports that the
            // request was sent, so these events are the only notice of success or failure.
            debugLog("otaBeaconFailCallback", "errMsg=" + errMsg + ", errCode=" + errCode);
            JSONObject data = new JSONObject();
            data.put("errMsg", errMsg);
            data.put("errCode", errCode);
            notifyOTAEvent("beacon_fail", data);
        }
        
        @Override
        public void otaBeaconSuccessCallback() {
            debugLog("otaBeaconSuccessCallback", "success");
            JSONObject data = new JSONObject();
            data.put("status", "started");
            notifyOTAEvent("beacon_success", data);
        }
        
        @Override
        public void otaConnectFailCallback(String errMsg, int errCode) {
            debugLog("otaConnectFailCallback", "errMsg=" + errMsg + ", errCode=" + errCode);
            // The flag is lowered at once on the reporting thread, while the JS error reply is
            // posted to the main thread afterwards.
            isConnected = false;
            
            if (connectCallback != null) {
                mainHandler.post(() -> {
                    // Uses code 9020003, the same code connectDevice uses for its synchronous
                    // failures, so JS sees one code for every connect error path.
                    invokeErrorWithDebug(connectCallback, 9020003, "连接失败: " + errMsg,
                        "otaConnectFailCallback: " + errMsg + ", code=" + errCode);
                    // Cleared inside the runnable after invoking, so a later connect event finds
                    // the slot empty and skips the JS reply.
                    connectCallback = null;
                });
            }
            
            JSONObject data = new JSONObject();
            data.put("errMsg", errMsg);
            data.put("errCode", errCode);
            notifyOTAEvent("connect_fail", data);
        }
        
        @Override
        public void otaConnectSuccessCallback(WSOTA.DeviceInfo info) {
            debugLog("otaConnectSuccessCallback", "success, device=" + (info != null ? info.name : "null"));
            // Setting the flag here, not in connectDevice, is what unlocks getDeviceInfo,
            // rebootToMode and startUpdate.
            isConnected = true;
            
            if (connectCallback != null) {
                mainHandler.post(() -> {
                    JSONObject result = new JSONObject();
                    result.put("errCode", 0);
                    result.put("errMsg", "连接成功");
                    result.put("connected", true);
                    if (info != null) {
                        result.put("name", info.name);
                        result.put("address", info.addr);
                        result.put("appVer", info.appVer);
                        result.put("stackVer", info.stackVer);
                        result.put("workMode", info.workMode);
                    } else if (currentDevice != null) {
                        // Fallback when the library passes null info: only the name and address of
                        // the cached BluetoothDevice are available, so version and mode fields are
                        // omitted.
                        result.put("name", currentDevice.getName());
                        result.put("address", currentDevice.getAddress());
                    }
                    connectCallback.invoke(result);
                    connectCallback = null;
                });
            }
            
            // The event payload leaves out stackVer even when info is present, and on the fallback
            // path it carries only the address.
            JSONObject data = new JSONObject();
            data.put("status", "connected");
            if (info != null) {
                data.put("name", info.name);
                data.put("address", info.addr);
                data.put("appVer", info.appVer);
                data.put("workMode", info.workMode);
            } else if (currentDevice != null) {
                data.put("address", currentDevice.getAddress());
            }
            notifyOTAEvent("connect_success", data);
        }
        
        @Override
        public void otaDeviceInfoUpdateCallback(WSOTA.DeviceInfo dstInfo) {
            debugLog("otaDeviceInfoUpdateCallback", "appVer=" + dstInfo.appVer + ", workMode=" + dstInfo.workMode);
            JSONObject data = new JSONObject();
            data.put("name", dstInfo.name);
            // This event uses the key "addr" rather than "address", matching parseScanRecord's
            // result but not device_found or connect_success.
            data.put("addr", dstInfo.addr);
            data.put("appVer", dstInfo.appVer);
            data.put("stackVer", dstInfo.stackVer);
            data.put("workMode", dstInfo.workMode);
            notifyOTAEvent("device_info_update", data);
        }
        
        @Override
        public void otaDisconnect(String errMsg) {
            debugLog("otaDisconnect", "disconnected, errMsg=" + errMsg);
            // Dropping currentDevice makes getDeviceInfo fail until the next connectDevice call,
            // whether the disconnect came from the device or from disconnectDevice.
            isConnected = false;
            currentDevice = null;
            
            JSONObject data = new JSONObject();
            data.put("status", "disconnected");
            data.put("errMsg", errMsg);
            notifyOTAEvent("disconnect", data);
        }
        
        @Override
        public void otaModeSetSuccessCallback() {
            debugLog("otaModeSetSuccessCallback", "success");
            JSONObject data = new JSONObject();
            data.put("status", "success");
            notifyOTAEvent("mode_set_success", data);
        }
        
        @Override
        public void otaModeSetFailCallback(String errMsg) {
            debugLog("otaModeSetFailCallback", "errMsg=" + errMsg);
            JSONObject data = new JSONObject();
            data.put("errMsg", errMsg);
            notifyOTAEvent("mode_set_fail", data);
        }
        
        @Override
        public void otaUpdateProgressCallback(int firmSize, int txSize) {
            // Fraction sent so far, e.g. txSize 250 of firmSize 1000 gives 0.25; the JS result
            // also carries percent as the truncated int, 25.
            float progress = (float) txSize / firmSize;
            debugLog("otaUpdateProgressCallback", "progress=" + (int)(progress * 100) + "%");
            
            // 回调给JS层
            if (updateProgressCallback != null) {
                mainHandler.post(() -> {
                    JSONObject result = new JSONObject();
                    result.put("errCode", 0);
                    result.put("txSize", txSize);
                    result.put("firmSize", firmSize);
                    result.put("progress", progress);
                    // The cast truncates, so 0.999 reports 99 and only a full transfer reaches
                    // 100.
                    result.put("percent", (int)(progress * 100));
                    updateProgressCallback.invokeAndKeepAlive(result);
                });
            }
            
            // 如果完成，回调成功
            if (txSize >= firmSize) {
                // Completion is detected here from the byte counts, e.g. txSize 1000 with firmSize
                // 1000, not from a separate library callback; an overshoot also counts as done.
                isUpdating = false;
                debugLog("otaUpdateProgressCallback", "update completed");
                
                if (updateSuccessCallback != null) {
                    mainHandler.post(() -> {
                        JSONObject result = new JSONObject();
                        result.put("errCode", 0);
                        result.put("errMsg", "升级成功");
                        updateSuccessCallback.invoke(result);
                    });
                }
                
                // On the final step, "update_complete" is sent before the last "update_progress",
                // so listeners see completion one event ahead of the 100% progress event.
                JSONObject data = new JSONObject();
                data.put("status", "completed");
                notifyOTAEvent("update_complete", data);
            }
            
            // Sent on every progress report, including the completing one, without the percent
            // field that the direct callback carries.
            JSONObject data = new JSONObject();
            data.put("txSize", txSize);
            data.put("firmSize", firmSize);
            data.put("progress", progress);
            notifyOTAEvent("update_progress", data);
        }
        
        @Override
        public void otaUpdateFailCallback(String errMsg) {
            debugLog("otaUpdateFailCallback", "errMsg=" + errMsg);
            // Cleared before the failure reply is posted; the stored fail callback is not reset
            // here, so it stays in place until the next startUpdate.
            isUpdating = false;
            
            // 回调给JS层
            if (updateFailCallback != null) {
                // Code 9020007 is shared with startUpdate's own launch failures and with
                // abortUpdate errors.
                mainHandler.post(() -> {
                    invokeErrorWithDebug(updateFailCallback, 9020007, "升级失败: " + errMsg,
                        "otaUpdateFailCallback: " + errMsg);
                });
            }
            
            JSONObject data = new JSONObject();
            data.put("errMsg", errMsg);
            notifyOTAEvent("update_fail", data);
        }
        
        /**
         * Passes the register read result through unchanged as a "reg_value" event; no JS method
         * here triggers it directly.
         */
        @Override
        public void otaRegValueCallback(String errMsg, int addr, int val, int low, int high) {
            debugLog("otaRegValueCallback", "errMsg=" + errMsg + ", addr=" + addr + 
                ", val=" + val + ", low=" + low + ", high=" + high);
            JSONObject data = new JSONObject();
            data.put("errMsg", errMsg);
            data.put("addr", addr);
            data.put("val", val);
            data.put("low", low);
            data.put("high", high);
            notifyOTAEvent("reg_value", data);
        }
    }
    
    // ================== 统一回调方法 ==================
    
    /**
     * 调用成功回调
     */
    private void invokeSuccess(UniJSCallback callback, String message) {
        // Null callbacks are ignored, so entry points can pass an absent callback without a check.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("errMsg", message);
            callback.invoke(result);
        }
    }
    
    /**
     * 调用错误回调
     * @param callback 回调对象
     * @param errCode 错误码
     * @param errMsg 错误信息
     */
    private void invokeError(UniJSCallback callback, int errCode, String errMsg) {
        // Adds a "_debug" text naming the method and line found on the current thread's stack,
        // instead of taking it from the caller.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("errCode", errCode);
            result.put("errMsg", errMsg);
            
            // 包含调用位置信息
            String caller = getCallerInfo();
            // Produces a string like "Error at connectDevice:712", or "Error at unknown" when the
            // stack is too short.
            result.put("_debug", "Error at " + caller);
            
            callback.invoke(result);
        }
    }
    
    /**
     * 调用错误回调（带调试信息）
     */
    private void invokeErrorWithDebug(UniJSCallback callback, int errCode, String errMsg, String debugInfo) {
        // Every error path in this module uses this variant, so the "_debug" text is always what
        // the call site supplied.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("errCode", errCode);
            result.put("errMsg", errMsg);
            result.put("_debug", debugInfo);
            callback.invoke(result);
        }
    }
    
    /**
     * 获取调用位置信息
     */
    private String getCallerInfo() {
        // Element 0 is the getStackTrace frame itself, so the interesting frames start a few
        // entries in.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // 跳过 getCallerInfo 和 invokeError 两层，获取真实调用位置
        if (stackTrace.length > 4) {
            // Reads the fifth frame; stacks of length four or less return "unknown" instead of
            // indexing out of range.
            StackTraceElement caller = stackTrace[4];
            return caller.getMethodName() + ":" + caller.getLineNumber();
        }
        return "unknown";
    }
    
    /**
     * 通过全局事件发送通知
     */
    private void notifyOTAEvent(String type, JSONObject data) {
        // Until registerOTAEvent stores a listener, every event and debug log is silently dropped.
        if (otaEventCallback != null) {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("data", data);
            // Invoked directly on the current thread, not through mainHandler, and kept alive so
            // the single listener receives every later event.
            otaEventCallback.invokeAndKeepAlive(event);
        }
    }
    
    /**
     * 输出调试日志
     */
    private void debugLog(String method, String message) {
        // Besides logcat, each log line becomes a "debug_log" event with a millisecond timestamp,
        // so JS listeners see the same trace.
        Log.d(TAG, "[" + method + "] " + message);
        JSONObject debugData = new JSONObject();
        debugData.put("method", method);
        debugData.put("message", message);
        debugData.put("timestamp", System.currentTimeMillis());
        notifyOTAEvent("debug_log", debugData);
    }
    
    // ================== 基础管理 ==================
    
    /**
     * 初始化OTA
     * @param params 未使用
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void initOTA(JSONObject params, UniJSCallback callback) {
        // The JS-facing setup step; scanStart and connectDevice refuse to run until it sets
        // isInitialized.
        debugLog("initOTA", "called");
        try {
            // 获取Context
            Context context = mUniSDKInstance.getContext();
            if (context == null) {
                invokeErrorWithDebug(callback, 9020001, "初始化失败", 
                    "context is null");
                return;
            }
            
            // 设置Context到WSOTA库
            WSOTA.mContext = context;
            
            // 检查蓝牙是否可用
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A null default adapter means the hardware has no Bluetooth at all; this and a
            // disabled adapter share code 9020001 and differ only in the message.
            if (adapter == null) {
                invokeErrorWithDebug(callback, 9020001, "设备不支持蓝牙", 
                    "BluetoothAdapter is null");
                return;
            }
            
            if (!adapter.isEnabled()) {
                invokeErrorWithDebug(callback, 9020001, "蓝牙未开启", 
                    "Bluetooth is not enabled");
                return;
            }
            
            // 设置事件回调
            OTAEventCallback eventCallback = new OTAEventCallback();
            // A new callback object is installed on each initOTA, replacing whatever the library
            // held before; the callback reads this module's fields, so events update this
            // instance's state.
            WSOTA.setEventCallback(eventCallback);
            
            // Set only after Context, adapter and callback are all in place; any early return
            // leaves the flag false.
            isInitialized = true;
            
            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("errMsg", "初始化成功");
            // Called without a null check, so unlike the error paths a missing callback throws
            // here and lands in the catch block, which reports through the same null callback and
            // returns nothing to JS.
            callback.invoke(result);
            
            debugLog("initOTA", "success");
        } catch (Exception e) {
            Log.e(TAG, "initOTA error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020001, "初始化失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 释放OTA资源
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void releaseOTA(JSONObject params, UniJSCallback callback) {
        debugLog("releaseOTA", "called");
        try {
            // 确保停止扫描
            WSOTA.scanStop();
            // Scan, beacon and connection are all stopped before the local state is reset, so
            // later library events find nothing left to update.
            WSOTA.otaBeaconStop();
            
            // 确保断开连接
            WSOTA.deviceDisconnect();
            
            // 重置状态
            isInitialized = false;
            // isInitialized is cleared too, so scanStart and connectDevice need a fresh initOTA;
            // the stored JS callbacks are left in place.
            isScanning = false;
            isConnected = false;
            isUpdating = false;
            discoveredDevices.clear();
            currentDevice = null;
            firmwareData = null;
            firmwareFilePath = null;
            
            invokeSuccess(callback, "释放成功");
            debugLog("releaseOTA", "success");
        } catch (Exception e) {
            Log.e(TAG, "releaseOTA error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020002, "释放失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 加载固件文件
     * @param params {filePath: string}
     * @param callback 回调函数 {errCode, errMsg, fileSize, filePath}
     */
    @UniJSMethod(uiThread = true)
    public void loadFirmware(JSONObject params, UniJSCallback callback) {
        debugLog("loadFirmware", "called");

        // fastjson's getString returns null for a missing key, which the check below treats like
        // an empty path.
        String filePath = params.getString("filePath");
        if (filePath == null || filePath.isEmpty()) {
            invokeErrorWithDebug(callback, 9020009, "文件路径不能为空",
                "filePath is null or empty");
            return;
        }

        try {
            // 读取文件
            File file = new File(filePath);
            // A missing file is reported before any stream is opened, so the catch block only
            // handles read and library errors.
            if (!file.exists()) {
                invokeErrorWithDebug(callback, 9020009, "文件不存在",
                    "file not found: " + filePath);
                return;
            }

            // try-with-resources closes the stream even when reading or allocating throws.
            try (FileInputStream fis = new FileInputStream(file)) {
                // The buffer is sized from the file length cast to int, so the whole file is held
                // in memory as one array.
                firmwareData = new byte[(int)file.length()];
                fis.read(firmwareData);
            }

            // The path is recorded before WSOTA.load runs, so it reflects the last file read, not
            // the last one the library accepted.
            firmwareFilePath = filePath;

            // 加载固件
            String error = WSOTA.load(firmwareData);
            // The library returns null on success and an error message otherwise; the same
            // convention holds for deviceConnect, rebootToMode and startUpdate.
            if (error != null) {
                invokeErrorWithDebug(callback, 9020009, "固件加载失败: " + error,
                    "WSOTA.load returned: " + error);
                return;
            }

            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("errMsg", "固件加载成功");
            result.put("fileSize", firmwareData.length);
            result.put("filePath", filePath);
            callback.invoke(result);

            debugLog("loadFirmware", "success, size=" + firmwareData.length);
        } catch (Exception e) {
            Log.e(TAG, "loadFirmware error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020009, "固件加载失败: " + e.getMessage(),
                e.toString());
        }
    }

    /**
     * 获取固件信息
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void getFirmwareInfo(JSONObject params, UniJSCallback callback) {
        debugLog("getFirmwareInfo", "called");
        try {
            // 获取固件信息
            WSOTA.FrimInfo firmwareInfo = WSOTA.getFrimwareInfo();
            // The library returns null here when nothing has been loaded, which is reported as
            // code 9020010 rather than as an exception.
            if (firmwareInfo == null) {
                invokeErrorWithDebug(callback, 9020010, "固件信息不存在",
                    "WSOTA.getFrimwareInfo() returned null, please load firmware first");
                return;
            }

            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("frimType", firmwareInfo.frimType);
            result.put("frimVer", firmwareInfo.frimVer);
            result.put("frimProductId", firmwareInfo.frimProductId);
            result.put("frimVendorId", firmwareInfo.frimVendorId);
            result.put("frimSize", firmwareInfo.frimSize);
            result.put("frimEncrypt", firmwareInfo.frimEncrypt);
            callback.invoke(result);

            debugLog("getFirmwareInfo", "success, ver=" + firmwareInfo.frimVer);
        } catch (Exception e) {
            Log.e(TAG, "getFirmwareInfo error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020010, "获取固件信息失败: " + e.getMessage(),
                e.toString());
        }
    }

    /**
     * 开始扫描OTA设备
     * @param params 未使用
     * @param callback 开始扫描结果
     * @param deviceCallback 设备发现回调 (每发现一个设备回调一次)
     */
    @UniJSMethod(uiThread = true)
    public void scanStart(JSONObject params, UniJSCallback callback, UniJSCallback deviceCallback) {
        debugLog("scanStart", "called");
        // Both guards reply synchronously and return without touching the saved callbacks or the
        // device cache.
        if (!isInitialized) {
            invokeErrorWithDebug(callback, 9020001, "请先初始化OTA",
                "isInitialized is false");
            return;
        }
        
        // A scan already in progress is rejected rather than restarted, so the earlier device
        // callback stays registered.
        if (isScanning) {
            invokeErrorWithDebug(callback, 9020002, "正在扫描中",
                "isScanning is true");
            return;
        }
        
        try {
            // 清空已发现设备
            discoveredDevices.clear();
            
            // 保存回调
            scanCallback = callback;
            // Replacing the device callback means only the newest scan's listener receives device
            // reports from here on.
            deviceFoundCallback = deviceCallback;
            
            // 开始扫描
            WSOTA.scanStart();
            // Set only after WSOTA.scanStart returns without throwing, so a failed start leaves
            // the flag false and allows a retry.
            isScanning = true;
            
            // Invoked once with plain invoke; per-device results go to deviceCallback, not here.
            invokeSuccess(callback, "扫描已启动");
            debugLog("scanStart", "success");
        } catch (Exception e) {
            Log.e(TAG, "scanStart error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020002, "启动扫描失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 停止扫描
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void scanStop(JSONObject params, UniJSCallback callback) {
        debugLog("scanStop", "called");
        try {
            // No isScanning guard, so stopping when no scan runs still calls the library and
            // reports success.
            WSOTA.scanStop();
            isScanning = false;
            
            invokeSuccess(callback, "扫描已停止");
            debugLog("scanStop", "success");
        } catch (Exception e) {
            Log.e(TAG, "scanStop error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020002, "停止扫描失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 解析扫描广播数据
     * @param params {address: string, scanRecord: byte[]}
     * @param callback 回调函数 {errCode, name, addr, appVer, stackVer, workMode}
     */
    @UniJSMethod(uiThread = true)
    public void parseScanRecord(JSONObject params, UniJSCallback callback) {
        debugLog("parseScanRecord", "called");

        try {
            // Needs no prior initOTA; the address only selects the BluetoothDevice handed to the
            // library parser.
            String address = params.getString("address");
            if (address == null || address.isEmpty()) {
                invokeErrorWithDebug(callback, 9020003, "设备地址不能为空",
                    "address is null or empty");
                return;
            }

            // 获取设备
            BluetoothDevice device = discoveredDevices.get(address);
            // Falls back to the adapter for addresses not seen in the current scan, so records can
            // be parsed for devices found elsewhere.
            if (device == null) {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            }

            // 解析扫描数据
            JSONArray scanRecordArray = params.getJSONArray("scanRecord");
            // getJSONArray returns null for a missing key; an empty array passes this check and is
            // handed to the parser as a zero-length record.
            if (scanRecordArray == null) {
                invokeErrorWithDebug(callback, 9020003, "扫描数据不能为空",
                    "scanRecord is null");
                return;
            }

            // JS numbers are narrowed one by one into signed bytes, e.g. 255 in the array becomes
            // -1 in the record.
            byte[] scanRecord = new byte[scanRecordArray.size()];
            for (int i = 0; i < scanRecordArray.size(); i++) {
                scanRecord[i] = scanRecordArray.getByteValue(i);
            }

            // A null result means the library did not recognise the record, reported with the same
            // code as a missing address.
            WSOTA.DeviceInfo deviceInfo = WSOTA.parseScanRecord(device, scanRecord);
            if (deviceInfo == null) {
                invokeErrorWithDebug(callback, 9020003, "解析扫描数据失败",
                    "WSOTA.parseScanRecord returned null");
                return;
            }

            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("name", deviceInfo.name);
            result.put("addr", deviceInfo.addr);
            result.put("appVer", deviceInfo.appVer);
            result.put("stackVer", deviceInfo.stackVer);
            result.put("workMode", deviceInfo.workMode);
            callback.invoke(result);

            debugLog("parseScanRecord", "success");
        } catch (Exception e) {
            Log.e(TAG, "parseScanRecord error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020003, "解析扫描数据失败: " + e.getMessage(),
                e.toString());
        }
    }

    // ================== 设备连接 ==================
    
    /**
     * 连接OTA设备
     * @param params {address: string}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void connectDevice(JSONObject params, UniJSCallback callback) {
        debugLog("connectDevice", "called");
        // Requires initOTA but not a prior scan, since an address missing from the cache is looked
        // up through the adapter.
        if (!isInitialized) {
            invokeErrorWithDebug(callback, 9020001, "请先初始化OTA",
                "isInitialized is false");
            return;
        }
        
        String address = params.getString("address");
        if (address == null || address.isEmpty()) {
            invokeErrorWithDebug(callback, 9020003, "设备地址不能为空",
                "address is null or empty");
            return;
        }
        
        try {
            // 停止扫描
            WSOTA.scanStop();
            // Any running scan is stopped first, so connecting also ends device reports to the
            // scan callback.
            isScanning = false;
            
            // 获取设备
            BluetoothDevice device = discoveredDevices.get(address);
            // The cache is tried first so a device object from the current scan is reused;
            // otherwise the adapter builds one from the address string.
            if (device == null) {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            }
            
            if (device == null) {
                invokeErrorWithDebug(callback, 9020003, "找不到设备",
                    "device is null for address: " + address);
                return;
            }
            
            // Both fields are set before deviceConnect, because the library may report the result
            // through OTAEventCallback, which reads them.
            currentDevice = device;
            // Success is not replied here; the saved callback is answered later by
            // otaConnectSuccessCallback or otaConnectFailCallback.
            connectCallback = callback;
            
            // 连接设备
            String error = WSOTA.deviceConnect(mUniSDKInstance.getContext(), device);
            // A synchronous refusal is answered at once, keeping currentDevice but clearing
            // connectCallback so a later event cannot reply twice.
            if (error != null) {
                invokeErrorWithDebug(callback, 9020003, "连接失败: " + error,
                    "WSOTA.deviceConnect returned: " + error);
                // Clearing the slot after the reply keeps the one-shot rule: a connect event
                // arriving later finds no callback to answer.
                connectCallback = null;
                return;
            }
            
            // Only logs that a request is pending; the JS callback stays unanswered until a
            // library event arrives.
            debugLog("connectDevice", "connecting to " + address);
        } catch (Exception e) {
            Log.e(TAG, "connectDevice error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020003, "连接失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 断开设备连接
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void disconnectDevice(JSONObject params, UniJSCallback callback) {
        debugLog("disconnectDevice", "called");
        try {
            // Local state is cleared right away; the library's later disconnect event repeats the
            // same reset and sends the "disconnect" event.
            WSOTA.deviceDisconnect();
            isConnected = false;
            currentDevice = null;
            
            invokeSuccess(callback, "断开成功");
            debugLog("disconnectDevice", "success");
        } catch (Exception e) {
            Log.e(TAG, "disconnectDevice error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020004, "断开失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 获取设备信息
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceInfo(JSONObject params, UniJSCallback callback) {
        debugLog("getDeviceInfo", "called");
        // Both checks are needed because isConnected and currentDevice are cleared at different
        // points, e.g. a connect failure lowers the flag but keeps the device.
        if (!isConnected || currentDevice == null) {
            invokeErrorWithDebug(callback, 9020008, "设备未连接",
                "isConnected=" + isConnected + ", currentDevice=" + (currentDevice != null));
            return;
        }
        
        try {
            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            // getName can return null for a device whose name is not known, in which case
            // "Unknown" is reported.
            result.put("name", currentDevice.getName() != null ? currentDevice.getName() : "Unknown");
            result.put("address", currentDevice.getAddress());
            result.put("connected", isConnected);
            callback.invoke(result);
            
            debugLog("getDeviceInfo", "success");
        } catch (Exception e) {
            Log.e(TAG, "getDeviceInfo error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020008, "获取设备信息失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 切换到指定模式
     * @param params {mode: number, reconnect?: boolean}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void rebootToMode(JSONObject params, UniJSCallback callback) {
        debugLog("rebootToMode", "called");
        // Only the connection flag is checked; no firmware needs to be loaded to switch modes.
        if (!isConnected) {
            invokeErrorWithDebug(callback, 9020008, "设备未连接",
                "isConnected is false");
            return;
        }
        
        try {
            // getIntValue yields 0 for a missing key, which getWorkModeConstants lists as
            // WORK_MODE_NORMAL.
            int mode = params.getIntValue("mode");
            // A missing reconnect key reads as false.
            boolean reconnect = params.getBooleanValue("reconnect");
            
            // Success only means the request was accepted; the outcome arrives later as a
            // mode_set_success or mode_set_fail event.
            String error = WSOTA.rebootToMode(mode, reconnect);
            if (error != null) {
                invokeErrorWithDebug(callback, 9020006, "切换模式失败: " + error,
                    "WSOTA.rebootToMode returned: " + error);
                return;
            }
            
            invokeSuccess(callback, "切换模式请求已发送");
            debugLog("rebootToMode", "success, mode=" + mode + ", reconnect=" + reconnect);
        } catch (Exception e) {
            Log.e(TAG, "rebootToMode error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020006, "切换模式失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    // ================== OTA升级 ==================
    
    /**
     * 启动OTA广播
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void otaBeaconStart(JSONObject params, UniJSCallback callback) {
        debugLog("otaBeaconStart", "called");
        // Only checks that firmware bytes are held; connection state is not required for the
        // beacon.
        if (firmwareData == null) {
            invokeErrorWithDebug(callback, 9020009, "请先加载固件",
                "firmwareData is null");
            return;
        }
        
        try {
            // Success here only confirms the request; the result arrives later as a beacon_success
            // or beacon_fail event.
            WSOTA.otaBeaconStart();
            
            invokeSuccess(callback, "OTA广播启动请求已发送");
            debugLog("otaBeaconStart", "request sent");
        } catch (Exception e) {
            Log.e(TAG, "otaBeaconStart error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020005, "启动OTA广播失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 停止OTA广播
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void otaBeaconStop(JSONObject params, UniJSCallback callback) {
        debugLog("otaBeaconStop", "called");
        try {
            // Has no state guard and always reports success unless the library throws.
            WSOTA.otaBeaconStop();
            
            invokeSuccess(callback, "OTA广播已停止");
            debugLog("otaBeaconStop", "success");
        } catch (Exception e) {
            Log.e(TAG, "otaBeaconStop error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020005, "停止OTA广播失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 开始固件更新
     * @param params {mode?: number}
     * @param successCallback 成功回调
     * @param failCallback 失败回调  
     * @param progressCallback 进度回调
     */
    @UniJSMethod(uiThread = true)
    public void startUpdate(JSONObject params, UniJSCallback successCallback, 
                           UniJSCallback failCallback, UniJSCallback progressCallback) {
        debugLog("startUpdate", "called");
        // Both precondition failures go to failCallback, since startUpdate has no general result
        // callback.
        if (!isConnected) {
            invokeErrorWithDebug(failCallback, 9020008, "设备未连接",
                "isConnected is false");
            return;
        }
        
        // Checks that loadFirmware has stored bytes; it does not check which file those came from.
        if (firmwareData == null) {
            invokeErrorWithDebug(failCallback, 9020009, "请先加载固件",
                "firmwareData is null");
            return;
        }
        
        try {
            // A missing mode key gives 0, which is kept, since only values outside 0..3 are
            // replaced.
            int mode = params.getIntValue("mode");
            // E.g. mode 5 or -1 becomes 2, which getWorkModeConstants names WORK_MODE_FISSION.
            if (mode < 0 || mode > 3) {
                // 超出范围时使用裂变模式
                mode = 2;
            }
            
            // 保存回调
            updateSuccessCallback = successCallback;
            // Stored before calling the library so that progress events arriving during
            // startUpdate already find the callbacks.
            updateFailCallback = failCallback;
            updateProgressCallback = progressCallback;
            
            // 开始升级
            String error = WSOTA.startUpdate(mode);
            // On a refused start the new callbacks stay stored, but isUpdating is not raised.
            if (error != null) {
                invokeErrorWithDebug(failCallback, 9020007, "启动更新失败: " + error,
                    "WSOTA.startUpdate returned: " + error);
                return;
            }
            
            // Set after a successful start; completion is later detected from progress counts,
            // failure from otaUpdateFailCallback.
            isUpdating = true;
            debugLog("startUpdate", "started, mode=" + mode);
        } catch (Exception e) {
            Log.e(TAG, "startUpdate error: " + e.getMessage());
            invokeErrorWithDebug(failCallback, 9020007, "启动更新失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    /**
     * 中止更新
     * @param params 空对象 {}
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void abortUpdate(JSONObject params, UniJSCallback callback) {
        debugLog("abortUpdate", "called");
        try {
            // isUpdating is cleared regardless of whether an update was running; no fail or
            // success callback is invoked for the abort.
            WSOTA.abortUpdate();
            isUpdating = false;
            
            invokeSuccess(callback, "更新已中止");
            debugLog("abortUpdate", "success");
        } catch (Exception e) {
            Log.e(TAG, "abortUpdate error: " + e.getMessage());
            invokeErrorWithDebug(callback, 9020007, "中止更新失败: " + e.getMessage(),
                e.toString());
        }
    }
    
    // ================== 全局事件 ==================
    
    /**
     * 注册OTA事件监听
     * @param params 空对象 {}
     * @param callback 事件回调 (会持续回调)
     */
    @UniJSMethod(uiThread = true)
    public void registerOTAEvent(JSONObject params, UniJSCallback callback) {
        // This log line is emitted before the listener is stored, so JS only receives the
        // following "success" debug event.
        debugLog("registerOTAEvent", "called");
        // 保存全局回调
        otaEventCallback = callback;
        // A later registration replaces the earlier listener; events only reach the most recent
        // one.
        debugLog("registerOTAEvent", "success");
    }
    
    // ================== 常量 ==================
    
    /**
     * 获取工作模式常量
     * @return 模式常量对象
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getWorkModeConstants() {
        // Values match the mode range accepted by startUpdate (0..3), with 2 being the fallback
        // used for out-of-range modes; declared with uiThread = false, it returns the object
        // directly instead of through a callback.
        JSONObject constants = new JSONObject();
        constants.put("WORK_MODE_NORMAL", 0);
        constants.put("WORK_MODE_UPDATE", 1);
        constants.put("WORK_MODE_FISSION", 2);
        constants.put("WORK_MODE_FORCE_FISSION", 3);
        return constants;
    }
}
