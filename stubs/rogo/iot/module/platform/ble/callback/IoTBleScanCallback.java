// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.ble.callback;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IoTBleScanCallback {
    void onScanStop();

    void onError(int code, String message);

    void onBleDeviceFound(String address, byte addressType, String name, int rssi, List<UUID> services,
            Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturer);

    void onBleDeviceFound(String address, byte addressType, String deviceName, int rssi, byte[] advData);
}
