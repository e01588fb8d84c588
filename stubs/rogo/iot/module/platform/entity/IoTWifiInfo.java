// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

public class IoTWifiInfo {
    private final int authType;
    private final int rssi;
    private final int freq;

    public IoTWifiInfo(int authType, int rssi, int freq) {
        this.authType = authType;
        this.rssi = rssi;
        this.freq = freq;
    }

    public int getAuthType() {
        return authType;
    }

    public int getRssi() {
        return rssi;
    }

    public int getFreq() {
        return freq;
    }
}
