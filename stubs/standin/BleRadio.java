// Stand-in for the BLE radio: advertisements queued by tests are heard by scanning IoTBleScanHandlers.
package standin;

import java.util.ArrayList;
import java.util.List;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;

public final class BleRadio {
    private static final List<Object[]> ADVERTS = new ArrayList<>();
    private static final List<IoTBleScanHandler> SCANNERS = new ArrayList<>();

    private BleRadio() {
    }

    /** Puts an advertisement on the air (it stays until clear()); scanning handlers hear it at once. */
    public static void advertise(String address, String name, int rssi, byte[] advData) {
        Object[] ad = {address, name, rssi, advData};
        List<IoTBleScanHandler> now;
        synchronized (BleRadio.class) {
            ADVERTS.add(ad);
            now = new ArrayList<>(SCANNERS);
        }
        for (IoTBleScanHandler h : now) {
            send(h, ad);
        }
    }

    public static synchronized void clear() {
        ADVERTS.clear();
    }

    /** Registers the scanner and replays every advertisement on the air to it. */
    public static void startScan(IoTBleScanHandler handler) {
        List<Object[]> ads;
        synchronized (BleRadio.class) {
            if (!SCANNERS.contains(handler)) {
                SCANNERS.add(handler);
            }
            ads = new ArrayList<>(ADVERTS);
        }
        for (Object[] ad : ads) {
            send(handler, ad);
        }
    }

    public static synchronized void stopScan(IoTBleScanHandler handler) {
        SCANNERS.remove(handler);
    }

    private static void send(IoTBleScanHandler h, Object[] ad) {
        h.deliver((String) ad[0], (String) ad[1], (Integer) ad[2], (byte[]) ad[3]);
    }
}
