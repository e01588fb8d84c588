/*
 * Mutable record of a smart entry: string uuid, integer smid, label, type, subtype and index, with
 * no checks. In ControlTest, activating scene-1, whose synced smid is 7, leaves SCENE 7 in the
 * light's state, so smid is the number that reaches the device.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

public class IoTSmart {
    private String uuid;
    private int smid;
    private String label;
    private int type;
    private int subType;
    private int index;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getSmid() {
        return smid;
    }

    public void setSmid(int smid) {
        this.smid = smid;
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

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
