/*
 * Exposes Bluetooth LE scanning, connection, firmware file handling and over-the-air upgrade to
 * UniApp JavaScript, and each JS method answers through a result object carrying errCode and
 * errMsg. A typical caller runs initOTA, then scanStart, then connectDevice, then loadFirmware or
 * copyUriToPrivate, then startOTA, since each later step refuses to run while the state from the
 * earlier one is missing. The inner OTAManagerImpl owns the GATT client: it discovers the service,
 * enables notifications, negotiates the MTU and only then reports the link to the upgrade library,
 * whose own verdict returns through the BtEventCallback registered in initOTA and settles the
 * pending connect callback. Notifications from the device flow into onReceiveDeviceData, and the
 * library's outgoing packets leave through sendDataToDevice split by the negotiated MTU. The
 * fields connectedDevice, scannedDevices and scanResultMap are shared by the scan callback, the JS
 * methods and the GATT callback.
 */
package com.jl.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.impl.RcspAuth;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 杰理蓝牙固件升级UniApp模块
 *
 * 功能：
 * 1. 蓝牙扫描和设备连接管理
 * 2. 固件文件加载和验证
 * 3. OTA升级流程控制
 * 4. 升级进度监听和事件回调
 * 5. 设备信息获取和广播管理
 */
public class JLOTAModule extends UniModule {

    private static final String TAG = "JLOTAModule";

    // 杰理OTA服务和特征UUID
    private static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic inside SERVICE_UUID that sendDataToDevice writes to; onServicesDiscovered
     * caches it and fails the connection if the service lacks it.
     */
    private static final UUID WRITE_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic whose notifications carry device replies into onReceiveDeviceData; its
     * notifications must be enabled before the library is told a device is connected.
     */
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to start sending notifications, and
     * onDescriptorWrite matches completions on this UUID.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 蓝牙相关变量
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by a successful initOTA; scanStart reports an error while it is null, and
     * releaseOTA leaves it set.
     */
    private BluetoothLeScanner bleScanner;
    /**
     * Shared connection gate: set as soon as GATT reports connected and again when the library
     * reports status 1, and cleared on either disconnect path. rebootDevice, getDeviceInfo and
     * startOTA refuse to run while it is null.
     */
    private BluetoothDevice connectedDevice;
    private BluetoothGatt bluetoothGatt;
    /**
     * Keeps devices in discovery order; contains() compares BluetoothDevice objects, which match
     * by address, so each device appears once per scan. Cleared by scanStart and releaseOTA.
     */
    private List<BluetoothDevice> scannedDevices = new ArrayList<>();
    /**
     * Keyed by the address string; because onScanResult stores only the first sighting, the RSSI
     * and scan record kept here come from the first advertisement seen for that device.
     */
    private Map<String, ScanResult> scanResultMap = new HashMap<>(); // 保存ScanResult以便解析scanRecord

    // OTA相关变量
    private OTAManagerImpl otaManager;

    // 固件文件相关
    private String firmwarePath;
    /**
     * Filled by loadFirmware and used by getFirmwareInfo as the sign that a file is loaded;
     * startOTA hands the library only firmwarePath, not these bytes.
     */
    private byte[] firmwareData;

    // UniApp回调
    private UniJSCallback otaEventCallback; // OTA事件监听回调
    /**
     * Answered once, by the scan timeout runnable, with the full device list.
     */
    private UniJSCallback scanCallback; // 扫描回调
    /**
     * Kept alive and called once for every newly seen device during a scan.
     */
    private UniJSCallback deviceFoundCallback; // 设备发现回调

    // Handler用于延迟任务
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so the next scanStart can remove a timer that is still pending before it posts its own.
     */
    private Runnable scanTimeoutRunnable; // 扫描超时任务

