/*
 * Mutable record for one group: identifier, label, description, an integer type and the id of the
 * location it belongs to. Each field has a plain getter and setter with no checks or defaults, so
 * unset strings stay null and type stays 0 until set. GroupHandler creates, updates and lists
 * these.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTGroup {
    private String uuid;
    private String label;
    private String desc;
    private int type;
    private String locationId;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }
}
