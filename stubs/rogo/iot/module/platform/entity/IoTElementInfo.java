// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

public class IoTElementInfo {
    private int[] attrs;
    private String label;

    public IoTElementInfo() {
    }

    public IoTElementInfo(int[] attrs) {
        this.attrs = attrs;
    }

    public int[] getAttrs() {
        return attrs;
    }
}
