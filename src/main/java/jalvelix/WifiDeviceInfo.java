/*
 * A mutable bean of a device name, a device id, a MAC string and an int dtype; the strings start
 * null, dtype starts at 0, and the setters accept any value.
 */
package jalvelix;

public class WifiDeviceInfo {
    private String devName;
    private String deviceId;
    private String mac;
    private int dtype;

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDtype() {
        return dtype;
    }

    public void setDtype(int dtype) {
        this.dtype = dtype;
    }
}
