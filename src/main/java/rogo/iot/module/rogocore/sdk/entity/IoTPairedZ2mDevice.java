/*
 * Holds a device reported during pairing: uid, name, type, an attribute string, IEEE address, an
 * endpoint count and a map from endpoint number to an int array. The constructor fixes all of
 * these; only productModel is attached later, through its setter. The getSuggess getters return
 * the same type value and the same endpoint map as getDeviceType and getEndpoints.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

public class IoTPairedZ2mDevice {
    private String deviceUid;
    private String deviceName;
    private int deviceType;
    private String attrs;
    private String ieeeAddr;
    private int numberEndpoints;
    /**
     * Kept by reference; numberEndpoints is passed separately and is not compared with this map's
     * size.
     */
    private HashMap<Integer, int[]> endpoints;
    /**
     * Null until setProductModel is called, because the constructor does not take it.
     */
    private IoTProductModel productModel;

    public IoTPairedZ2mDevice(String deviceUid, String deviceName, int deviceType, String attrs, String ieeeAddr,
            int numberEndpoints, HashMap<Integer, int[]> endpoints) {
        this.deviceUid = deviceUid;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.attrs = attrs;
        this.ieeeAddr = ieeeAddr;
        this.numberEndpoints = numberEndpoints;
        this.endpoints = endpoints;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getAttrs() {
        return attrs;
    }

    public String getIeeeAddr() {
        return ieeeAddr;
    }

    public int getNumberEndpoints() {
        return numberEndpoints;
    }

    public HashMap<Integer, int[]> getEndpoints() {
        return endpoints;
    }

    public IoTProductModel getProductModel() {
        return productModel;
    }

    public void setProductModel(IoTProductModel productModel) {
        this.productModel = productModel;
    }

    /**
     * The gateway reports the 16-bit network address as the hex device name; 0 when the name is
     * not 1 to 4 hex digits.
     */
    public int getNwkAddr() {
        // The full-string match rejects null, empty text, five or more digits and non-hex
        // characters before parsing, so parseInt cannot throw and the result stays within 0 to
        // 65535; for example "1a2B" gives 6699 and "12345" gives 0.
        if (deviceName != null && deviceName.matches("[0-9a-fA-F]{1,4}")) {
            return Integer.parseInt(deviceName, 16);
        }
        return 0;
    }

    public int getSuggessDeviceType() {
        return deviceType;
    }

    public HashMap<Integer, int[]> getSuggessEndpoints() {
        return endpoints;
    }
}
