/*
 * Snapshot of a Zigbee device after pairing: network address, MAC text, a model id string, the
 * resolved product model and a version code. The constructor parameter called model fills
 * ioTProductModel, while modelId is the separate string id. None of the arguments is validated,
 * and there are no setters.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTPairedZigbeeDevice {
    private int nwkAddr;
    private String mac;
    private String modelId;
    private IoTProductModel ioTProductModel;
    private int versionCode;

    public IoTPairedZigbeeDevice(int nwkAddr, String mac, String modelId, IoTProductModel model, int versionCode) {
        this.nwkAddr = nwkAddr;
        this.mac = mac;
        this.modelId = modelId;
        this.ioTProductModel = model;
        this.versionCode = versionCode;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }

    public String getMac() {
        return mac;
    }

    public String getModelId() {
        return modelId;
    }

    public IoTProductModel getIoTProductModel() {
        return ioTProductModel;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
