// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform;

public final class ILogR {
    private static volatile boolean enabled = true;

    private ILogR() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void D(Object... args) {
        if (!enabled) {
            return;
        }
        StringBuilder sb = new StringBuilder("D/");
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(args[i]);
            }
        }
        System.out.println(sb);
    }

    public static void E(String tag, String msg, Exception e) {
        System.err.println("E/" + tag + " " + msg + (e != null ? " " + e : ""));
    }
}
