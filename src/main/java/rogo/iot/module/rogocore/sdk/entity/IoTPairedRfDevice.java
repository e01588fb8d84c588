/*
 * Snapshot of a device paired over RF: network address, device type, manufacturer code and name,
 * model, version code, attribute list and assigned device id. Every value is fixed by the single
 * constructor and there are no setters. The attrs array is kept and returned by reference, so its
 * contents can still be changed by whoever holds it.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTPairedRfDevice {
    private int nwkAddr;
    private int deviceType;
    private int manufacturerCode;
    private String model;
    private String manufacturer;
    private int versionCode;
    private int[] attrs;
    private String deviceId;

    /**
     * Arguments are stored exactly as given, with no null, range or length checks.
     */
    public IoTPairedRfDevice(int nwkAddr, int deviceType, int manufacturerCode, String model, String manufacturer, int versionCode, int[] attrs, String deviceId) {
        this.nwkAddr = nwkAddr;
        this.deviceType = deviceType;
        this.manufacturerCode = manufacturerCode;
        this.model = model;
        this.manufacturer = manufacturer;
        this.versionCode = versionCode;
        this.attrs = attrs;
        this.deviceId = deviceId;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int[] getAttrs() {
        return attrs;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
