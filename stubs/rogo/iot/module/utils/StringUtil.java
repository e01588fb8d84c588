// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.utils;

public final class StringUtil {
    private StringUtil() {
    }

    /** 32 hex chars to the dashed 8-4-4-4-12 form; other lengths come back unchanged. */
    public static String getUuidFromStringWithoutDash(String s) {
        if (s == null || s.length() != 32) {
            return s;
        }
        return s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-"
                + s.substring(16, 20) + "-" + s.substring(20);
    }
}
