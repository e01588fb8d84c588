// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.utils;

/** Byte conversions, all big-endian, hex in lowercase. */
public final class ByteUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtil() {
    }

    public static String byteToHex(byte b) {
        return new String(new char[] {HEX[(b >> 4) & 0xf], HEX[b & 0xf]});
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /** Null gives null; an odd trailing digit is ignored. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static byte getUByte(int v) {
        return (byte) (v & 0xff);
    }

    public static int getUByte2Int(byte b) {
        return b & 0xff;
    }

    public static int getUShort(byte hi, byte lo) {
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    public static byte getUShortB0(int v) {
        return (byte) ((v >> 8) & 0xff);
    }

    public static byte getUShortB1(int v) {
        return (byte) (v & 0xff);
    }

    public static byte[] shortToBytes(int v) {
        return new byte[] {getUShortB0(v), getUShortB1(v)};
    }

    public static byte[] intToBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] longToBytes(long v) {
        byte[] out = new byte[8];
        for (int i = 7; i >= 0; i--) {
            out[i] = (byte) v;
            v >>= 8;
        }
        return out;
    }

    public static int[] intToShort(int v) {
        return new int[] {(v >>> 16) & 0xffff, v & 0xffff};
    }

    public static int bytesToInt(byte[] b) {
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /** Unsigned value of the first 4 bytes. */
    public static long bytesToULong(byte[] b) {
        return bytesToInt(b) & 0xffffffffL;
    }

    public static int combineShortToInt(int hi, int lo) {
        return (hi << 16) | (lo & 0xffff);
    }

    public static String getBinary(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 1);
        }
        return sb.toString();
    }

    public static String getShortHex(int v) {
        return byteToHex(getUShortB0(v)) + byteToHex(getUShortB1(v));
    }
}
