/*
 * Describes one infrared protocol entry: a protocol number, a device type, a manufacturer code, an
 * attribute id array and a list of int arrays, one per attribute entry. Nothing is validated or
 * copied: both the array and the list are kept by reference, and each stays null until its setter
 * runs, so callers must check before iterating.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;

public class IoTIrProtocolInfo {
    private int irp;
    private int deviceType;
    private int manufacturer;
    private int[] attrs;
    private ArrayList<int[]> attrInfos;

    public int getIrp() {
        return irp;
    }

    public void setIrp(int irp) {
        this.irp = irp;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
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

    public ArrayList<int[]> getAttrInfos() {
        return attrInfos;
    }

    public void setAttrInfos(ArrayList<int[]> attrInfos) {
        this.attrInfos = attrInfos;
    }
}
