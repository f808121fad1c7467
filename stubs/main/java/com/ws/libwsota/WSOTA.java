/*
 * WSOTA库的替身（stand-in）：该库没有仓库提供，这里只写本插件调用的成员。
 * 返回 String 的调用成功时返回 null，失败时返回错误文字；结果和事件交给 setEventCallback 的回调。
 * 固件头（16字节，小端）："WSOT"、类型1、加密1、版本2、产品ID2、厂商ID2、整个固件的字节数4。
 * OTA设备的广播：厂商数据（公司ID 0xFFFF）为 应用版本2、协议栈版本2、工作模式1（小端）。
 * 与设备替身之间的报文：一个操作码字节加数据；设备的回复以“请求操作码 | 0x80”开头。
 */
package com.ws.libwsota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WSOTA {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MANUFACTURER_ID = 0xFFFF;
    private static final int HEADER_SIZE = 16;

    /** 切换模式：模式字节，回复状态字节（0=接受），设备随后重启断开 */
    public static final byte OP_MODE = 0x03;
    /** 升级数据块：4字节偏移（大端）加数据 */
    public static final byte OP_BLOCK = 0x04;
    /** 开始升级：升级模式字节 */
    public static final byte OP_START = 0x05;
    /** 写特征值的数据最多20字节（默认MTU 23） */
    private static final int BLOCK_SIZE = 20 - 5;

    public static Context mContext;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static EventCallback eventCallback;
    private static byte[] image;
    private static FrimInfo frimInfo;
    private static final Map<String, DeviceInfo> scanned = new HashMap<>();
    private static ScanCallback scanCallback;
    private static AdvertiseCallback beaconCallback;

    private static BluetoothGatt gatt;
    private static BluetoothGattCharacteristic writeChar;
    private static boolean connected;
    private static int requestedMode = -1;
    private static boolean reconnectAfterMode;
    private static boolean updating;
    private static int sent;

    public interface EventCallback {
        void otaDeviceScanCallback(DeviceInfo info, BluetoothDevice device, int rssi);

        void otaBeaconFailCallback(String errMsg, int errCode);

        void otaBeaconSuccessCallback();

        void otaConnectFailCallback(String errMsg, int errCode);

        void otaConnectSuccessCallback(DeviceInfo info);

        void otaDeviceInfoUpdateCallback(DeviceInfo dstInfo);

        void otaDisconnect(String errMsg);

        void otaModeSetSuccessCallback();

        void otaModeSetFailCallback(String errMsg);

        void otaUpdateProgressCallback(int firmSize, int txSize);

        void otaUpdateFailCallback(String errMsg);

        void otaRegValueCallback(String errMsg, int addr, int val, int low, int high);
    }

    public static class DeviceInfo {
        public String name;
        public String addr;
        public int appVer;
        public int stackVer;
        public int workMode;
    }

    public static class FrimInfo {
        public int frimType;
        public int frimVer;
        public int frimProductId;
        public int frimVendorId;
        public int frimSize;
        public boolean frimEncrypt;
    }

    public static void setEventCallback(EventCallback callback) {
        eventCallback = callback;
    }

    /** 检查并保存固件 */
    public static String load(byte[] data) {
        image = null;
        frimInfo = null;
        if (data == null || data.length < HEADER_SIZE) {
            return "固件太短";
        }
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (header.getInt(0) != 0x544F5357) { // "WSOT"
            return "固件头无效";
        }
        if (header.getInt(12) != data.length) {
            return "固件大小不符";
        }
        FrimInfo info = new FrimInfo();
        info.frimType = data[4] & 0xFF;
        info.frimEncrypt = data[5] != 0;
        info.frimVer = header.getShort(6) & 0xFFFF;
        info.frimProductId = header.getShort(8) & 0xFFFF;
        info.frimVendorId = header.getShort(10) & 0xFFFF;
        info.frimSize = data.length;
        image = data;
        frimInfo = info;
        return null;
    }

    public static FrimInfo getFrimwareInfo() {
        return frimInfo;
    }

    /** OTA设备的广播解析为 DeviceInfo，其他设备返回 null */
    public static DeviceInfo parseScanRecord(BluetoothDevice device, byte[] record) {
        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);
        byte[] data = scanRecord == null ? null : scanRecord.getManufacturerSpecificData(MANUFACTURER_ID);
        if (data == null || data.length < 5) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        DeviceInfo info = new DeviceInfo();
        info.name = scanRecord.getDeviceName() != null ? scanRecord.getDeviceName() : device.getName();
        info.addr = device.getAddress();
        info.appVer = buffer.getShort(0) & 0xFFFF;
        info.stackVer = buffer.getShort(2) & 0xFFFF;
        info.workMode = data[4];
        return info;
    }

    public static void scanStart() {
        scanStop();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getScanRecord() == null) {
                    return;
                }
                DeviceInfo info = parseScanRecord(result.getDevice(), result.getScanRecord().getBytes());
                if (info != null) {
                    scanned.put(info.addr, info);
                    eventCallback.otaDeviceScanCallback(info, result.getDevice(), result.getRssi());
                }
            }
        };
        adapter().getBluetoothLeScanner().startScan(scanCallback);
    }

    public static void scanStop() {
        if (scanCallback != null) {
            adapter().getBluetoothLeScanner().stopScan(scanCallback);
            scanCallback = null;
        }
    }

    public static String deviceConnect(Context context, BluetoothDevice device) {
        deviceDisconnect();
        gatt = device.connectGatt(context, false, gattCallback);
        return gatt == null ? "无法建立GATT连接" : null;
    }

    public static void deviceDisconnect() {
        updating = false;
        reconnectAfterMode = false;
        connected = false;
        if (gatt != null) {
            // 先置空，主动断开不再报告
            BluetoothGatt old = gatt;
            gatt = null;
            old.disconnect();
            old.close();
        }
    }

    /** 请求设备切换工作模式；设备接受后重启，reconnect 时随后重新连接 */
    public static String rebootToMode(int mode, boolean reconnect) {
        if (!connected) {
            return "设备未连接";
        }
        if (!write(new byte[]{OP_MODE, (byte) mode})) {
            return "发送失败";
        }
        requestedMode = mode;
        reconnectAfterMode = reconnect;
        return null;
    }

    /** 以已加载固件的信息发OTA广播（厂商数据：类型1、版本2、产品ID2、厂商ID2，小端） */
    public static void otaBeaconStart() {
        if (frimInfo == null) {
            eventCallback.otaBeaconFailCallback("未加载固件", -1);
            return;
        }
        BluetoothLeAdvertiser advertiser = adapter().getBluetoothLeAdvertiser();
        if (advertiser == null) {
            eventCallback.otaBeaconFailCallback("设备不支持BLE广播", -2);
            return;
        }
        otaBeaconStop();
        byte[] beacon = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) frimInfo.frimType)
                .putShort((short) frimInfo.frimVer).putShort((short) frimInfo.frimProductId)
                .putShort((short) frimInfo.frimVendorId).array();
        beaconCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                eventCallback.otaBeaconSuccessCallback();
            }

            @Override
            public void onStartFailure(int errorCode) {
                beaconCallback = null;
                eventCallback.otaBeaconFailCallback("广播启动失败", errorCode);
            }
        };
        advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(false).build(),
                new AdvertiseData.Builder().addManufacturerData(MANUFACTURER_ID, beacon).build(), beaconCallback);
    }

    public static void otaBeaconStop() {
        BluetoothLeAdvertiser advertiser = adapter().getBluetoothLeAdvertiser();
        if (beaconCallback != null && advertiser != null) {
            advertiser.stopAdvertising(beaconCallback);
        }
        beaconCallback = null;
    }

    /** 发送固件：先发开始报文，再每个主线程消息写一块，写成功后报告进度 */
    public static String startUpdate(int mode) {
        if (!connected) {
            return "设备未连接";
        }
        if (image == null) {
            return "未加载固件";
        }
        if (!write(new byte[]{OP_START, (byte) mode})) {
            return "发送失败";
        }
        sent = 0;
        updating = true;
        handler.post(WSOTA::sendBlock);
        return null;
    }

    /** 中止升级，不触发失败回调 */
    public static void abortUpdate() {
        updating = false;
        handler.removeCallbacksAndMessages(null);
    }

    private static void sendBlock() {
        if (!updating) {
            return;
        }
        int size = Math.min(BLOCK_SIZE, image.length - sent);
        byte[] block = ByteBuffer.allocate(5 + size).put(OP_BLOCK).putInt(sent).put(image, sent, size).array();
        if (!write(block)) {
            failUpdate("写入失败");
        }
    }

    private static void failUpdate(String errMsg) {
        if (updating) {
            updating = false;
            eventCallback.otaUpdateFailCallback(errMsg);
        }
    }

    private static boolean write(byte[] value) {
        writeChar.setValue(value);
        return gatt.writeCharacteristic(writeChar);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static void connectFailed(BluetoothGatt failed, String errMsg, int errCode) {
        failed.close();
        gatt = null;
        eventCallback.otaConnectFailCallback(errMsg, errCode);
    }

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                if (!connected) {
                    connectFailed(g, "连接断开", status);
                    return;
                }
                connected = false;
                failUpdate("设备连接断开");
                eventCallback.otaDisconnect("设备连接断开");
                g.close();
                gatt = null;
                if (reconnectAfterMode) {
                    reconnectAfterMode = false;
                    deviceConnect(mContext, g.getDevice());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            writeChar = service == null ? null : service.getCharacteristic(WRITE_UUID);
            BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || writeChar == null || cccd == null
                    || !g.setCharacteristicNotification(notify, true)) {
                connectFailed(g, "未找到OTA服务", status);
                return;
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectFailed(g, "启用通知失败", status);
                return;
            }
            connected = true;
            eventCallback.otaConnectSuccessCallback(scanned.get(g.getDevice().getAddress()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (!updating || value[0] != OP_BLOCK) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failUpdate("写入被拒绝: " + status);
                return;
            }
            sent += value.length - 5;
            eventCallback.otaUpdateProgressCallback(image.length, sent);
            if (sent < image.length) {
                handler.post(WSOTA::sendBlock);
            } else {
                updating = false;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value.length < 2 || value[0] != (byte) (OP_MODE | 0x80) || requestedMode < 0) {
                return;
            }
            if (value[1] != 0) {
                requestedMode = -1;
                reconnectAfterMode = false;
                eventCallback.otaModeSetFailCallback("设备拒绝切换模式");
                return;
            }
            DeviceInfo old = scanned.get(g.getDevice().getAddress());
            DeviceInfo info = new DeviceInfo();
            info.name = old != null ? old.name : g.getDevice().getName();
            info.addr = g.getDevice().getAddress();
            info.appVer = old != null ? old.appVer : 0;
            info.stackVer = old != null ? old.stackVer : 0;
            info.workMode = requestedMode;
            requestedMode = -1;
            scanned.put(info.addr, info);
            eventCallback.otaModeSetSuccessCallback();
            eventCallback.otaDeviceInfoUpdateCallback(info);
        }
    };
}
