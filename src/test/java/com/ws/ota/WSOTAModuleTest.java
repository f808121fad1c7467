package com.ws.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Example;
import host.UniHost;
import host.UniHost.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class WSOTAModuleTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String WS = "WS-OTA";

    private Application app;
    private UniHost host;
    private Callback events;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new UniHost(app);
        // The listener is registered before anything else, so events() sees every event the test
        // triggers.
        events = host.call(WS, "registerOTAEvent", "{}")[0];
    }

    private JSONObject call(String method, String options) throws Exception {
        Callback[] callbacks = host.call(WS, method, options);
        UniHost.idle(100);
        return callbacks[0].last();
    }

    /** 事件监听收到的某类事件的数据 */
    private List<JSONObject> events(String type) {
        // Picks out events of one type by their "type" field and returns their "data" objects in
        // arrival order.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events.answers) {
            if (type.equals(event.getString("type"))) {
                found.add(event.getJSONObject("data"));
            }
        }
        return found;
    }

    private String firmwareFile(byte[] image) throws Exception {
        return Example.write(app, "ws.bin", image);
    }

    private BleDevice connected(int bodySize) throws Exception {
        // The device advertises with app version 0x0102, stack version 3 and work mode 0. A
        // negative bodySize skips loadFirmware, leaving the module without an image.
        BleDevice device = BleDevice.ws(ADDRESS, "WS_Light", 0x0102, 3, 0).advertise();
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        if (bodySize >= 0) {
            call("loadFirmware", "{\"filePath\":\"" + firmwareFile(Example.wsFirmware(bodySize)) + "\"}");
        }
        assertEquals(0, call("connectDevice", "{\"address\":\"" + ADDRESS + "\"}").getIntValue("errCode"));
        return device;
    }

    @Test
    public void initOTAReportsBluetoothOffThenSucceedsWhenOn() throws Exception {
        // With Bluetooth off, this module answers 9020001, where JL-OTA answers 9020002.
        assertEquals(9020001, call("initOTA", "{}").getIntValue("errCode"));
        UniHost.bluetoothOn();
        assertEquals(0, call("initOTA", "{}").getIntValue("errCode"));
        assertEquals(2, ((JSONObject) host.value(WS, "getWorkModeConstants")).getIntValue("WORK_MODE_FISSION"));
    }

    @Test
    public void loadFirmwareHandsTheImageToTheLibraryWhichChecksIt() throws Exception {
        JSONObject loaded = call("loadFirmware", "{\"filePath\":\"" + firmwareFile(Example.wsFirmware(100)) + "\"}");
        // 116 is the 16-byte header plus the 100-byte body. The frim fields below echo the header
        // that wsFirmware wrote.
        assertEquals(116, loaded.getIntValue("fileSize"));
        JSONObject info = call("getFirmwareInfo", "{}");
        assertEquals(1, info.getIntValue("frimType"));
        assertEquals(0x0103, info.getIntValue("frimVer"));
        assertEquals(0x1234, info.getIntValue("frimProductId"));
        assertEquals(0x5678, info.getIntValue("frimVendorId"));
        assertEquals(116, info.getIntValue("frimSize"));
        byte[] truncated = new byte[100];
        System.arraycopy(Example.wsFirmware(100), 0, truncated, 0, 100);
        // The first 100 bytes keep a header that claims 116 bytes, so the load is refused with
        // 9020009. Afterwards getFirmwareInfo answers 9020010, so a failed load also discards the
        // image loaded before it.
        assertEquals(9020009, call("loadFirmware", "{\"filePath\":\"" + firmwareFile(truncated) + "\"}").getIntValue("errCode"));
        assertEquals(9020010, call("getFirmwareInfo", "{}").getIntValue("errCode"));
        // Five bytes are shorter than the 16-byte header and are refused the same way.
        assertEquals(9020009, call("loadFirmware", "{\"filePath\":\"" + firmwareFile(new byte[5]) + "\"}").getIntValue("errCode"));
    }

    @Test
    public void scanReportsOtaDevicesOnly() throws Exception {
        // Before initOTA, scanStart answers 9020001.
        assertEquals(9020001, call("scanStart", "{}").getIntValue("errCode"));
        BleDevice.ws(ADDRESS, "WS_Light", 0x0102, 3, 1).advertise();
        BleDevice.jl("11:22:33:44:55:66", "JL_Earphone").advertise();
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        Callback[] scan = host.call(WS, "scanStart", "{}");
        UniHost.idle(100);
        assertEquals(0, scan[0].last().getIntValue("errCode"));
        // Only the WS record is reported; the advertising JL device is skipped. The fields come
        // from the arguments given to BleDevice.ws.
        assertEquals(1, scan[1].answers.size());
        JSONObject found = scan[1].last();
        assertEquals("WS_Light", found.getString("name"));
        assertEquals(ADDRESS, found.getString("address"));
        assertEquals(0x0102, found.getIntValue("appVer"));
        assertEquals(3, found.getIntValue("stackVer"));
        assertEquals(1, found.getIntValue("workMode"));
        assertEquals(-60, found.getIntValue("rssi"));
        assertEquals(1, events("device_found").size());
        // A second scanStart while the first scan is still running answers 9020002.
        assertEquals(9020002, call("scanStart", "{}").getIntValue("errCode"));
        assertEquals(0, call("scanStop", "{}").getIntValue("errCode"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void parseScanRecordParsesOtaRecordsOnly() throws Exception {
        BleDevice device = BleDevice.ws(ADDRESS, "WS_Light", 7, 8, 2);
        // The record travels as a JSON array of unsigned numbers, and this works without initOTA
        // or Bluetooth.
        JSONObject parsed = call("parseScanRecord", "{\"address\":\"" + ADDRESS + "\",\"scanRecord\":" + JSON.toJSONString(toList(device.getScanRecord())) + "}");
        assertEquals("WS_Light", parsed.getString("name"));
        assertEquals(ADDRESS, parsed.getString("addr"));
        assertEquals(7, parsed.getIntValue("appVer"));
        assertEquals(2, parsed.getIntValue("workMode"));
        BleDevice other = BleDevice.jl("11:22:33:44:55:66", "JL_Earphone");
        JSONObject refused = call("parseScanRecord", "{\"address\":\"11:22:33:44:55:66\",\"scanRecord\":" + JSON.toJSONString(toList(other.getScanRecord())) + "}");
        // A JL record is not a WS OTA record and is refused with 9020003.
        assertEquals(9020003, refused.getIntValue("errCode"));
    }

    private static List<Integer> toList(byte[] bytes) {
        List<Integer> list = new ArrayList<>();
        for (byte b : bytes) {
            // The mask turns a signed byte into 0..255; for example, (byte) 0xC8 is -56 and
            // becomes 200.
            list.add(b & 0xFF);
        }
        return list;
    }

    @Test
    public void connectGetDeviceInfoAndDisconnect() throws Exception {
        assertEquals(9020001, call("connectDevice", "{\"address\":\"" + ADDRESS + "\"}").getIntValue("errCode"));
        connected(-1);
        // connected(-1) connects without loading firmware, and exactly one connect_success event
        // is raised.
        assertEquals(1, events("connect_success").size());
        JSONObject info = call("getDeviceInfo", "{}");
        assertEquals("WS_Light", info.getString("name"));
        assertTrue(info.getBooleanValue("connected"));
        assertEquals(0, call("disconnectDevice", "{}").getIntValue("errCode"));
        assertEquals(9020008, call("getDeviceInfo", "{}").getIntValue("errCode"));
    }

    @Test
    public void connectToADeviceWithoutTheServiceFails() throws Exception {
        // The device exposes the JL service UUID, which the WS module does not accept, so connect
        // answers 9020003 and raises connect_fail.
        new BleDevice(ADDRESS, "Other", -40, null, BleDevice.JL_SERVICE, BleDevice.JL_WRITE, BleDevice.JL_NOTIFY);
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        assertEquals(9020003, call("connectDevice", "{\"address\":\"" + ADDRESS + "\"}").getIntValue("errCode"));
        assertEquals(1, events("connect_fail").size());
    }

    @Test
    public void rebootToModeReportsTheNewWorkMode() throws Exception {
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        assertEquals(9020008, call("rebootToMode", "{\"mode\":1}").getIntValue("errCode"));
        BleDevice device = connected(-1);
        // With reconnect true, the device takes mode 1 and the module raises mode_set_success and
        // device_info_update. One disconnect is followed by a second connect_success from the
        // reconnection.
        assertEquals(0, call("rebootToMode", "{\"mode\":1,\"reconnect\":true}").getIntValue("errCode"));
        assertEquals(1, device.workMode);
        assertEquals(1, events("mode_set_success").size());
        assertEquals(1, events("device_info_update").get(0).getIntValue("workMode"));
        assertEquals(1, events("disconnect").size());
        assertEquals(2, events("connect_success").size());
    }

    @Test
    public void otaBeaconAdvertisesTheFirmwareInfo() throws Exception {
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        // Without loaded firmware, the beacon is refused with 9020009.
        assertEquals(9020009, call("otaBeaconStart", "{}").getIntValue("errCode"));
        call("loadFirmware", "{\"filePath\":\"" + firmwareFile(Example.wsFirmware(10)) + "\"}");
        assertEquals(0, call("otaBeaconStart", "{}").getIntValue("errCode"));
        assertEquals(1, events("beacon_success").size());
        byte[] beacon = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF);
        // The payload repeats header fields from wsFirmware: type 1, version 0x0103 as 03 01,
        // product 0x1234 as 34 12 and vendor 0x5678 as 78 56, all little-endian.
        assertArrayEquals(new byte[]{1, 0x03, 0x01, 0x34, 0x12, 0x78, 0x56}, beacon);
        assertEquals(0, call("otaBeaconStop", "{}").getIntValue("errCode"));
    }

    @Test
    public void startUpdateSendsTheImageWithProgressToSuccess() throws Exception {
        BleDevice device = connected(100);
        // The mode option is passed to the device and recorded as updateMode.
        Callback[] update = host.call(WS, "startUpdate", "{\"mode\":1}");
        UniHost.idle(1000);
        assertEquals(0, update[0].last().getIntValue("errCode"));
        assertNull(update[1].last());
        assertEquals(100, update[2].last().getIntValue("percent"));
        assertTrue(update[2].answers.size() > 1);
        assertEquals(1, events("update_complete").size());
        assertEquals(1, device.updateMode);
        // The device receives the whole 116-byte image, header included.
        assertArrayEquals(Example.wsFirmware(100), device.firmware.toByteArray());
    }

    @Test
    public void startUpdateErrors() throws Exception {
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        // Connection is checked before firmware: 9020008 without a link, then 9020009 once
        // connected without an image.
        assertEquals(9020008, host.call(WS, "startUpdate", "{}")[1].last().getIntValue("errCode"));
        connected(-1);
        assertEquals(9020009, host.call(WS, "startUpdate", "{}")[1].last().getIntValue("errCode"));
    }

    @Test
    public void refusedWriteFailsTheUpdate() throws Exception {
        BleDevice device = connected(100);
        // Set after connecting, so the refusal affects only the update writes. Three progress
        // answers arrive, then fail gets 9020007 and an update_fail event is raised.
        device.refuseBlocksFrom = 3;
        Callback[] update = host.call(WS, "startUpdate", "{}");
        UniHost.idle(1000);
        assertNull(update[0].last());
        assertEquals(9020007, update[1].last().getIntValue("errCode"));
        assertEquals(3, update[2].answers.size());
        assertEquals(1, events("update_fail").size());
    }

    @Test
    public void abortUpdateStopsQuietly() throws Exception {
        BleDevice device = connected(100);
        Callback[] update = host.call(WS, "startUpdate", "{}");
        for (int i = 0; i < 4; i++) {
            // Running exactly four looper tasks starts the transfer without letting it finish, so
            // abortUpdate lands mid-update.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(0, call("abortUpdate", "{}").getIntValue("errCode"));
        UniHost.idle(1000);
        // Aborting answers neither success nor fail and raises no update_fail. The device keeps
        // fewer than the full 116 bytes.
        assertNull(update[0].last());
        assertNull(update[1].last());
        assertTrue(device.firmware.size() < 116);
        assertTrue(events("update_fail").isEmpty());
    }

    @Test
    public void releaseOTAStopsEverything() throws Exception {
        connected(10);
        assertEquals(0, call("releaseOTA", "{}").getIntValue("errCode"));
        assertEquals(9020008, call("getDeviceInfo", "{}").getIntValue("errCode"));
        // After releaseOTA, the module is back to uninitialised (scanStart answers 9020001), and
        // the last event recorded is debug_log.
        assertEquals(9020001, call("scanStart", "{}").getIntValue("errCode"));
        assertTrue(events.answers.size() > 0);
        assertEquals("debug_log", events.last().getString("type"));
    }
}
