// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform;

import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import standin.MqttBroker;

public final class IoTPlatform {
    private static volatile IoTLocalHost localHost;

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
}
