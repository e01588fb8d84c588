/*
 * Mutable description of a product model: a string id, a display name, integer codes for protocol,
 * device type, subtype and manufacturer, and two attribute arrays. IoTPairedZigbeeDevice receives
 * one in its constructor, and IoTPairedZ2mDevice has one attached later through setProductModel.
 * The arrays are stored and returned as the same reference, and an unset array is null rather than
 * empty.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTProductModel {
    private String modelId;
    private String name;
    private int protocol;
    private int devType;
    private int devSubType;
    private int manufacturer;
    private int[] attrs;
    /**
     * Kept apart from attrs; nothing here requires either array to be contained in the other.
     */
    private int[] eventAttrs;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int getDevSubType() {
        return devSubType;
    }

    public void setDevSubType(int devSubType) {
        this.devSubType = devSubType;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int[] getAttrs() {
        return attrs;
    }

    public void setAttrs(int[] attrs) {
        this.attrs = attrs;
    }

    public int[] getEventAttrs() {
        return eventAttrs;
    }

    public void setEventAttrs(int[] eventAttrs) {
        this.eventAttrs = eventAttrs;
    }
}
