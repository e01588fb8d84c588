// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.mqtt;

/** MQTT client; the stand-in implementation is standin.MqttBroker's client. */
public interface IoTMqttHandler {
    void connect(String clientId, String serverUri, String userName, String password, String mqttUsername);

    void registerConnectionCallback(IoTMqttConnectionCallback callback);

    void subcribeTopic(String topicFilter, IoTMqttSubcribeCallback callback);

    boolean publishMsg(String topic, byte[] payload, boolean retained);

    boolean isReady();

    void checkKeepConnection();

    void disconnect();

    void close();
}
