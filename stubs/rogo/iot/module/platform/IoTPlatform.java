// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform;

import java.util.function.Consumer;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import standin.MqttBroker;

public final class IoTPlatform {
    private static volatile IoTLocalHost localHost;
    private static volatile Consumer<IoTDirectDeviceInfo> lanDeviceListener;

    private IoTPlatform() {
    }

    public static IoTRunnableHandler facRunnableHandler() {
        return new IoTRunnableHandler();
    }

    public static IoTBleScanHandler facBleScanHandler() {
        return new IoTBleScanHandler();
    }

    public static IoTMqttHandler getServiceMqttHandler() {
        return MqttBroker.get().newClient();
    }

    public static IoTLocalHost getLocalHost() {
        return localHost;
    }

    public static void setLocalHost(IoTLocalHost host) {
        localHost = host;
    }

    /** The service listens here for the direct devices the host finds on the LAN. */
    public static void setLanDeviceListener(Consumer<IoTDirectDeviceInfo> listener) {
        lanDeviceListener = listener;
    }

    /** The host reports a direct device it found on the LAN. */
    public static void reportLanDevice(IoTDirectDeviceInfo device) {
        Consumer<IoTDirectDeviceInfo> listener = lanDeviceListener;
        if (listener != null) {
            listener.accept(device);
        }
    }
}
