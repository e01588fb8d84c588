// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

public class IoTZigbeeDevice {
    private final int nwkAddr;
    private final byte[] ieeeAddr;
    private final int endpointCount;
    private String name;
    private String manufacturer;
    private int profileId;
    private int status;
    private int deviceVersion;
    private int manufacturerCode;
    private IoTZigbeeEndpoint[] endpoints;

    public IoTZigbeeDevice(int nwkAddr, byte[] ieeeAddr, int endpointCount) {
        this.nwkAddr = nwkAddr;
        this.ieeeAddr = ieeeAddr;
        this.endpointCount = endpointCount;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }

    public byte[] getIeeeAddr() {
        return ieeeAddr;
    }

    public int getEndpointCount() {
        return endpointCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(int manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public IoTZigbeeEndpoint[] getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(IoTZigbeeEndpoint[] endpoints) {
        this.endpoints = endpoints;
    }
}