    /**
     * 蓝牙扫描回调
     */
    private ScanCallback bleScanCallback = new ScanCallback() {
        // Runs for every advertisement received; a device already in scannedDevices is ignored
        // entirely, so later RSSI changes never reach JS or scanResultMap.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null) return;

            // 避免重复添加
            if (!scannedDevices.contains(device)) {
                // The list and the map are filled together and cleared together, so every listed
                // device has a matching ScanResult for the timeout loop to read back.
                scannedDevices.add(device);
                // 保存scanResultMap以便后续解析scanRecord
                scanResultMap.put(device.getAddress(), result);

                // 如果有设备发现回调，立即通知
                if (deviceFoundCallback != null) {
                    JSONObject deviceObj = getDeviceInfoFromScanResult(result);
                    // invokeAndKeepAlive leaves the JS callback usable, so the same function
                    // receives one object per device, for example {name:"", address, rssi} for an
                    // unnamed device.
                    deviceFoundCallback.invokeAndKeepAlive(deviceObj);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failure is only logged; the timeout runnable still fires later and reports success
            // with whatever devices were gathered, possibly an empty list.
            Log.e(TAG, "Scan failed with error: " + errorCode);
        }
    };

    /**
     * 初始化OTA模块
     *
     * @param options 初始化选项，包含配置参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void initOTA(JSONObject options, UniJSCallback callback) {
        // The adapter, enabled-state and scanner checks all come before the manager is replaced,
        // so an early return leaves any manager from an earlier initOTA in place.
        try {
            Context context = mUniSDKInstance.getContext();

            // 初始化蓝牙适配器
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                // Codes here are fixed per failure kind; JS can branch on errCode, while errMsg
                // carries the Chinese text.
                callback.invoke(getErrorResult(9020001, "设备不支持蓝牙"));
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                callback.invoke(getErrorResult(9020002, "蓝牙未开启"));
                return;
            }

            // 初始化BLE扫描器
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner can return null; scanStart depends on this check having stored
            // a non-null scanner.
            if (bleScanner == null) {
                callback.invoke(getErrorResult(9020003, "BLE扫描器不可用"));
                return;
            }

            // 初始化OTA管理器实现类（重复初始化时先释放旧的）
            if (otaManager != null) {
                // Calling initOTA again releases the old manager first, which disconnects and
                // closes its GATT client and cancels its auth timer before a new one takes over.
                otaManager.release();
            }
            otaManager = new OTAManagerImpl(context);

            // 配置OTA参数
            BluetoothOTAConfigure configure = BluetoothOTAConfigure.createDefault();

            // 设置优先级
            configure.setPriority(0);

            // 设置BLE通信间隔（毫秒）
            configure.setBleIntervalMs(500);

            // 设置是否需要修改MTU
            configure.setNeedChangeMtu(false);

            // 支持从JS端配置部分参数
            if (options != null) {
                // Each key is applied only when present, so for example
                // {config:{bleIntervalMs:100}} overrides the 500 ms set above while priority 0 and
                // the no-MTU-change setting stay as they are.
                JSONObject configObj = options.getJSONObject("config");
                if (configObj != null) {
                    // 设置是否使用设备认证
                    if (configObj.containsKey("useDeviceAuth")) {
                        // fastjson's getBooleanValue yields false for a key that is present with a
                        // null value, so {useDeviceAuth:null} turns authentication off.
                        boolean useDeviceAuth = configObj.getBooleanValue("useDeviceAuth");
                        configure.setUseAuthDevice(useDeviceAuth);
                    }

                    // 设置超时时间
                    if (configObj.containsKey("timeoutMs")) {
                        // A present but null value becomes 0 through getIntValue and is passed on
                        // as a 0 ms timeout; the same holds for mtu and bleIntervalMs below.
                        int timeoutMs = configObj.getIntValue("timeoutMs");
                        configure.setTimeoutMs(timeoutMs);
                    }

                    // 设置MTU
                    if (configObj.containsKey("mtu")) {
                        int mtu = configObj.getIntValue("mtu");
                        configure.setMtu(mtu);
                    }

                    // 设置BLE通信间隔
                    if (configObj.containsKey("bleIntervalMs")) {
                        int bleIntervalMs = configObj.getIntValue("bleIntervalMs");
                        configure.setBleIntervalMs(bleIntervalMs);
                    }
                }
            }

            // The configuration is applied once per initOTA; changing connection options later
            // means calling initOTA again, which also replaces the manager.
            otaManager.configure(configure);

            // 配置RcspAuth认证超时时间
            RcspAuth.setAuthTimeout(OTAManagerImpl.AUTH_TIMEOUT_MS);

            // 注册SDK内部回调,用于监测连接状态(包括认证是否成功)
            otaManager.registerBluetoothCallback(new BtEventCallback() {
                @Override
                public void onConnection(BluetoothDevice device, int status) {
                    Log.d(TAG, "=== BtEventCallback.onConnection ===");
                    Log.d(TAG, "Device: " + (device != null ? device.getAddress() : "null"));
                    Log.d(TAG, "Status: " + status + " (CONNECTION_OK=1, DISCONNECT=0, FAILED=2, CONNECTING=3)");

                    // Following the mapping in the log line above, status 1 is treated as the
                    // library's connection and authentication succeeding: the auth timer is
                    // cancelled and the pending connectDevice callback is resolved with success.
                    if (status == 1) {
                        // 连接成功,这意味着SDK内部认证已通过
                        connectedDevice = device;
                        Log.d(TAG, "★★★ Device authenticated successfully! Ready for OTA operations ★★★");

                        // 取消超时定时器
                        otaManager.cancelAuthTimeout();
                        // 通知连接成功(到达此处表示认证已通过)
                        otaManager.notifyConnectionSuccess();
                    } else if (status == 0) {
                        // Clears the gate used by reboot, device info and OTA; the pending connect
                        // callback is left to the GATT disconnect path, which already answers it.
                        Log.d(TAG, "Device disconnected");
                        connectedDevice = null;
                        otaManager.cancelAuthTimeout();
                    } else if (status == 2) {
                        // Status 2 fails the pending connect with errCode 20481 unless success,
                        // failure or timeout has already answered it.
                        Log.e(TAG, "★★★ Connection or authentication FAILED ★★★");
                        otaManager.cancelAuthTimeout();
                        otaManager.notifyConnectionFailure("设备认证失败");
                    } else if (status == 3) {
                        // Connecting is only logged; OTAManagerImpl itself reports status 3 when
                        // GATT starts connecting.
                        Log.d(TAG, "Device connecting...");
                    }
                }
            });

            // Success is returned once the callback is registered, before any device is involved.
            callback.invoke(getSuccessResult(null));

        } catch (Exception e) {
            Log.e(TAG, "initOTA error", e);
            // Shares code 9020001 with the missing-adapter case; only errMsg, which carries the
            // exception text, tells the two apart.
            callback.invoke(getErrorResult(9020001, "初始化失败: " + e.getMessage()));
        }
    }

    /**
     * 释放OTA资源
     *
     * @param options 释放选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void releaseOTA(JSONObject options, UniJSCallback callback) {
        // Tears down in order: stop scanning, drop the outer GATT reference, release the manager,
        // then forget scan results, device and firmware.
        try {
            // 停止扫描
            if (bleScanner != null) {
                bleScanner.stopScan(bleScanCallback);
            }

            // 释放蓝牙连接
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
            }

            // 释放OTA资源
            if (otaManager != null) {
                // release disconnects and closes the manager's own GATT client and cancels its
                // auth timer.
                otaManager.release();
                // With the manager gone, connectDevice, getDeviceInfo and startOTA report it as
                // uninitialised until initOTA runs again.
                otaManager = null;
            }

            // 清理变量
            scannedDevices.clear();
            scanResultMap.clear();
            connectedDevice = null;
            firmwarePath = null;
            firmwareData = null;

            callback.invoke(getSuccessResult(null));

        } catch (Exception e) {
            Log.e(TAG, "releaseOTA error", e);
            callback.invoke(getErrorResult(9020002, "释放资源失败: " + e.getMessage()));
        }
    }

    /**
     * 获取SDK版本号
     *
     * @return 返回SDK版本字符串
     */
    @UniJSMethod(uiThread = false)
    public String getSDKVersion() {
        // 返回OTA SDK版本号
        return "1.10.0";
    }

    /**
     * 开始扫描蓝牙设备
     *
     * @param options 扫描选项，包含超时时间等
     * @param scanCallback 扫描完成回调
     * @param deviceCallback 设备发现回调（可多次触发）
     */
    @UniJSMethod(uiThread = true)
    public void scanStart(JSONObject options, UniJSCallback scanCallback, UniJSCallback deviceCallback) {
        // Starts a fresh scan session: the old results are cleared, new callbacks are stored, and
        // a timer later stops the scan and answers scanCallback once.
        try {
            // Requires a successful initOTA beforehand.
            if (bleScanner == null) {
                scanCallback.invoke(getErrorResult(9020003, "蓝牙扫描器未初始化"));
                return;
            }

            // A timer left from an earlier scan is removed, so only this scan's timer answers
            // scanCallback.
            mainHandler.removeCallbacks(scanTimeoutRunnable);
            // The earlier scan's JS callbacks are replaced without being answered.
            this.scanCallback = scanCallback;
            this.deviceFoundCallback = deviceCallback;

            // 清空之前的扫描结果
            scannedDevices.clear();
            scanResultMap.clear();

            // 开始扫描
            bleScanner.startScan(bleScanCallback);

            // 获取扫描超时时间，默认10秒
            int timeout = 10000;
            // The timeout is in milliseconds, so {timeout:5000} stops after 5 s; a present but
            // null timeout becomes 0 and the stop is posted at once.
            if (options != null && options.containsKey("timeout")) {
                timeout = options.getIntValue("timeout");
            }

            // 设置扫描超时
            scanTimeoutRunnable = () -> {
                // Runs on the main looper; stopping the scan here ends delivery to bleScanCallback
                // before the list is built.
                bleScanner.stopScan(bleScanCallback);
                if (this.scanCallback != null) {
                    JSONObject result = getSuccessResult(null);

                    // 返回扫描到的设备列表
                    List<JSONObject> deviceList = new ArrayList<>();
                    for (BluetoothDevice device : scannedDevices) {
                        // 从scanResultMap中获取对应的ScanResult
                        ScanResult scanResult = scanResultMap.get(device.getAddress());
                        // Given the paired puts and clears, the lookup always finds an entry; the
                        // check only guards against a missing one.
                        if (scanResult != null) {
                            JSONObject deviceObj = getDeviceInfoFromScanResult(scanResult);
                            deviceList.add(deviceObj);
                        }
                    }

                    // devices is an array of {name, address, rssi} in discovery order, with the
                    // RSSI of each device's first sighting.
                    result.put("devices", deviceList);
                    this.scanCallback.invoke(result);
                }
            };
            // scanStop does not remove this timer, so scanCallback is still answered at the
            // timeout with the devices gathered so far.
            mainHandler.postDelayed(scanTimeoutRunnable, timeout);

        } catch (Exception e) {
            Log.e(TAG, "scanStart error", e);
            scanCallback.invoke(getErrorResult(9020003, "扫描启动失败: " + e.getMessage()));
        }
    }

    /**
     * 停止扫描蓝牙设备
     *
     * @param options 停止选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void scanStop(JSONObject options, UniJSCallback callback) {
        try {
            if (bleScanner != null) {
                // Only stops the radio scan; the collected list and map are kept, so
                // parseScanRecord still works afterwards.
                bleScanner.stopScan(bleScanCallback);
            }

            callback.invoke(getSuccessResult(null));

        } catch (Exception e) {
            Log.e(TAG, "scanStop error", e);
            callback.invoke(getErrorResult(9020004, "停止扫描失败: " + e.getMessage()));
        }
    }

    /**
     * 解析扫描数据获取设备信息
     *
     * @param options 包含设备地址等参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void parseScanRecord(JSONObject options, UniJSCallback callback) {
        try {
            // A null options object throws here and is reported by the catch with 9020005.
            String deviceAddress = options.getString("address");

            if (deviceAddress == null || deviceAddress.isEmpty()) {
                callback.invoke(getErrorResult(9020005, "设备地址为空"));
                return;
            }

            // 从扫描结果中查找对应的设备
            ScanResult foundResult = scanResultMap.get(deviceAddress);

            if (foundResult == null) {
                callback.invoke(getErrorResult(9020006, "未找到设备扫描数据"));
                return;
            }

            JSONObject result = getSuccessResult(null);
            // getName may be null here, whereas the scan list maps a null name to an empty string.
            result.put("deviceName", foundResult.getDevice().getName());
            result.put("rssi", foundResult.getRssi());

            // 如果有扫描数据，进行解析
            byte[] scanRecord = foundResult.getScanRecord() != null ?
                                foundResult.getScanRecord().getBytes() : null;
            // getScanRecord can be null, in which case the result carries only the name and RSSI.
            if (scanRecord != null) {
                // 简化处理：返回原始扫描数据的十六进制表示
                String hexData = bytesToHex(scanRecord);
                result.put("scanRecord", hexData);
            }

            callback.invoke(result);

        } catch (Exception e) {
            Log.e(TAG, "parseScanRecord error", e);
            callback.invoke(getErrorResult(9020005, "解析扫描数据失败: " + e.getMessage()));
        }
    }

    /**
     * 连接到指定蓝牙设备
     *
     * @param options 设备参数，包含address地址
     * @param callback 连接结果回调
     */
    @UniJSMethod(uiThread = true)
    public void connectDevice(JSONObject options, UniJSCallback callback) {
        try {
            // A null options object, or a null bluetoothAdapter when initOTA has not run, throws
            // and ends in the catch with 9020006.
            String deviceAddress = options.getString("address");

            if (deviceAddress == null || deviceAddress.isEmpty()) {
                callback.invoke(getErrorResult(9020006, "设备地址为空"));
                return;
            }

            // 获取BluetoothDevice对象
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

            if (device == null) {
                callback.invoke(getErrorResult(9020007, "未找到设备"));
                return;
            }

            // 使用OTA管理器连接设备
            if (otaManager != null) {
                // OTA管理器实现类会处理连接逻辑
                otaManager.connectDevice(device, callback);
            } else {
                callback.invoke(getErrorResult(9020001, "OTA管理器未初始化"));
            }

        } catch (Exception e) {
            Log.e(TAG, "connectDevice error", e);
            callback.invoke(getErrorResult(9020006, "连接设备失败: " + e.getMessage()));
        }
    }

    /**
     * 断开当前连接的设备
     *
     * @param options 断开选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void disconnectDevice(JSONObject options, UniJSCallback callback) {
        try {
            if (otaManager != null) {
                // Answered with success when GATT reports disconnected, or at once when no GATT
                // client exists.
                otaManager.disconnectDevice(callback);
            } else {
                callback.invoke(getErrorResult(9020008, "设备未连接"));
            }

        } catch (Exception e) {
            Log.e(TAG, "disconnectDevice error", e);
            callback.invoke(getErrorResult(9020008, "断开设备失败: " + e.getMessage()));
        }
    }

    /**
     * 重启设备
     *
     * @param options 重启选项，包含mode重启模式
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void rebootDevice(JSONObject options, UniJSCallback callback) {
        try {
            // Only the connection gate is checked; the reboot request and its result go through
            // the library.
            if (connectedDevice == null) {
                callback.invoke(getErrorResult(9020008, "设备未连接"));
                return;
            }

            // mode defaults to 0 through getIntValue when the key is absent; the value is passed
            // through unchanged.
            otaManager.rebootDevice(options.getIntValue("mode"), new IActionCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    callback.invoke(getSuccessResult(null));
                }

                @Override
                public void onError(BaseError error) {
                    callback.invoke(getErrorResult(9020009, "重启设备失败: " + error.getMessage()));
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "rebootDevice error", e);
            callback.invoke(getErrorResult(9020009, "重启设备失败: " + e.getMessage()));
        }
    }

    /**
     * 获取设备信息
     *
     * @param options 查询选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceInfo(JSONObject options, UniJSCallback callback) {
        try {
            // Both checks must pass before the library is queried; otherwise the answer comes back
            // at once.
            if (otaManager == null) {
                callback.invoke(getErrorResult(9020001, "OTA管理器未初始化"));
                return;
            }

            if (connectedDevice == null) {
                callback.invoke(getErrorResult(9020008, "设备未连接"));
                return;
            }

            // 查询设备信息
            otaManager.queryMandatoryUpdate(new IActionCallback<TargetInfoResponse>() {
                @Override
                public void onSuccess(TargetInfoResponse deviceInfo) {
                    JSONObject result = buildDeviceInfoResult(deviceInfo);
                    callback.invoke(result);
                }

                @Override
                public void onError(BaseError error) {
                    // 错误码和子错误码均为0时，尝试直接从SDK获取设备信息
                    if (error.getCode() == 0 && error.getSubCode() == 0) {
                        TargetInfoResponse deviceInfo = otaManager.getDeviceInfo();
                        if (deviceInfo != null) {
                            JSONObject result = buildDeviceInfoResult(deviceInfo);
                            callback.invoke(result);
                            return;
                        }
                        callback.invoke(getErrorResult(9020010, "获取设备信息失败"));
                        return;
                    }

                    // 其他错误才返回失败
                    callback.invoke(getErrorResult(error.getCode(), error.getMessage()));
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "getDeviceInfo error", e);
            callback.invoke(getErrorResult(9020010, "获取设备信息失败: " + e.getMessage()));
        }
    }

    /**
     * 构建设备信息结果
     */
    private JSONObject buildDeviceInfoResult(TargetInfoResponse deviceInfo) {
        // Starts from errCode 0 and adds every device field flat at the top level of the same
        // object, beside errCode and errMsg.
        JSONObject result = getSuccessResult(null);

        // 基本版本信息
        result.put("versionName", deviceInfo.getVersionName());
        result.put("versionCode", deviceInfo.getVersionCode());
        result.put("protocolVersion", deviceInfo.getProtocolVersion());

        // 设备地址
        result.put("edrAddr", deviceInfo.getEdrAddr());
        result.put("edrStatus", deviceInfo.getEdrStatus());
        result.put("edrProfile", deviceInfo.getEdrProfile());
        result.put("bleAddr", deviceInfo.getBleAddr());
        result.put("bleOnly", deviceInfo.isBleOnly());

        // 音量信息
        result.put("volume", deviceInfo.getVolume());
        result.put("maxVol", deviceInfo.getMaxVol());
        result.put("quantity", deviceInfo.getQuantity());

        // 功能信息
        result.put("functionMask", deviceInfo.getFunctionMask());
        result.put("curFunction", deviceInfo.getCurFunction());
        result.put("sdkType", deviceInfo.getSdkType());

        // 设备名称和ID
        result.put("name", deviceInfo.getName());
        result.put("pid", deviceInfo.getPid());
        result.put("vid", deviceInfo.getVid());
        result.put("uid", deviceInfo.getUid());

        // OTA 相关
        result.put("mandatoryUpgradeFlag", deviceInfo.getMandatoryUpgradeFlag());
        result.put("requestOtaFlag", deviceInfo.getRequestOtaFlag());

        // Flash 和 U-Boot 信息
        result.put("ubootVersionCode", deviceInfo.getUbootVersionCode());
        result.put("ubootVersionName", deviceInfo.getUbootVersionName());
        result.put("isSupportDoubleBackup", deviceInfo.isSupportDoubleBackup());
        result.put("isNeedBootLoader", deviceInfo.isNeedBootLoader());

        // OTA 方式和模式
        result.put("singleBackupOtaWay", deviceInfo.getSingleBackupOtaWay());
        result.put("expandMode", deviceInfo.getExpandMode());

        // 认证相关
        result.put("allowConnectFlag", deviceInfo.getAllowConnectFlag());
        result.put("authKey", deviceInfo.getAuthKey());

        // 项目和版本信息
        result.put("projectCode", deviceInfo.getProjectCode());
        result.put("customVersionMsg", deviceInfo.getCustomVersionMsg());

        // 支持特性
        result.put("isSupportMD5", deviceInfo.isSupportMD5());
        result.put("isGameMode", deviceInfo.isGameMode());

        // MTU 信息
        result.put("communicationMtu", deviceInfo.getCommunicationMtu());
        result.put("receiveMtu", deviceInfo.getReceiveMtu());

        // 连接状态
        result.put("connected", true);

        // The address comes from the outer connectedDevice and is left out when that is null, for
        // example when a disconnect lands between the query and its answer.
        if (connectedDevice != null) {
            result.put("address", connectedDevice.getAddress());
        }

        return result;
    }

    /**
     * 将URI内容复制到app私有目录
     *
     * @param options 包含uri参数
     * @param callback 回调函数，返回私有目录中的文件路径
     */
    @UniJSMethod(uiThread = false)
    public void copyUriToPrivate(JSONObject options, UniJSCallback callback) {
        // Declared with uiThread false, so the byte copy runs off the UI thread.
        try {
            String uriString = options.getString("uri");
            String fileName = options.getString("fileName");

            if (uriString == null || uriString.isEmpty()) {
                callback.invoke(getErrorResult(9020020, "URI为空"));
                return;
            }

            if (fileName == null || fileName.isEmpty()) {
                // The default name means repeated copies without fileName overwrite the same file,
                // since FileOutputStream truncates an existing file.
                fileName = "firmware.ufw";
            }

            Context context = mUniSDKInstance.getContext();
            Uri uri = Uri.parse(uriString);

            // 目标文件在app私有目录
            File baseDir = context.getFilesDir();
            File destFile = new File(baseDir, fileName);
            // Canonical paths resolve ".." and symlinks: fileName "../x" lands outside
            // getFilesDir() and is rejected with 9020022, while "sub/fw.ufw" passes this check but
            // fails later in FileOutputStream if sub does not exist.
            if (!isInsideDir(baseDir, destFile)) {
                callback.invoke(getErrorResult(9020022, "文件名无效"));
                return;
            }
            String destPath = destFile.getAbsolutePath();

            Log.d(TAG, "copyUriToPrivate: uri=" + uriString);
            Log.d(TAG, "copyUriToPrivate: target=" + destPath);

            // 读取URI内容并写入目标文件
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                callback.invoke(getErrorResult(9020021, "无法读取文件"));
                return;
            }

            // With a 4096-byte buffer a 10000-byte source is read as 4096, 4096 and 1808 bytes,
            // and totalBytes ends at 10000.
            byte[] buffer = new byte[4096];
            int bytesRead;
            long totalBytes = 0;

            // 出错时两个流也都会关闭
            try (InputStream input = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(destFile)) {
                while ((bytesRead = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes += bytesRead;
                }

                outputStream.flush();
            }

            Log.d(TAG, "copyUriToPrivate: success, size=" + totalBytes + " bytes");

            JSONObject result = getSuccessResult(null);
            result.put("filePath", destPath);
            // fileSize is the number of bytes actually copied, which can differ from any size the
            // URI provider advertises.
            result.put("fileSize", totalBytes);
            callback.invoke(result);

        } catch (Exception e) {
            Log.e(TAG, "copyUriToPrivate error", e);
            callback.invoke(getErrorResult(9020022, "复制文件失败: " + e.getMessage()));
        }
    }

    /**
     * 加载固件文件
     *
     * @param options 包含filePath路径
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void loadFirmware(JSONObject options, UniJSCallback callback) {
        try {
            // Only checked exceptions from file I/O are caught below; other exceptions, such as a
            // null options object, are not turned into an error result here.
            String filePath = options.getString("filePath");

            if (filePath == null || filePath.isEmpty()) {
                callback.invoke(getErrorResult(9020011, "固件文件路径为空"));
                return;
            }

            // 检查文件是否存在
            File file = new File(filePath);
            // Only existence is checked; a directory path passes and then fails in FileInputStream
            // with an IOException that the catch reports.
            if (!file.exists()) {
                callback.invoke(getErrorResult(9020011, "固件文件不存在"));
                return;
            }

            // 读取文件内容
            try (FileInputStream fis = new FileInputStream(file)) {
                // The array is sized from the file length, and fileSize in the result is this
                // array's length.
                firmwareData = new byte[(int) file.length()];
                fis.read(firmwareData);
            }

            // The path is recorded after the read block completes, and startOTA later hands this
            // path to the library.
            firmwarePath = filePath;

            JSONObject result = getSuccessResult(null);
            result.put("filePath", filePath);
            result.put("fileSize", firmwareData.length);

            callback.invoke(result);

        } catch (IOException e) {
            Log.e(TAG, "loadFirmware error", e);
            callback.invoke(getErrorResult(9020011, "加载固件失败: " + e.getMessage()));
        }
    }

    /**
     * 获取固件文件信息
     *
     * @param options 信息选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void getFirmwareInfo(JSONObject options, UniJSCallback callback) {
        try {
            // firmwareData being non-null is the loaded flag; fileName is the last path segment,
            // so ".../files/fw.ufw" reports "fw.ufw".
            if (firmwareData == null) {
                callback.invoke(getErrorResult(9020012, "未加载固件文件"));
                return;
            }

            JSONObject result = getSuccessResult(null);
            result.put("filePath", firmwarePath);
            result.put("fileSize", firmwareData.length);
            result.put("fileName", new File(firmwarePath).getName());

            callback.invoke(result);

        } catch (Exception e) {
            Log.e(TAG, "getFirmwareInfo error", e);
            callback.invoke(getErrorResult(9020012, "获取固件信息失败: " + e.getMessage()));
        }
    }

    /**
     * 注册OTA事件监听回调
     *
     * @param options 事件监听选项
     * @param callback OTA事件回调（可多次触发）
     */
    @UniJSMethod(uiThread = true)
    public void registerOTAEvent(JSONObject options, UniJSCallback callback) {
        // Only one listener is kept; a new registration replaces the old one, and OTA start and
        // needReconnect events go to whichever is registered when they fire.
        this.otaEventCallback = callback;

        // 发送注册成功事件
        JSONObject event = new JSONObject();
        event.put("event", "registered");
        event.put("data", new JSONObject());

        // The immediate "registered" event lets JS confirm the kept-alive channel works before any
        // upgrade starts.
        callback.invokeAndKeepAlive(event);
    }

    /**
     * 开始OTA广播
     *
     * @param options 广播选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void startOTABroadcast(JSONObject options, UniJSCallback callback) {
        try {
            if (otaManager == null) {
                callback.invoke(getErrorResult(9020001, "OTA管理器未初始化"));
                return;
            }

            callback.invoke(getSuccessResult(null));

        } catch (Exception e) {
            Log.e(TAG, "startOTABroadcast error", e);
            callback.invoke(getErrorResult(9020013, "开始OTA广播失败: " + e.getMessage()));
        }
    }

    /**
     * 停止OTA广播
     *
     * @param options 广播选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void stopOTABroadcast(JSONObject options, UniJSCallback callback) {
        try {
            callback.invoke(getSuccessResult(null));

        } catch (Exception e) {
            Log.e(TAG, "stopOTABroadcast error", e);
            callback.invoke(getErrorResult(9020014, "停止OTA广播失败: " + e.getMessage()));
        }
    }

    /**
     * 开始OTA升级
     *
     * @param options 升级选项
     * @param successCallback 成功回调
     * @param errorCallback 失败回调
     * @param progressCallback 进度回调（可多次触发）
     */
    @UniJSMethod(uiThread = true)
    public void startOTA(JSONObject options, UniJSCallback successCallback,
                         UniJSCallback errorCallback, UniJSCallback progressCallback) {
        try {
            if (otaManager == null) {
                errorCallback.invoke(getErrorResult(9020001, "OTA管理器未初始化"));
                return;
            }

            // connectedDevice is set as soon as GATT connects and again on the library's status 1,
            // so this check passes from the GATT connection onward.
            if (connectedDevice == null) {
                errorCallback.invoke(getErrorResult(9020008, "设备未连接"));
                return;
            }

            // 优先使用options中的filePath，如果没有则使用loadFirmware加载的路径
            String filePath = options.getString("filePath");
            if (filePath != null && !filePath.isEmpty()) {
                firmwarePath = filePath; // 更新firmwarePath
            }

            if (firmwarePath == null || firmwarePath.isEmpty()) {
                errorCallback.invoke(getErrorResult(9020011, "未设置固件文件路径"));
                return;
            }

            // 设置固件文件路径
            otaManager.getBluetoothOption().setFirmwareFilePath(firmwarePath);

            // 开始升级（使用IUpgradeCallback接口）
            otaManager.startOTA(new IUpgradeCallback() {
                @Override
                public void onStartOTA() {
                    Log.d(TAG, "=== onStartOTA: OTA upgrade started ===");
                    // 升级开始
                    if (otaEventCallback != null) {
                        JSONObject event = new JSONObject();
                        event.put("event", "start");
                        event.put("data", new JSONObject());
                        otaEventCallback.invokeAndKeepAlive(event);
                    }
                }

                @Override
                public void onNeedReconnect(String newAddress, boolean isNewReconnectWay) {
                    Log.d(TAG, "=== onNeedReconnect ===");
                    Log.d(TAG, "New address: " + newAddress);
                    Log.d(TAG, "isNewReconnectWay: " + isNewReconnectWay);

                    // 升级过程中需要重连设备
                    if (otaEventCallback != null) {
                        JSONObject event = new JSONObject();
                        event.put("event", "needReconnect");
                        JSONObject data = new JSONObject();
                        data.put("address", newAddress);
                        data.put("isNewReconnectWay", isNewReconnectWay);
                        event.put("data", data);
                        otaEventCallback.invokeAndKeepAlive(event);
                    }
                }

                @Override
                public void onProgress(int type, float progress) {
                    // 升级进度（type: 0=下载Loader, 其他=升级固件）
                    String typeStr = (type == 0 ? "下载Loader" : "升级固件");
                    Log.d(TAG, "OTA Progress: " + typeStr + " " + progress + "%");

                    // Progress is only forwarded while a progress callback exists; each update is
                    // {type, progress, stage}.
                    if (progressCallback != null) {
                        JSONObject progressEvent = new JSONObject();
                        progressEvent.put("type", type);
                        progressEvent.put("progress", progress);
                        progressEvent.put("stage", typeStr);
                        progressCallback.invokeAndKeepAlive(progressEvent);
                    }
                }

                @Override
                public void onStopOTA() {
                    Log.d(TAG, "=== onStopOTA: OTA upgrade completed successfully ===");
                    // 升级完成
                    successCallback.invoke(getSuccessResult(null));
                }

                @Override
                public void onCancelOTA() {
                    Log.d(TAG, "=== onCancelOTA: OTA upgrade was cancelled ===");
                    // 升级取消
                    errorCallback.invoke(getErrorResult(9020015, "OTA升级被取消"));
                }

                @Override
                public void onError(BaseError error) {
                    Log.e(TAG, "=== onError: OTA upgrade failed ===");
                    Log.e(TAG, "Error code: " + error.getCode() + ", message: " + error.getMessage());
                    // 升级失败
                    errorCallback.invoke(getErrorResult(error.getCode(), error.getMessage()));
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "startOTA error", e);
            errorCallback.invoke(getErrorResult(9020015, "OTA升级失败: " + e.getMessage()));
        }
    }

    /**
     * 取消OTA升级
     *
     * @param options 取消选项
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void cancelOTA(JSONObject options, UniJSCallback callback) {
        try {
            if (otaManager != null) {
                // The actual outcome of the cancel arrives through startOTA's onCancelOTA or
                // onError, not through this callback.
                otaManager.cancelOTA();
            }

            // Success means the cancel was requested, and is also returned when no manager exists.
            callback.invoke(getSuccessResult(null));

        } catch (Exception e) {
            Log.e(TAG, "cancelOTA error", e);
            callback.invoke(getErrorResult(9020016, "取消OTA失败: " + e.getMessage()));
        }
    }

    // ============ 辅助方法 ============

    /**
     * 构建成功结果对象
     */
    private JSONObject getSuccessResult(JSONObject data) {
        // Every caller here passes null, so the result is just errCode 0 and the success message;
        // a non-null data object would have its keys merged over these.
        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("errMsg", "操作成功");
        if (data != null) {
            result.putAll(data);
        }
        return result;
    }

    /**
     * 构建错误结果对象
     */
    private JSONObject getErrorResult(int errCode, String errMsg) {
        JSONObject result = new JSONObject();
        result.put("errCode", errCode);
        result.put("errMsg", errMsg);
        return result;
    }

    /**
     * 从扫描结果中提取设备信息
     * @param scanResult 扫描结果对象
     * @return JSONObject包含设备信息
     */
    private JSONObject getDeviceInfoFromScanResult(ScanResult scanResult) {
        // A null device name becomes "", so JS always receives a string for name.
        JSONObject deviceObj = new JSONObject();
        BluetoothDevice device = scanResult.getDevice();

        // 设备名称
        deviceObj.put("name", device.getName() != null ? device.getName() : "");

        // 设备地址
        deviceObj.put("address", device.getAddress());

        // 信号强度
        deviceObj.put("rssi", scanResult.getRssi());

        return deviceObj;
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private boolean isInsideDir(File baseDir, File file) throws IOException {
        // getCanonicalPath resolves "." and ".." segments and symlinks before the prefix
        // comparison.
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator stops a sibling such as ".../files2/x" from matching ".../files",
        // and makes the base directory itself, for example fileName ".", fail.
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * 将字节数组转换为十六进制字符串
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X on a negative byte adds 256 first, so (byte)-1 becomes "FF" rather than a
            // sign-extended value.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * OTA管理器实现类
     * 扩展BluetoothOTAManager以支持UniApp需求
     */
    private class OTAManagerImpl extends BluetoothOTAManager {
        private Context context;
        /**
         * The pending JS connect answer; it is null in reconnect mode and set back to null after
         * its single answer.
         */
        private UniJSCallback connectCallback;
        /**
         * Set by disconnectDevice and answered with success, then cleared, when GATT reports
         * disconnected.
         */
        private UniJSCallback disconnectCallback;
        /**
         * The live GATT client; the state callback sets it to null on disconnect and closes it
         * there, and getConnectedDevice reports no device while it is null.
         */
        private BluetoothGatt gatt;
        private BluetoothDevice device;
        /**
         * Resolved in onServicesDiscovered and cleared on disconnect and reconnect;
         * sendDataToDevice refuses to send while it is null.
         */
        private BluetoothGattCharacteristic writeCharacteristic; // 缓存的写特征
        /**
         * Starts at 20 and is replaced by the negotiated value; sendDataToDevice sizes each chunk
         * at currentMtu minus 3.
         */
        private int currentMtu = 20; // 默认MTU

        // 是否已通知OTA库设备连接成功（防止重复通知导致20481错误）
        private AtomicBoolean hasNotifiedConnection = new AtomicBoolean(false);

        // 是否已成功启用通知
        private AtomicBoolean isNotifyEnabled = new AtomicBoolean(false);

        // descriptor写入重试计数
        private int descriptorWriteRetryCount = 0;
        /**
         * The first attempt plus up to three retries 100 ms apart gives at most four descriptor
         * writes; the count is reset on success and on each new connect.
         */
        private static final int MAX_DESCRIPTOR_RETRY = 3;

        // 认证超时定时器
        private Runnable authTimeoutRunnable;
        /**
         * Also given to RcspAuth.setAuthTimeout in initOTA. The timer starts only
         * after status 1 is reported for a non-reconnect connection.
         */
        private static final int AUTH_TIMEOUT_MS = 5000; // 5秒认证超时

        // 是否已调用过connectCallback（防止重复回调）
        private AtomicBoolean hasCallbackInvoked = new AtomicBoolean(false);

        // 是否是重连模式（重连时由SDK调用connectBluetoothDevice，此时connectCallback为null）
        private AtomicBoolean isReconnectMode = new AtomicBoolean(false);

        /**
         * The context is kept for connectGatt; the library base class receives it too.
         */
        public OTAManagerImpl(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * 连接蓝牙设备并建立GATT连接
         *
         * @param device 蓝牙设备
         * @param callback 连接结果回调
         */
        public void connectDevice(BluetoothDevice device, UniJSCallback callback) {
            // Runs for both JS connects (with a callback) and library reconnects (callback null),
            // and every GATT step that follows is shared between the two.
            this.device = device;
            this.connectCallback = callback;

            // A non-null callback marks a fresh connect, which also re-arms hasCallbackInvoked;
            // the reconnect branch leaves that flag alone, and the disconnect handler has already
            // reset it.
            if (callback != null) {
                // 这是一个新的连接请求（不是重连）
                isReconnectMode.set(false);
                // 重置所有状态标志
                hasNotifiedConnection.set(false);
                isNotifyEnabled.set(false);
                descriptorWriteRetryCount = 0;
                hasCallbackInvoked.set(false);
                cancelAuthTimeout();
            } else {
                // 重连模式，connectCallback为null
                Log.d(TAG, "connectDevice: reconnect mode (no callback)");
                hasNotifiedConnection.set(false);
                isNotifyEnabled.set(false);
                descriptorWriteRetryCount = 0;
                cancelAuthTimeout();
            }

            // autoConnect false asks for a direct connection attempt. Each call opens a new GATT
            // client, so a client still open from an earlier attempt is closed first.
            if (gatt != null) {
                gatt.close();
            }
            // connectGatt returns at once, and the callbacks below arrive on a Bluetooth binder
            // thread rather than the main thread, which is why JS answers are posted through
            // mainHandler.
            gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    Log.d(TAG, "onConnectionStateChange: status=" + status + ", newState=" + newState
                            + " (CONNECTED=2, CONNECTING=1, DISCONNECTED=0)");
                    // Each connected state starts this chain: discover services, enable NOTIFY,
                    // write the CCCD, negotiate the MTU, then report the device to the library.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Points the field at the client this callback belongs to.
                        OTAManagerImpl.this.gatt = gatt;
                        connectedDevice = device; // 更新外层连接设备
                        // 此处不通知SDK，等待通知启用且MTU协商完成后再调用onBtDeviceConnection
                        Log.d(TAG, "BLE connected, discovering services...");
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                        // 正在连接，通知SDK连接中状态
                        Log.d(TAG, "BLE connecting, notifying SDK...");
                        // Status 3 lets the library track the connecting phase; connected (1) is
                        // deliberately held back until onMtuChanged.
                        onBtDeviceConnection(device, 3);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(TAG, "BLE disconnected");
                        // Clearing the gate and the write characteristic makes device operations
                        // and sendDataToDevice refuse until the next connect.
                        connectedDevice = null;
                        writeCharacteristic = null;
                        // 关闭已断开的GATT客户端，释放协议栈的客户端名额
                        gatt.close();
                        OTAManagerImpl.this.gatt = null;
                        // 重置标志位
                        hasNotifiedConnection.set(false);
                        isNotifyEnabled.set(false);
                        hasCallbackInvoked.set(false);
                        // 取消认证超时定时器
                        cancelAuthTimeout();

                        // 通知OTA库设备已断开连接
                        onBtDeviceConnection(device, 0);
                        // 连接回调还未应答（认证完成前断开）时，以连接失败应答
                        handleConnectionFailure("设备连接已断开");

                        // handleConnectionFailure just above only answers a still-pending connect
                        // callback, because the client field is already null so it skips
                        // disconnect; this post then answers any disconnectDevice request once.
                        mainHandler.post(() -> {
                            if (disconnectCallback != null) {
                                disconnectCallback.invoke(getSuccessResult(null));
                                disconnectCallback = null;
                            }
                        });
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    Log.d(TAG, "onServicesDiscovered: status=" + status);
                    // Any non-success status fails the pending connect, which also disconnects
                    // through handleConnectionFailure.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService service = gatt.getService(SERVICE_UUID);
                        if (service != null) {
                            writeCharacteristic = service.getCharacteristic(WRITE_UUID);

                            // 确保WRITE特征找到
                            if (writeCharacteristic == null) {
                                Log.e(TAG, "WRITE characteristic not found");
                                // A device that exposes the service but not WRITE_UUID fails here
                                // with "写特征不可用" and is disconnected, even if NOTIFY_UUID is
                                // present.
                                handleConnectionFailure("写特征不可用");
                                return;
                            }

                            // 检查WRITE特征的属性（调试用）
                            int properties = writeCharacteristic.getProperties();
                            Log.d(TAG, "Write characteristic found: " + WRITE_UUID);
                            Log.d(TAG, "Write characteristic properties: " + properties +
                                    " (WRITE=" + ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) +
                                    ", WRITE_NO_RESPONSE=" + ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) + ")");

                            BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY_UUID);
                            if (notifyChar != null) {
                                Log.d(TAG, "Notify characteristic found: " + NOTIFY_UUID);
                                // Notification setup continues asynchronously in
                                // onDescriptorWrite.
                                enableNotification(gatt, notifyChar);
                            } else {
                                Log.e(TAG, "NOTIFY characteristic not found");
                                handleConnectionFailure("通知特征不可用");
                            }
                        } else {
                            Log.e(TAG, "Service not found: " + SERVICE_UUID);
                            handleConnectionFailure("设备服务不可用");
                        }
                    } else {
                        Log.e(TAG, "onServicesDiscovered failed: " + status);
                        handleConnectionFailure("服务发现失败");
                    }
                }

                /**
                 * 启用通知并写入descriptor
                 */
                private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic notifyChar) {
                    // setCharacteristicNotification only routes notifications locally; the
                    // descriptor write below is what asks the peripheral to send them.
                    boolean result = gatt.setCharacteristicNotification(notifyChar, true);
                    Log.d(TAG, "setCharacteristicNotification: " + result);

                    if (result) {
                        BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(CCCD_UUID);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // writeDescriptor returns false when the stack will not queue the
                            // request, for instance while another GATT operation is outstanding,
                            // hence the delayed retry.
                            boolean writeResult = gatt.writeDescriptor(descriptor);
                            Log.d(TAG, "writeDescriptor: " + writeResult);

                            if (!writeResult) {
                                // writeDescriptor返回false，尝试重试
                                retryEnableNotification(gatt, notifyChar);
                            }
                            // 如果writeResult为true，等待onDescriptorWrite回调
                        } else {
                            // Without a CCCD there is nothing to write. Notification routing is
                            // already on, so it counts as enabled and onMtuChanged reports the
                            // connection to the library.
                            Log.e(TAG, "CCCD descriptor not found");
                            isNotifyEnabled.set(true);
                            // 没有CCCD描述符，直接请求MTU
                            gatt.requestMtu(512);
                        }
                    } else {
                        Log.e(TAG, "setCharacteristicNotification failed");
                        handleConnectionFailure("启用通知失败");
                    }
                }

                /**
                 * 重试启用通知
                 */
                private void retryEnableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic notifyChar) {
                    // The counter is shared by immediate write refusals and failed
                    // onDescriptorWrite statuses: attempts 1, 2 and 3 are retried, and the next
                    // failure fails the connection.
                    if (descriptorWriteRetryCount < MAX_DESCRIPTOR_RETRY) {
                        descriptorWriteRetryCount++;
                        Log.d(TAG, "Retrying enableNotification, attempt: " + descriptorWriteRetryCount);
                        // 延迟重试
                        mainHandler.postDelayed(() -> {
                            // The retry repeats the whole enable step, including
                            // setCharacteristicNotification, on the main thread.
                            enableNotification(gatt, notifyChar);
                        }, 100);
                    } else {
                        Log.e(TAG, "Max retry reached for enableNotification");
                        handleConnectionFailure("启用通知失败");
                    }
                }

