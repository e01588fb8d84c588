// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

public class IoTDirectDeviceInfo {
    public enum TypeConnect { MESH, WILEDIRECTBLE_ACTIVE, WILEDIRECTLAN }

    private final String mac;
    private final String productId;
    private int rssi;
    private final byte[] advData;
    private final TypeConnect typeConnect;
    private String label;

    public IoTDirectDeviceInfo(String mac, String productId, int rssi, byte[] advData, TypeConnect typeConnect) {
        this.mac = mac;
        this.productId = productId;
        this.rssi = rssi;
        this.advData = advData;
        this.typeConnect = typeConnect;
    }

    public IoTDirectDeviceInfo updateLabel(String label) {
        this.label = label;
        return this;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getAdvData() {
        return advData;
    }

    public TypeConnect getTypeConnect() {
        return typeConnect;
    }

    public String getLabel() {
        return label;
    }
}
