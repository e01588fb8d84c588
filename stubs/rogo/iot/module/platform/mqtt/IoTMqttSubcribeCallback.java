// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.mqtt;

public interface IoTMqttSubcribeCallback {
    void onMqttMsg(String topic, byte[] payload);

    void onSubcribeError(String topic, String message);
}
