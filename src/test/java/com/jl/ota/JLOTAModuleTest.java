package com.jl.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import host.Example;
import host.UniHost;
import host.UniHost.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import standin.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class JLOTAModuleTest {

    private static final String ADDRESS = "11:22:33:44:55:66";
    private static final String JL = "JL-OTA";

    private Application app;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new UniHost(app);
    }

    /**
     * The helper returns the newest answer on the first callback after 100 ms of looper time. Any
     * answer that arrives later, or on another callback, is missed. Tests that need those call
     * host.call directly.
     */
    private JSONObject call(String method, String options) throws Exception {
        Callback[] callbacks = host.call(JL, method, options);
        UniHost.idle(100);
        return callbacks[0].last();
    }

    /**
     * No advertise() call is needed here, because the connection goes by address alone. The
     * options are passed through to initOTA so a test can change config such as useDeviceAuth.
     */
    private JSONObject connect(BleDevice device, String initOptions) throws Exception {
        UniHost.bluetoothOn();
        call("initOTA", initOptions);
        return call("connectDevice", "{\"address\":\"" + device.device.getAddress() + "\"}");
    }

    private String firmwareFile(int size) throws Exception {
        // Every call writes to the same fw.ufw, so a later call replaces the earlier image.
        return Example.write(app, "fw.ufw", Example.jlFirmware(size));
    }

    @Test
    public void initOTAReportsBluetoothOffThenSucceedsWhenOn() throws Exception {
        // Bluetooth is still off here, and initOTA answers 9020002; after bluetoothOn it answers
        // 0.
        assertEquals(9020002, call("initOTA", "{}").getIntValue("errCode"));
        UniHost.bluetoothOn();
        assertEquals(0, call("initOTA", "{}").getIntValue("errCode"));
        assertEquals("1.10.0", host.value(JL, "getSDKVersion"));
    }

    @Test
    public void loadFirmwareChecksPathAndGetFirmwareInfoDescribesIt() throws Exception {
        // Before any load, getFirmwareInfo answers 9020012. An empty path and a nonexistent path
        // both give 9020011.
        assertEquals(9020012, call("getFirmwareInfo", "{}").getIntValue("errCode"));
        assertEquals(9020011, call("loadFirmware", "{\"filePath\":\"\"}").getIntValue("errCode"));
        assertEquals(9020011, call("loadFirmware", "{\"filePath\":\"/no/such.ufw\"}").getIntValue("errCode"));
        String path = firmwareFile(1234);
        assertEquals(1234, call("loadFirmware", "{\"filePath\":\"" + path + "\"}").getIntValue("fileSize"));
        JSONObject info = call("getFirmwareInfo", "{}");
        assertEquals(1234, info.getIntValue("fileSize"));
        // fileName is the last path segment, not the full path given to loadFirmware.
        assertEquals("fw.ufw", info.getString("fileName"));
    }

    @Test
    public void copyUriToPrivateCopiesContentAndRefusesBadNames() throws Exception {
        byte[] content = new byte[10000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Uri uri = Uri.parse("content://files/fw.ufw");
        // The shadow resolver hands out these bytes for the content URI. The module must read
        // through the ContentResolver, not the filesystem.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        JSONObject copied = call("copyUriToPrivate", "{\"uri\":\"" + uri + "\",\"fileName\":\"copy.ufw\"}");
        assertEquals(10000, copied.getIntValue("fileSize"));
        // The copy lands under the app's files directory under the requested fileName. A
        // byte-for-byte comparison catches truncation; with 10000 bytes, the i cast to a byte
        // repeats every 256.
        assertArrayEquals(content, Files.readAllBytes(new File(app.getFilesDir(), "copy.ufw").toPath()));
        // A fileName that climbs out of the directory is refused with 9020022. Missing options
        // give 9020020.
        assertEquals(9020022, call("copyUriToPrivate", "{\"uri\":\"" + uri + "\",\"fileName\":\"../x\"}").getIntValue("errCode"));
        assertEquals(9020020, call("copyUriToPrivate", "{}").getIntValue("errCode"));
    }

    @Test
    public void scanReportsEachDeviceOnceAndListsThemAtTimeout() throws Exception {
        // Both devices advertise before Bluetooth is on, so they are waiting when the scan starts.
        BleDevice.jl(ADDRESS, "JL_Earphone").advertise();
        BleDevice.jl("11:22:33:44:55:77", "JL_Watch").advertise();
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        // host.call is used directly, with no idle. This shows the per-device answers on scan[1]
        // arrive synchronously while scan[0] stays empty until the timeout.
        Callback[] scan = host.call(JL, "scanStart", "{\"timeout\":3000}");
        assertEquals(2, scan[1].answers.size());
        assertNull(scan[0].last());
        // After the 3000 ms timeout, scan[0] lists both devices once each. The scanner has no
        // callbacks left, which shows the timeout stopped the scan.
        UniHost.idle(3000);
        List<?> devices = scan[0].last().getJSONArray("devices");
        assertEquals(2, devices.size());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanStopStopsTheScanner() throws Exception {
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        host.call(JL, "scanStart", "{}");
        assertEquals(0, call("scanStop", "{}").getIntValue("errCode"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void parseScanRecordDescribesADeviceOfTheLatestScan() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone").advertise();
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        host.call(JL, "scanStart", "{}");
        // parseScanRecord reads from the scan that was started just before; no timeout is needed.
        JSONObject parsed = call("parseScanRecord", "{\"address\":\"" + ADDRESS + "\"}");
        assertEquals("JL_Earphone", parsed.getString("deviceName"));
        assertEquals(-50, parsed.getIntValue("rssi"));
        StringBuilder hex = new StringBuilder();
        for (byte b : device.getScanRecord()) {
            // The record is expected as uppercase hex, two digits per byte.
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), parsed.getString("scanRecord"));
        // An empty address answers 9020005. An address missing from the scan answers 9020006.
        assertEquals(9020005, call("parseScanRecord", "{\"address\":\"\"}").getIntValue("errCode"));
        assertEquals(9020006, call("parseScanRecord", "{\"address\":\"00:00:00:00:00:01\"}").getIntValue("errCode"));
    }

    @Test
    public void connectDeviceAuthenticatesAndAnswersOnce() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        JSONObject result = connect(device, "{}");
        assertEquals(0, result.getIntValue("errCode"));
        assertTrue(result.getBooleanValue("authenticated"));
        assertEquals(ADDRESS, result.getString("address"));
        assertEquals(512, result.getIntValue("mtu"));
        assertEquals(0x01, device.received.get(0)[0]);
        // Connecting again to the same address still answers 0. The first GATT client is closed
        // and the second stays open, so a reconnect replaces the old link.
        assertEquals(0, call("connectDevice", "{\"address\":\"" + ADDRESS + "\"}").getIntValue("errCode"));
        List<BluetoothGatt> clients = shadowOf(device.device).getBluetoothGatts();
        assertTrue(shadowOf(clients.get(0)).isClosed());
        assertFalse(shadowOf(clients.get(1)).isClosed());
    }

    @Test
    public void connectWithoutDeviceAuthSendsNoChallenge() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        JSONObject result = connect(device, "{\"config\":{\"useDeviceAuth\":false}}");
        assertEquals(0, result.getIntValue("errCode"));
        assertTrue(device.received.isEmpty());
    }

    @Test
    public void connectFailsWithoutServiceOnEarlyLinkLossOrWithWrongAuthAnswer() throws Exception {
        // The service UUID is random, so the expected service is absent and connect answers
        // 9020007.
        BleDevice noService = new BleDevice(ADDRESS, "Other", -40, null, UUID.randomUUID(), BleDevice.JL_WRITE, BleDevice.JL_NOTIFY);
        assertEquals(9020007, connect(noService, "{}").getIntValue("errCode"));
        BleDevice dropping = BleDevice.jl("11:22:33:44:55:99", "Dropping");
        dropping.dropOnDiscovery = true;
        assertEquals(9020007, connect(dropping, "{}").getIntValue("errCode"));
        // A link lost during discovery also answers 9020007, and the half-open GATT client must be
        // closed.
        assertTrue(shadowOf(shadowOf(dropping.device).getBluetoothGatts().get(0)).isClosed());
        BleDevice impostor = BleDevice.jl("11:22:33:44:55:88", "Impostor");
        impostor.wrongAuth = true;
        // A wrong authentication answer from the device surfaces as errCode 20481.
        assertEquals(20481, connect(impostor, "{}").getIntValue("errCode"));
    }

    @Test
    public void disconnectDeviceAnswersWhenTheLinkIsDown() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        connect(device, "{}");
        assertEquals(0, call("disconnectDevice", "{}").getIntValue("errCode"));
        // After disconnectDevice, getDeviceInfo reports 9020008, the same code as having never
        // connected.
        assertEquals(9020008, call("getDeviceInfo", "{}").getIntValue("errCode"));
        assertTrue(shadowOf(shadowOf(device.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void rebootDeviceSendsTheModeAndTheDeviceDropsTheLink() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        connect(device, "{}");
        assertEquals(0, call("rebootDevice", "{\"mode\":2}").getIntValue("errCode"));
        // The requested mode reaches the device. The 100 ms idle inside call lets the device drop
        // the link, so a second reboot answers 9020008.
        assertEquals(2, device.workMode);
        assertEquals(9020008, call("rebootDevice", "{\"mode\":1}").getIntValue("errCode"));
    }

    @Test
    public void getDeviceInfoReturnsTheTargetInfo() throws Exception {
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        assertEquals(9020008, call("getDeviceInfo", "{}").getIntValue("errCode"));
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        device.targetInfo.put("versionName", "2.3.4");
        connect(device, "{}");
        JSONObject info = call("getDeviceInfo", "{}");
        assertEquals("2.3.4", info.getString("versionName"));
        // mandatoryUpgradeFlag is 1 here without the test setting it. Setting it to 0 and calling
        // again returns 0, so each call reads the current target info.
        assertEquals(1, info.getIntValue("mandatoryUpgradeFlag"));
        device.targetInfo.put("mandatoryUpgradeFlag", 0);
        info = call("getDeviceInfo", "{}");
        assertEquals(0, info.getIntValue("errCode"));
        assertEquals(ADDRESS, info.getString("address"));
        assertEquals(0, info.getIntValue("mandatoryUpgradeFlag"));
    }

    @Test
    public void otaBroadcastNeedsInitialisation() throws Exception {
        // Without initOTA, the broadcast is refused with 9020001.
        assertEquals(9020001, call("startOTABroadcast", "{}").getIntValue("errCode"));
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        assertEquals(0, call("startOTABroadcast", "{}").getIntValue("errCode"));
        assertEquals(0, call("stopOTABroadcast", "{}").getIntValue("errCode"));
    }

    @Test
    public void startOTASendsTheFirmwareWithProgressToSuccess() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        // The listener is registered before connecting so it records the events the upgrade
        // raises.
        Callback[] events = host.call(JL, "registerOTAEvent", "{}");
        connect(device, "{}");
        String path = firmwareFile(3000);
        call("loadFirmware", "{\"filePath\":\"" + path + "\"}");
        Callback[] ota = host.call(JL, "startOTA", "{}");
        // 5000 ms of looper time is enough for the 3000-byte image. Success arrives on ota[0],
        // fail on ota[1] stays empty, and the last progress answer on ota[2] is 100.
        UniHost.idle(5000);
        assertEquals(0, ota[0].last().getIntValue("errCode"));
        assertNull(ota[1].last());
        assertEquals(100f, ota[2].last().getFloatValue("progress"), 0.001);
        assertTrue(ota[2].answers.size() > 1);
        assertEquals("start", events[0].last().getString("event"));
        // The bytes the device collected must equal the file, so no block is lost, repeated or
        // reordered.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), device.firmware.toByteArray());
    }

    @Test
    public void startOTAErrors() throws Exception {
        // The error answers come back synchronously on the fail callback. The checks run in order:
        // initialisation (9020001), then connection (9020008), then firmware (9020011).
        assertEquals(9020001, host.call(JL, "startOTA", "{}")[1].last().getIntValue("errCode"));
        UniHost.bluetoothOn();
        call("initOTA", "{}");
        assertEquals(9020008, host.call(JL, "startOTA", "{}")[1].last().getIntValue("errCode"));
        connect(BleDevice.jl(ADDRESS, "JL_Earphone"), "{}");
        assertEquals(9020011, host.call(JL, "startOTA", "{}")[1].last().getIntValue("errCode"));
        // A filePath given to startOTA is used in place of loadFirmware. A missing file gives a
        // nonzero error and no success answer.
        Callback[] missing = host.call(JL, "startOTA", "{\"filePath\":\"/no/such.ufw\"}");
        assertTrue(missing[1].last().getIntValue("errCode") != 0);
        assertNull(missing[0].last());
    }

    @Test
    public void refusedBlockEndsTheUpgradeWithAnError() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        // The device refuses from its second block on. Only two progress answers arrive before the
        // upgrade fails with 4100.
        device.refuseBlocksFrom = 2;
        connect(device, "{}");
        Callback[] ota = host.call(JL, "startOTA", "{\"filePath\":\"" + firmwareFile(3000) + "\"}");
        UniHost.idle(5000);
        assertNull(ota[0].last());
        assertEquals(4100, ota[1].last().getIntValue("errCode"));
        assertEquals(2, ota[2].answers.size());
    }

    @Test
    public void cancelOTAStopsTheUpgrade() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        connect(device, "{}");
        Callback[] ota = host.call(JL, "startOTA", "{\"filePath\":\"" + firmwareFile(3000) + "\"}");
        // 600 ms lands partway through the transfer. After cancelOTA, the fail callback gets
        // 9020015 and the device holds fewer than 3000 bytes.
        UniHost.idle(600);
        assertEquals(0, call("cancelOTA", "{}").getIntValue("errCode"));
        UniHost.idle(5000);
        assertEquals(9020015, ota[1].last().getIntValue("errCode"));
        assertNull(ota[0].last());
        assertTrue(device.firmware.size() < 3000);
    }

    @Test
    public void releaseOTAClearsStateAndDropsTheLink() throws Exception {
        BleDevice device = BleDevice.jl(ADDRESS, "JL_Earphone");
        connect(device, "{}");
        call("loadFirmware", "{\"filePath\":\"" + firmwareFile(10) + "\"}");
        assertEquals(0, call("releaseOTA", "{}").getIntValue("errCode"));
        // releaseOTA clears the loaded firmware (9020012). It also drops initialisation, so
        // getDeviceInfo answers 9020001 rather than 9020008.
        assertEquals(9020012, call("getFirmwareInfo", "{}").getIntValue("errCode"));
        assertEquals(9020001, call("getDeviceInfo", "{}").getIntValue("errCode"));
        assertTrue(shadowOf(shadowOf(device.device).getBluetoothGatts().get(0)).isClosed());
    }
}
