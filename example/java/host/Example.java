/*
 * 启动示例：在 Robolectric 下做宿主的部分，像页面一样调用两个模块，打印每次回调的JSON。
 * 运行：mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import standin.BleDevice;

/**
 * The run drives both modules in the order a page would use them, and it checks nothing. Read the
 * printed answers to follow the flow. Each UniHost.idle moves the Robolectric main looper forward
 * so that callbacks the modules posted get to run before the next step.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // UniHost resolves package.json against the JVM working directory, so the run must start
        // from the directory that holds that file.
        UniHost host = new UniHost(app);
        // The print flag is read on every answer, so setting it here prints each callback that
        // follows.
        host.print = true;
        UniHost.bluetoothOn();

        // 杰理OTA
        String jlFile = write(app, "jl.ufw", jlFirmware(3000));
        // The event listener is registered first so that it is already in place when later calls
        // raise events.
        host.call("JL-OTA", "registerOTAEvent", "{}");
        host.call("JL-OTA", "initOTA", "{\"config\":{\"bleIntervalMs\":20}}");
        host.value("JL-OTA", "getSDKVersion");
        host.call("JL-OTA", "loadFirmware", "{\"filePath\":\"" + jlFile + "\"}");
        host.call("JL-OTA", "getFirmwareInfo", "{}");
        BleDevice.jl("11:22:33:44:55:66", "JL_Earphone").advertise();
        host.call("JL-OTA", "scanStart", "{\"timeout\":1000}");
        UniHost.idle(1000);
        // parseScanRecord is called after the scan because it looks up an address from that scan.
        host.call("JL-OTA", "parseScanRecord", "{\"address\":\"11:22:33:44:55:66\"}");
        host.call("JL-OTA", "connectDevice", "{\"address\":\"11:22:33:44:55:66\"}");
        UniHost.idle(100);
        host.call("JL-OTA", "getDeviceInfo", "{}");
        UniHost.idle(100);
        host.call("JL-OTA", "startOTA", "{}");
        // The 2000 ms idle gives the 3000-byte image time to transfer and report its progress
        // before the link is dropped.
        UniHost.idle(2000);
        host.call("JL-OTA", "disconnectDevice", "{}");
        UniHost.idle(100);

        // WSOTA
        String wsFile = write(app, "ws.bin", wsFirmware(200));
        host.call("WS-OTA", "registerOTAEvent", "{}");
        host.call("WS-OTA", "initOTA", "{}");
        host.value("WS-OTA", "getWorkModeConstants");
        host.call("WS-OTA", "loadFirmware", "{\"filePath\":\"" + wsFile + "\"}");
        host.call("WS-OTA", "getFirmwareInfo", "{}");
        // Going by WSOTAModuleTest, the arguments after the name are the app version, the stack
        // version and the work mode.
        BleDevice.ws("AA:BB:CC:DD:EE:01", "WS_Light", 0x0102, 0x0003, 0).advertise();
        host.call("WS-OTA", "scanStart", "{}");
        UniHost.idle(100);
        host.call("WS-OTA", "connectDevice", "{\"address\":\"AA:BB:CC:DD:EE:01\"}");
        UniHost.idle(100);
        host.call("WS-OTA", "getDeviceInfo", "{}");
        host.call("WS-OTA", "startUpdate", "{\"mode\":1}");
        UniHost.idle(1000);
        host.call("WS-OTA", "otaBeaconStart", "{}");
        UniHost.idle(100);
        host.call("WS-OTA", "otaBeaconStop", "{}");
        host.call("WS-OTA", "disconnectDevice", "{}");
        UniHost.idle(100);
    }

    /**
     * Writes into the app's private files directory and overwrites any file with the same name.
     * The absolute path it returns is spliced straight into the filePath JSON.
     */
    public static String write(Application app, String name, byte[] data) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getAbsolutePath();
    }

    /**
     * Each byte follows a known pattern so a copy can be compared byte for byte. The cast keeps
     * only the low 8 bits, so at i = 40 the value 280 is stored as 24.
     */
    public static byte[] jlFirmware(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /** WSOTA替身的固件：16字节头（"WSOT"、类型、加密、版本、产品ID、厂商ID、总字节数）加内容 */
    public static byte[] wsFirmware(int bodySize) {
        // The header sizes add up to 16: 4 + 1 + 1 + 2 + 2 + 2 + 4. With little-endian order, the
        // version 0x0103 is stored as 03 01. The last header field holds the whole image length,
        // so a 100-byte body gives 116.
        ByteBuffer image = ByteBuffer.allocate(16 + bodySize).order(ByteOrder.LITTLE_ENDIAN);
        image.put("WSOT".getBytes()).put((byte) 1).put((byte) 0).putShort((short) 0x0103)
                .putShort((short) 0x1234).putShort((short) 0x5678).putInt(16 + bodySize);
        // The body follows the pattern i * 3 truncated to a byte. A caller can then compare a
        // received image against a fresh wsFirmware(bodySize).
        for (int i = 0; i < bodySize; i++) {
            image.put((byte) (i * 3));
        }
        return image.array();
    }
}
