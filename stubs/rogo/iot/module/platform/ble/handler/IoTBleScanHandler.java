// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.ble.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import standin.BleRadio;

/** BLE scanner over the stand-in radio; results arrive synchronously on the advertiser's or scan()'s thread. */
public class IoTBleScanHandler {
    private final List<IoTBleScanCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean scanning;

    public void addCallback(IoTBleScanCallback callback) {
        callbacks.add(callback);
    }

    public void scan() {
        scanning = true;
        BleRadio.startScan(this);
    }

    public void stop() {
        boolean was = scanning;
        scanning = false;
        BleRadio.stopScan(this);
        if (was) {
            for (IoTBleScanCallback cb : callbacks) {
                cb.onScanStop();
            }
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Called by the radio for each advertisement heard while scanning. */
    public void deliver(String address, String name, int rssi, byte[] advData) {
        if (!scanning) {
            return;
        }
        for (IoTBleScanCallback cb : callbacks) {
            cb.onBleDeviceFound(address, (byte) 0, name, rssi, advData == null ? null : advData.clone());
        }
    }
}
