// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.mqtt;

public enum IoTMqttStatus { Connected, ConnectionLost, Reconnecting }
