package jalvelix;

import java.util.UUID;

/**
 * Service UUIDs the SDK's devices advertise over BLE.
 */
public class BleUuids {
    /**
     * The 16-bit value 0xA101 on the Bluetooth base UUID, the form that uuid16 builds.
     */
    public static final UUID WILEDIRECT_SERVICE_UNPROV_ACTIVE = UUID.fromString("0000a101-0000-1000-8000-00805f9b34fb");
}