                /**
                 * 处理连接失败
                 */
                private void handleConnectionFailure(String reason) {
                    // connectCallback is nulled after its one answer, so failures that repeat
                    // before the disconnect lands answer JS only once.
                    mainHandler.post(() -> {
                        if (connectCallback != null) {
                            connectCallback.invoke(getErrorResult(9020007, reason));
                            connectCallback = null;
                        }
                    });
                    // This gatt is the manager's field, not a callback parameter; the resulting
                    // disconnect callback then closes the client and reports status 0 to the
                    // library.
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    Log.d(TAG, "onDescriptorWrite: status=" + status + ", uuid=" + descriptor.getUuid());

                    // Writes to other descriptors are ignored.
                    if (CCCD_UUID.equals(descriptor.getUuid())) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // 通知启用成功，标记为就绪
                            isNotifyEnabled.set(true);
                            descriptorWriteRetryCount = 0;
                            Log.d(TAG, "Notification enabled successfully");

                            // 请求MTU协商，完成后在onMtuChanged中调用onBtDeviceConnection
                            Log.d(TAG, "Requesting MTU...");
                            // 512 is only the request; the peer may grant less, and onMtuChanged
                            // receives the value actually agreed.
                            gatt.requestMtu(512);
                        } else {
                            Log.e(TAG, "onDescriptorWrite failed: " + status);
                            // 尝试重试
                            BluetoothGattService service = gatt.getService(SERVICE_UUID);
                            if (service != null) {
                                BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY_UUID);
                                if (notifyChar != null) {
                                    retryEnableNotification(gatt, notifyChar);
                                    return;
                                }
                            }
                            handleConnectionFailure("启用通知失败");
                        }
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    // This is the last step of connection setup. On failure the value becomes 23,
                    // the usual default ATT MTU, so chunks are 20 bytes; on success a value such
                    // as 247 gives 244-byte chunks.
                    Log.d(TAG, "onMtuChanged: mtu=" + mtu + ", status=" + status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        currentMtu = mtu;
                        Log.d(TAG, "MTU changed to: " + mtu);
                    } else {
                        // MTU协商失败，使用默认值23
                        currentMtu = 23;
                        Log.w(TAG, "MTU negotiation failed, using default: " + currentMtu);
                    }

                    // 通知SDK MTU已变更
                    OTAManagerImpl.this.onMtuChanged(gatt, currentMtu, status);

                    // -----------------------------------------------------------------
                    // 只有在 BLE 通知已启用(isNotifyEnabled=true)且未通知过(hasNotifiedConnection=false)时才通知SDK
                    if (isNotifyEnabled.get() && hasNotifiedConnection.compareAndSet(false, true)) {
                        // Reached at most once per connection, because of the compareAndSet and
                        // the notification-enabled check; a repeated MTU callback lands in the
                        // else branches instead.
                        Log.d(TAG, "=== Notifying OTA library of device connection (after MTU negotiation) ===");
                        Log.d(TAG, "Notification enabled: " + isNotifyEnabled.get() + ", MTU: " + currentMtu);
                        Log.d(TAG, "isReconnectMode: " + isReconnectMode.get());
                        // 通知SDK设备已连接
                        onBtDeviceConnection(device, 1);

                        // 区分普通连接和重连
                        // - 普通连接：启动5秒超时定时器，等待SDK认证后的连接回调
                        // - 重连：只通知SDK，由SDK处理认证
                        if (!isReconnectMode.get()) {
                            // If the library's status 1 does not arrive within 5000 ms,
                            // notifyConnectionFailure answers JS with 20481 and "设备认证超时"; the GATT
                            // link itself stays up.
                            startAuthTimeout();
                            Log.d(TAG, "Waiting for SDK authentication to complete (timeout: " + AUTH_TIMEOUT_MS + "ms)...");
                        } else {
                            Log.d(TAG, "Reconnect mode: skipping auth timeout, SDK will handle authentication");
                        }
                    } else if (!isNotifyEnabled.get()) {
                        // BLE通知未启用，这是不正常的状态
                        Log.w(TAG, "Notification not enabled yet, skipping connection notification");
                    } else {
                        // A repeated MTU callback only updates the library's MTU; calling
                        // onBtDeviceConnection again is skipped.
                        Log.d(TAG, "Skipping duplicate connection notification to prevent auth error 20481");
                    }
                    // -----------------------------------------------------------------
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // The UUID is not checked, so every notification on this client reaches the
                    // library, but only NOTIFY_UUID has notifications enabled.
                    byte[] data = characteristic.getValue();
                    if (data != null) {
                        Log.d(TAG, "onCharacteristicChanged: received " + data.length + " bytes from " + characteristic.getUuid());
                        if (data.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            // Only the first 16 bytes are logged; a 20-byte packet prints 16 hex
                            // pairs followed by "...".
                            for (int i = 0; i < Math.min(data.length, 16); i++) {
                                sb.append(String.format("%02X ", data[i]));
                            }
                            if (data.length > 16) {
                                sb.append("...");
                            }
                            Log.d(TAG, "Data preview: " + sb.toString());
                        }
                        // 通知OTA管理器接收到设备数据
                        onReceiveDeviceData(device, data);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    // Completions are only logged; sendDataToDevice does not wait for them between
                    // chunks.
                    Log.d(TAG, "onCharacteristicWrite: status=" + status + " (SUCCESS=0)");
                }
            });
        }

        /**
         * 断开蓝牙设备连接
         *
         * @param callback 断开结果回调
         */
        public void disconnectDevice(UniJSCallback callback) {
            // The callback is stored before disconnecting so that the state callback can answer
            // it.
            this.disconnectCallback = callback;
            if (gatt != null) {
                gatt.disconnect();
            } else {
                callback.invoke(getSuccessResult(null));
            }
        }

        @Override
        public BluetoothDevice getConnectedDevice() {
            // 只有在GATT对象存在时才返回设备
            if (gatt == null) {
                Log.d(TAG, "getConnectedDevice: returning null (gatt is null)");
                return null;
            }
            return device;
        }

        @Override
        public BluetoothGatt getConnectedBluetoothGatt() {
            return gatt;
        }

        @Override
        public void connectBluetoothDevice(BluetoothDevice device) {
            // OTA重连时，SDK会调用此方法
            Log.d(TAG, "=== connectBluetoothDevice called by SDK (reconnect) ===");
            Log.d(TAG, "Device: " + (device != null ? device.getAddress() : "null"));
            // 设置重连模式标志，防止重连时重复调用connectCallback
            isReconnectMode.set(true);

            // 关闭旧的GATT连接
            if (gatt != null) {
                // The old client is closed without disconnect; a failure to close is logged and
                // the reconnect goes on.
                Log.d(TAG, "Closing old GATT connection before reconnect");
                try {
                    gatt.close();
                } catch (Exception e) {
                    Log.w(TAG, "Error closing old gatt", e);
                }
                gatt = null;
            }

            // 重置连接状态
            writeCharacteristic = null;
            hasNotifiedConnection.set(false);
            isNotifyEnabled.set(false);
            descriptorWriteRetryCount = 0;
            cancelAuthTimeout();
            // The chunk size falls back to 17 bytes until the new link negotiates its MTU.
            currentMtu = 20;
            this.device = device;

            // A null callback sends connectDevice down its reconnect branch, so no JS callback is
            // answered for this connection.
            connectDevice(device, null);
        }

        @Override
        public void disconnectBluetoothDevice(BluetoothDevice device) {
            // 断开蓝牙设备
            if (gatt != null) {
                // The library asks for a disconnect; the state callback then closes the client and
                // reports status 0 back to the library.
                gatt.disconnect();
            }
        }

        @Override
        public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
            // Both are set only after discovery succeeds, so packets sent before that, or after a
            // disconnect, return false.
            if (gatt == null || writeCharacteristic == null) {
                Log.e(TAG, "sendDataToDevice: gatt or writeCharacteristic is null");
                return false;
            }

            // 检查数据有效性
            if (data == null || data.length == 0) {
                Log.e(TAG, "sendDataToDevice: data is null or empty");
                return false;
            }

            // 按MTU拆分数据，分多个包发送
            Log.d(TAG, "sendDataToDevice: sending " + data.length + " bytes, currentMtu=" + currentMtu);

            // 计算每个数据包的最大payload（MTU - 3字节BLE头）
            int maxPayload = currentMtu - 3;
            // currentMtu 247 gives 244 bytes per chunk; a 600-byte packet then goes out as 244,
            // 244 and 112 bytes, with two 20 ms pauses between them.
            if (maxPayload <= 0) {
                // Applies only when currentMtu is 3 or less.
                maxPayload = 20; // 默认20字节
            }

            Log.d(TAG, "sendDataToDevice: using chunk size=" + maxPayload);

            // 拆分数据并逐个发送
            int offset = 0;
            while (offset < data.length) {
                int chunkSize = Math.min(maxPayload, data.length - offset);
                byte[] chunk = new byte[chunkSize];
                System.arraycopy(data, offset, chunk, 0, chunkSize);

                // 发送当前包
                boolean success = writeChunkAsync(chunk);
                // Stops at the first failed chunk and returns false; chunks already written are
                // not taken back.
                if (!success) {
                    Log.e(TAG, "sendDataToDevice: write failed at offset " + offset);
                    return false;
                }
                offset += chunkSize;

                // 包之间短暂延迟，让BLE栈处理
                if (offset < data.length) {
                    try {
                        // Sleeps the calling thread between chunks only, not after the last one.
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            Log.d(TAG, "sendDataToDevice: all " + data.length + " bytes sent successfully");
            return true;
        }

        /**
         * 异步写入单个数据块
         */
        private boolean writeChunkAsync(byte[] chunk) {
            // Each chunk reuses the same cached characteristic, with its value and write type set
            // immediately before the write.
            try {
                writeCharacteristic.setValue(chunk);
                // 检查特征属性以确定写入类型，优先使用WRITE_TYPE_NO_RESPONSE
                int properties = writeCharacteristic.getProperties();
                // Write-without-response is preferred when the characteristic allows it; a
                // characteristic with neither write property fails the send.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    // 支持WRITE_NO_RESPONSE，使用无响应写入（更快，不等待ACK）
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    Log.d(TAG, "writeChunkAsync: using WRITE_TYPE_NO_RESPONSE");
                } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    // 支持WRITE，使用有响应写入
                    writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    Log.d(TAG, "writeChunkAsync: using WRITE_TYPE_DEFAULT");
                } else {
                    Log.e(TAG, "writeChunkAsync: characteristic does not support write, properties=" + properties);
                    return false;
                }

                // 发送数据
                boolean result = gatt.writeCharacteristic(writeCharacteristic);
                // A false return usually means the stack was busy; the write is tried once more
                // after 50 ms before the chunk counts as failed.
                if (!result) {
                    Log.e(TAG, "writeChunkAsync: writeCharacteristic returned false");
                    // 如果失败，尝试再次发送（重试一次）
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                    result = gatt.writeCharacteristic(writeCharacteristic);
                    if (!result) {
                        Log.e(TAG, "writeChunkAsync: retry also failed");
                        return false;
                    }
                }

                // 记录成功
                StringBuilder sb = new StringBuilder();
                // As on receive, only the first 16 bytes go into the log line.
                for (int i = 0; i < Math.min(chunk.length, 16); i++) {
                    sb.append(String.format("%02X ", chunk[i]));
                }
                if (chunk.length > 16) {
                    sb.append("...");
                }
                Log.d(TAG, "writeChunkAsync: sent " + chunk.length + " bytes: " + sb.toString());
                return true;
            } catch (Exception e) {
                Log.e(TAG, "writeChunkAsync: exception", e);
                return false;
            }
        }

        @Override
        public void errorEventCallback(BaseError error) {
            // Every library error is logged, but only code 20481 changes state: it cancels the
            // auth timer and fails the pending connect.
            Log.e(TAG, "=== OTA Error Callback ===");
            Log.e(TAG, "Error code: " + error.getCode());
            Log.e(TAG, "Error subCode: " + error.getSubCode());
            Log.e(TAG, "Error message: " + error.getMessage());

            // 监测20481认证失败错误
            if (error.getCode() == 20481) {
                Log.e(TAG, "★★★ Device authentication failed (20481) ★★★");
                // 设备认证失败
                cancelAuthTimeout();
                notifyConnectionFailure("设备认证失败: " + error.getMessage());
            }
        }

        /**
         * 启动认证超时定时器
         * 如果5秒内没有收到认证成功的连接回调，认为认证失败
         */
        private void startAuthTimeout() {
            // Cancelling first ensures only one auth timer is pending at any time.
            cancelAuthTimeout();
            authTimeoutRunnable = () -> {
                Log.e(TAG, "Authentication timeout after " + AUTH_TIMEOUT_MS + "ms");
                notifyConnectionFailure("设备认证超时");
            };
            mainHandler.postDelayed(authTimeoutRunnable, AUTH_TIMEOUT_MS);
        }

        /**
         * 取消认证超时定时器
         */
        public void cancelAuthTimeout() {
            // Safe to call repeatedly; it does nothing when no timer is pending.
            if (authTimeoutRunnable != null) {
                mainHandler.removeCallbacks(authTimeoutRunnable);
                authTimeoutRunnable = null;
            }
        }

        /**
         * 通知连接成功(在SDK认证完成后调用)
         * 只有调用这个方法才会回调connectDevice的成功结果
         */
        public void notifyConnectionSuccess() {
            // The first of success, failure and timeout wins the flag, so a late status 1 after a
            // timeout does nothing; handleConnectionFailure does not touch the flag but nulls the
            // callback, which a later post then finds.
            if (hasCallbackInvoked.compareAndSet(false, true)) {
                mainHandler.post(() -> {
                    if (connectCallback != null) {
                        JSONObject result = getSuccessResult(null);
                        result.put("name", device != null ? device.getName() : "");
                        result.put("address", device != null ? device.getAddress() : "");
                        result.put("connected", true);
                        // Reports the negotiated MTU, or 23 when negotiation failed.
                        result.put("mtu", currentMtu);
                        // 标记已完成认证
                        result.put("authenticated", true);
                        connectCallback.invoke(result);
                        connectCallback = null;
                        Log.d(TAG, "Connection callback invoked after authentication");
                    }
                });
            }
        }

        /**
         * 通知连接失败
         * 认证失败或超时时回调connectDevice的失败结果
         */
        public void notifyConnectionFailure(String reason) {
            if (hasCallbackInvoked.compareAndSet(false, true)) {
                mainHandler.post(() -> {
                    if (connectCallback != null) {
                        // Authentication failure and timeout both use errCode 20481; only errMsg
                        // tells them apart.
                        connectCallback.invoke(getErrorResult(20481, reason));
                        connectCallback = null;
                        Log.e(TAG, "Connection callback invoked with failure: " + reason);
                    }
                });
            }
        }

        /**
         * 清除所有连接和通知状态
         */
        public void cleanupForReconnect() {
            Log.d(TAG, "cleanupForReconnect: cleaning up old connection state");

            // 关闭旧的GATT连接
            if (gatt != null) {
                try {
                    gatt.close();
                } catch (Exception e) {
                    Log.w(TAG, "cleanupForReconnect: error closing gatt", e);
                }
                gatt = null;
            }

            // 清除所有缓存
            writeCharacteristic = null;

            // 重置所有通知/连接状态
            hasNotifiedConnection.set(false);
            isNotifyEnabled.set(false);
            descriptorWriteRetryCount = 0;

            // 重置回调标志，允许新的连接回调
            hasCallbackInvoked.set(false);

            // 取消任何未完成的超时定时器
            cancelAuthTimeout();

            // 重置MTU到默认值
            currentMtu = 20;

            Log.d(TAG, "cleanupForReconnect: cleanup completed, ready for reconnect");
        }

        @Override
        public void release() {
            // The library releases its state first, then the GATT client is disconnected and
            // closed and every flag and timer is reset for a possible new connect.
            super.release();
            if (gatt != null) {
                // 断开回调可能先把gatt置空，先取出再关闭
                BluetoothGatt closing = gatt;
                closing.disconnect();
                closing.close();
                gatt = null;
            }
            // Forgetting device and the write characteristic makes getConnectedDevice and
            // sendDataToDevice report nothing connected after release.
            device = null;
            writeCharacteristic = null;
            hasNotifiedConnection.set(false);
            isNotifyEnabled.set(false);
            descriptorWriteRetryCount = 0;
            hasCallbackInvoked.set(false);
            cancelAuthTimeout();
        }
    }
}
