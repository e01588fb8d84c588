/*
 * Mutable record of an infrared remote attached to a device: its own uuid, the id of the device it
 * belongs to, a display label, and integer type, brand and index codes. ControlTest stores a cloud
 * record whose keys match these six field names and reads the label back through
 * ControlHandler.getDeviceRemote.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTIrRemote {
    private String uuid;
    private String deviceId;
    private String label;
    private int type;
    private int brand;
    private int index;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBrand() {
        return brand;
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
