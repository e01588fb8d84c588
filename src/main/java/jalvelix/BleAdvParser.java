package jalvelix;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rogo.iot.module.utils.ByteUtil;

/**
 * Reads what the SDK needs from BLE advertising data: a run of structures, each a length byte
 * (counting the type and the data), an AD type byte, then the data. Multi-byte fields are
 * little-endian, as on the air.
 */
public class BleAdvParser {
    /** A name that ends with "_" and the product id. */
    private static final Pattern NAME_PRODUCT_ID = Pattern.compile("^.+_([0-9A-Z]{16,17})$");

    /** The data of every structure of this AD type, in order; parsing stops at a zero length or a cut structure. */
    static List<byte[]> structures(byte[] advData, int type) {
        List<byte[]> found = new ArrayList<>();
        for (int i = 0; i < advData.length; ) {
            int len = advData[i] & 0xff;
            // A structure covers bytes i..i+len, so i+len must stay inside the array. Example:
            // length 10, i 7, len 3 ends at byte 10, and the structure is dropped.
            if (len == 0 || i + len >= advData.length) {
                break;
            }
            if ((advData[i + 1] & 0xff) == type) {
                // Copies the len-1 data bytes that follow the type byte.
                found.add(Arrays.copyOfRange(advData, i + 2, i + 1 + len));
            }
            i += len + 1;
        }
        return found;
    }

    /** The 16-bit (types 2, 3) and 128-bit (types 6, 7) service UUIDs advertised. */
    public static List<UUID> parseServiceUuids(byte[] advData) {
        List<UUID> uuids = new ArrayList<>();
        for (int type = 2; type <= 7; type++) {
            for (byte[] data : structures(advData, type)) {
                if (type <= 3) {
                    // An odd trailing byte is ignored.
                    for (int i = 0; i + 1 < data.length; i += 2) {
                        // Little-endian: the bytes 0x0F 0x18 give 0x180F.
                        uuids.add(uuid16(((data[i + 1] & 0xff) << 8) | (data[i] & 0xff)));
                    }
                } else if (type >= 6) {
                    for (int i = 0; i + 15 < data.length; i += 16) {
                        byte[] be = new byte[16];
                        for (int k = 0; k < 16; k++) {
                            // Reversing the 16 bytes turns the air's little-endian order into the
                            // big-endian order that UUID's two longs take.
                            be[k] = data[i + 15 - k];
                        }
                        ByteBuffer buffer = ByteBuffer.wrap(be);
                        uuids.add(new UUID(buffer.getLong(), buffer.getLong()));
                    }
                }
            }
        }
        return uuids;
    }

    /** A 16-bit UUID on the Bluetooth base UUID. */
    static UUID uuid16(int value) {
        // Example: 0x180F gives 0000180f-0000-1000-8000-00805f9b34fb.
        return new UUID(((long) value << 32) | 0x1000L, 0x800000805f9b34fbL);
    }

    public static String parseProductIdFromName(String name) {
        // A null name gives null.
        Matcher matcher = name == null ? null : NAME_PRODUCT_ID.matcher(name);
        return matcher != null && matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * The product id of a wile-direct device in its manufacturer data (type 0xFF): company id
     * (2 bytes), flags (bit 0 set once provisioned), the 8-byte product id, read as lowercase
     * hex. Only a record whose provisioned flag matches is read.
     */
    public static String parseProductIdFromAdv(byte[] advData, boolean provisioned) {
        for (byte[] data : structures(advData, 0xFF)) {
            // Bytes 0-1 (the company id) are not checked. A record needs 11 bytes to hold the
            // flags and the id.
            if (data.length >= 11 && ((data[2] & 1) == 1) == provisioned) {
                return ByteUtil.bytesToHex(Arrays.copyOfRange(data, 3, 11));
            }
        }
        return null;
    }

    /**
     * The product id of a mesh device: the first 8 bytes of the device UUID in the service data
     * (type 0x16) of the mesh provisioning service 0x1827 (unprovisioned) or the proxy service
     * 0x1828, read as uppercase hex, the form of the catalogue's mesh model ids.
     */
    public static String parseMeshProductId(String name, byte[] advData, boolean unprovisioned) {
        int service = unprovisioned ? 0x1827 : 0x1828;
        for (byte[] data : structures(advData, 0x16)) {
            // The service UUID is little-endian in bytes 0-1; the 8 product bytes follow it.
            if (data.length >= 10 && (((data[1] & 0xff) << 8) | (data[0] & 0xff)) == service) {
                return ByteUtil.bytesToHex(Arrays.copyOfRange(data, 2, 10)).toUpperCase();
            }
        }
        return null;
    }
}
