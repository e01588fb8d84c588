/*
 * Links one device to one group and lists which of that device's element ids take part. The
 * elements array is stored and returned as the same reference, so changing it after setElements
 * also changes this member.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTGroupMember {
    private String uuid;
    private String groupId;
    private String deviceId;
    private int[] elements;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int[] getElements() {
        return elements;
    }

    public void setElements(int[] elements) {
        this.elements = elements;
    }
}
