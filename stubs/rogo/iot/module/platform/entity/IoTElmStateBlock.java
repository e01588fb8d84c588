// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

import java.util.HashMap;
import java.util.Map;

public class IoTElmStateBlock {
    private HashMap<Integer, int[]> states;

    @SuppressWarnings("rawtypes")
    public synchronized Map getStatesNotNull() {
        if (states == null) {
            states = new HashMap<>();
        }
        return states;
    }

    /** Drops the accessory USB device attributes (46080..46095). */
    public synchronized void clearInfoAccessoryUsbDevice() {
        if (states != null) {
            for (int attr = 46080; attr <= 46095; attr++) {
                states.remove(attr);
            }
        }
    }
}
