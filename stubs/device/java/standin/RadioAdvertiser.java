/*
 * 手机蓝牙控制器广播部分的替身（stand-in），在 Robolectric 的 ShadowBluetoothLeAdvertiser 上：
 * 原影子只记下广播数据，这里再像控制器一样应答广播已启动。
 */
package standin;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@Implements(BluetoothLeAdvertiser.class)
public class RadioAdvertiser extends ShadowBluetoothLeAdvertiser {

    @Implementation
    @Override
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseCallback callback) {
        super.startAdvertising(settings, advertiseData, callback);
        // Every start is reported as a success with the requested settings, whereas Android calls
        // onStartFailure when a start fails, for example when the advertising data is too large.
        new Handler(Looper.getMainLooper()).post(() -> callback.onStartSuccess(settings));
    }
}
