/*
 * 蓝牙LE设备的替身（stand-in）：设备本身不重建，只让插件的代码在 Robolectric 的蓝牙影子上运行。
 * 它以名字、广播数据和RSSI出现在扫描里；GATT客户端连到它的地址时，它提供服务、报告已连接、
 * 记下写入的每个值，并按两个OTA库替身的报文（操作码字节加数据，回复为操作码 | 0x80）应答。
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.impl.RcspAuth;
import com.ws.libwsota.WSOTA;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleDevice {

    public static final UUID JL_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID JL_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID JL_NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final byte[] scanRecord;
    private final int rssi;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyChar;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 每次写入的值 */
    public final List<byte[]> received = new ArrayList<>();
    /** 升级数据块拼成的固件 */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    /** 杰理设备回复的目标信息 */
    public final JSONObject targetInfo = new JSONObject();
    /** 认证时回复错误的答案 */
    public boolean wrongAuth;
    /** 服务发现时断开链路（认证之前） */
    public boolean dropOnDiscovery;
    /** 从第几个数据块起拒绝写入（-1 不拒绝） */
    public int refuseBlocksFrom = -1;
    public int workMode = -1;
    public int updateMode = -1;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int blocks;

    /**
     * @param manufacturerData 广播里的厂商数据（公司ID 0xFFFF），null 时不带
     */
    public BleDevice(String address, String name, int rssi, byte[] manufacturerData,
                     UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.rssi = rssi;
        this.scanRecord = advertisement(name, manufacturerData);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyChar = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        targetInfo.put("name", name);
        targetInfo.put("bleAddr", address);
        targetInfo.put("versionName", "1.0.0");
        targetInfo.put("versionCode", 1);
        targetInfo.put("mandatoryUpgradeFlag", 1);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public static BleDevice jl(String address, String name) {
        return new BleDevice(address, name, -50, null, JL_SERVICE, JL_WRITE, JL_NOTIFY);
    }

    /** 带WS OTA厂商数据（应用版本、协议栈版本、工作模式）的设备 */
    public static BleDevice ws(String address, String name, int appVer, int stackVer, int workMode) {
        byte[] data = ByteBuffer.allocate(5).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putShort((short) appVer).putShort((short) stackVer).put((byte) workMode).array();
        return new BleDevice(address, name, -60, data, WSOTA.SERVICE_UUID, WSOTA.WRITE_UUID, WSOTA.NOTIFY_UUID);
    }

    /** 广播：扫描开始时出现在结果里 */
    public BleDevice advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    public byte[] getScanRecord() {
        return scanRecord.clone();
    }

    /** 设备一侧断开链路 */
    private void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private static byte[] advertisement(String name, byte[] manufacturerData) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(3 + 2 + nameBytes.length + (manufacturerData == null ? 0 : 4 + manufacturerData.length));
        buffer.put(new byte[]{2, 0x01, 0x06});
        buffer.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        if (manufacturerData != null) {
            buffer.put((byte) (manufacturerData.length + 3)).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put(manufacturerData);
        }
        return buffer.array();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        app = shadow.getGattCallback();
        // Only the five callbacks overridden here are passed on to the app's callback. Any other
        // GATT callback that reaches this wrapper falls through to BluetoothGattCallback's empty
        // defaults and is lost, whereas Android delivers every GATT callback to the callback the
        // app passed to connectGatt.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (dropOnDiscovery) {
                    handler.post(() -> dropLink());
                    return;
                }
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                received.add(value);
                boolean accepted = handle(value);
                app.onCharacteristicWrite(g, characteristic, accepted ? status : BluetoothGatt.GATT_FAILURE);
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** 处理一次写入；拒绝时返回 false */
    private boolean handle(byte[] value) {
        byte[] payload = java.util.Arrays.copyOfRange(value, 1, value.length);
        switch (value[0]) {
            case BluetoothOTAManager.OP_AUTH:
                answer(value[0], wrongAuth ? new byte[16] : RcspAuth.answer(payload));
                return true;
            case BluetoothOTAManager.OP_TARGET_INFO:
                answer(value[0], targetInfo.toJSONString().getBytes(StandardCharsets.UTF_8));
                return true;
            case BluetoothOTAManager.OP_REBOOT: // WSOTA.OP_MODE 同值
                workMode = payload[0];
                answer(value[0], new byte[]{0});
                handler.post(this::dropLink);
                return true;
            case BluetoothOTAManager.OP_BLOCK: // WSOTA.OP_BLOCK 同值
                if (refuseBlocksFrom >= 0 && blocks >= refuseBlocksFrom) {
                    answer(value[0], new byte[]{1});
                    return false;
                }
                blocks++;
                int offset = ByteBuffer.wrap(payload).getInt();
                if (offset == 0) {
                    firmware.reset();
                }
                firmware.write(payload, 4, payload.length - 4);
                answer(value[0], new byte[]{0});
                return true;
            case WSOTA.OP_START:
                updateMode = payload[0];
                return true;
            default:
                return true;
        }
    }

    /** 通过通知特征回复 */
    private void answer(int op, byte[] data) {
        byte[] reply = new byte[data.length + 1];
        reply[0] = (byte) (op | 0x80);
        System.arraycopy(data, 0, reply, 1, data.length);
        handler.post(() -> {
            notifyChar.setValue(reply);
            // The reply reaches the app whether or not it enabled notifications or wrote the CCCD.
            // On Android, onCharacteristicChanged fires only for a characteristic set up with
            // setCharacteristicNotification(true), and a peripheral notifies only once its CCCD is
            // enabled.
            app.onCharacteristicChanged(gatt, notifyChar);
        });
    }
}
