package jalvelix;

import java.util.List;
import java.util.UUID;

/**
 * Reads what the SDK needs from BLE advertising data.
 */
public class BleAdvParser {
    static final String ISSUE = "Discovery and the local hub: DiscoveryHandlerImpl and LocalDeviceHandlerImpl work";

    public static List<UUID> parseServiceUuids(byte[] advData) {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static String parseProductIdFromName(String name) {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static String parseProductIdFromAdv(byte[] advData, boolean provisioned) {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static String parseMeshProductId(String name, byte[] advData, boolean unprovisioned) {
        throw new UnsupportedOperationException(ISSUE);
    }
}
