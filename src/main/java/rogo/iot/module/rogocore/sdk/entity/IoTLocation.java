/*
 * Plain record of a location's uuid, label and description, with getters and setters and no
 * checks, so unset fields stay null. LocationHandler creates, updates, lists and returns these
 * objects.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTLocation {
    private String uuid;
    private String label;
    private String desc;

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
}
