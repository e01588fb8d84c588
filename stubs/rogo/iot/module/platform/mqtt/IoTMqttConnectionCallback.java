// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.mqtt;

@FunctionalInterface
public interface IoTMqttConnectionCallback {
    void onStatusChanged(IoTMqttStatus status);
}
