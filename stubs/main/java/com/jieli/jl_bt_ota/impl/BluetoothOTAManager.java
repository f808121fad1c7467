/*
 * 杰理OTA库的替身（stand-in）：该库没有仓库提供，这里只写本插件调用的成员。
 * 子类负责蓝牙链路：sendDataToDevice 发送，onBtDeviceConnection / onMtuChanged / onReceiveDeviceData 报告；
 * 这里做设备认证、目标信息查询、重启和固件升级。
 * 与设备替身之间的报文：一个操作码字节加数据；设备的回复以“请求操作码 | 0x80”开头。
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;

public abstract class BluetoothOTAManager {

    /** 认证：16字节随机挑战，回复 RcspAuth.answer(挑战) */
    public static final byte OP_AUTH = 0x01;
    /** 目标信息：回复 UTF-8 JSON */
    public static final byte OP_TARGET_INFO = 0x02;
    /** 重启：模式字节，回复状态字节（0=接受），设备随后断开 */
    public static final byte OP_REBOOT = 0x03;
    /** 升级数据块：4字节偏移（大端）加数据，回复状态字节（0=接受） */
    public static final byte OP_BLOCK = 0x04;

    private static final int ERR_NOT_CONNECTED = 4097;
    private static final int ERR_SEND = 4098;
    private static final int ERR_TIMEOUT = 4099;
    private static final int ERR_REFUSED = 4100;
    private static final int ERR_FILE = 4101;
    private static final int ERR_DISCONNECTED = 4102;
    private static final int ERR_AUTH = 20481;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private BluetoothOTAConfigure configure = BluetoothOTAConfigure.createDefault();
    private BtEventCallback btEventCallback;
    private TargetInfoResponse targetInfo;
    private int mtu = 23;

    // 等待设备回复的请求，同一时刻只有一个
    private byte pendingOp;
    private Consumer<byte[]> pendingReply;
    private Consumer<BaseError> pendingError;
    private final Runnable timeout = () -> reply(null, new BaseError(ERR_TIMEOUT, 0, "设备回复超时"));

    // 进行中的升级
    private IUpgradeCallback upgrade;
    private byte[] firmware;
    private int sent;

    protected BluetoothOTAManager(Context context) {
    }

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public abstract void errorEventCallback(BaseError error);

    public void configure(BluetoothOTAConfigure configure) {
        this.configure = configure;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return configure;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        btEventCallback = callback;
    }

    public TargetInfoResponse getDeviceInfo() {
        return targetInfo;
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        this.mtu = mtu;
    }

    /**
     * 链路状态。status 1 时先认证（useAuthDevice），通过后才报告 onConnection(device, 1)。
     */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        if (status == 1 && configure.isUseAuthDevice()) {
            byte[] challenge = new byte[16];
            random.nextBytes(challenge);
            request(OP_AUTH, challenge, RcspAuth.getAuthTimeout(), answer -> {
                if (Arrays.equals(answer, RcspAuth.answer(challenge))) {
                    btEventCallback.onConnection(device, 1);
                } else {
                    errorEventCallback(new BaseError(ERR_AUTH, 0, "认证回复错误"));
                }
            }, error -> errorEventCallback(new BaseError(ERR_AUTH, error.getCode(), error.getMessage())));
            return;
        }
        if (status == 0) {
            // 链路断开：等待中的请求和进行中的升级以错误结束
            BaseError lost = new BaseError(ERR_DISCONNECTED, 0, "设备连接断开");
            reply(null, lost);
            failUpgrade(lost);
        }
        btEventCallback.onConnection(device, status);
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        if (data.length > 0 && data[0] == (byte) (pendingOp | 0x80)) {
            reply(Arrays.copyOfRange(data, 1, data.length), null);
        }
    }

    /**
     * 查询目标信息。设备置了强制升级标志时 onSuccess；否则 onError(0, 0)，信息由 getDeviceInfo() 取得。
     */
    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        if (getConnectedDevice() == null) {
            callback.onError(new BaseError(ERR_NOT_CONNECTED, 0, "设备未连接"));
            return;
        }
        request(OP_TARGET_INFO, new byte[0], configure.getTimeoutMs(), data -> {
            targetInfo = new TargetInfoResponse(JSON.parseObject(new String(data, StandardCharsets.UTF_8)));
            if (targetInfo.getMandatoryUpgradeFlag() == 1) {
                callback.onSuccess(targetInfo);
            } else {
                callback.onError(new BaseError(0, 0, "设备无需强制升级"));
            }
        }, callback::onError);
    }

    /**
     * 请求设备以 mode 重启；设备接受后断开连接。
     */
    public void rebootDevice(int mode, IActionCallback<Boolean> callback) {
        if (getConnectedDevice() == null) {
            callback.onError(new BaseError(ERR_NOT_CONNECTED, 0, "设备未连接"));
            return;
        }
        request(OP_REBOOT, new byte[]{(byte) mode}, configure.getTimeoutMs(), data -> {
            if (accepted(data)) {
                callback.onSuccess(true);
            } else {
                callback.onError(new BaseError(ERR_REFUSED, 0, "设备拒绝重启"));
            }
        }, callback::onError);
    }

    /**
     * 读取配置的固件文件，按协商的MTU分块发送，每块一个主线程消息，块间隔 bleIntervalMs。
     */
    public void startOTA(IUpgradeCallback callback) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(configure.getFirmwareFilePath()).toPath());
        } catch (IOException e) {
            callback.onError(new BaseError(ERR_FILE, 0, "固件文件读取失败: " + e.getMessage()));
            return;
        }
        if (getConnectedDevice() == null) {
            callback.onError(new BaseError(ERR_NOT_CONNECTED, 0, "设备未连接"));
            return;
        }
        upgrade = callback;
        firmware = data;
        sent = 0;
        callback.onStartOTA();
        handler.post(this::sendBlock);
    }

    public void cancelOTA() {
        IUpgradeCallback callback = upgrade;
        if (callback != null) {
            stop();
            callback.onCancelOTA();
        }
    }

    public void release() {
        stop();
        targetInfo = null;
    }

    private void sendBlock() {
        IUpgradeCallback callback = upgrade;
        if (callback == null) {
            return;
        }
        // 报文头：操作码1字节、偏移4字节；链路层另占3字节
        int size = Math.min(Math.min(mtu, configure.getMtu()) - 8, firmware.length - sent);
        byte[] payload = ByteBuffer.allocate(4 + size).putInt(sent).put(firmware, sent, size).array();
        request(OP_BLOCK, payload, configure.getTimeoutMs(), data -> {
            if (!accepted(data)) {
                failUpgrade(new BaseError(ERR_REFUSED, 0, "设备拒绝数据块"));
                return;
            }
            sent += size;
            callback.onProgress(1, sent * 100f / firmware.length);
            if (sent < firmware.length) {
                handler.postDelayed(this::sendBlock, configure.getBleIntervalMs());
            } else {
                upgrade = null;
                callback.onStopOTA();
            }
        }, this::failUpgrade);
    }

    private void failUpgrade(BaseError error) {
        IUpgradeCallback callback = upgrade;
        if (callback != null) {
            upgrade = null;
            callback.onError(error);
        }
    }

    /** 停止升级、等待中的请求和所有定时器 */
    private void stop() {
        upgrade = null;
        pendingReply = null;
        pendingError = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void request(byte op, byte[] payload, long timeoutMs, Consumer<byte[]> onReply, Consumer<BaseError> onError) {
        byte[] packet = new byte[payload.length + 1];
        packet[0] = op;
        System.arraycopy(payload, 0, packet, 1, payload.length);
        pendingOp = op;
        pendingReply = onReply;
        pendingError = onError;
        handler.postDelayed(timeout, timeoutMs);
        if (!sendDataToDevice(getConnectedDevice(), packet)) {
            reply(null, new BaseError(ERR_SEND, 0, "数据发送失败"));
        }
    }

    private void reply(byte[] data, BaseError error) {
        Consumer<byte[]> onReply = pendingReply;
        Consumer<BaseError> onError = pendingError;
        if (onReply == null) {
            return;
        }
        pendingReply = null;
        pendingError = null;
        handler.removeCallbacks(timeout);
        if (error != null) {
            onError.accept(error);
        } else {
            onReply.accept(data);
        }
    }

    private static boolean accepted(byte[] data) {
        return data.length > 0 && data[0] == 0;
    }
}
