/*
 * A mutable device record of identifiers, placement, protocol data and element details, with one
 * derived value: getProductCode turns the productId string into an IoTProductId. Every other
 * method is a plain getter or setter with no checks, and the array and map setters keep the
 * caller's objects rather than copies.
 */
package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

import rogo.iot.module.platform.entity.IoTElementInfo;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;

public class IoTDevice {
    private String uuid;
    /**
     * eid, protocol, deviceMode, cdev and firmVer are ints that stay 0 until set.
     */
    private int eid;
    private String mac;
    private String label;
    private String rootUuid;
    /**
     * Stored as a string; getProductCode reads it, and setProductId accepts values outside the
     * enum.
     */
    private String productId;
    private String groupId;
    private String locationId;
    private String partnerId;
    private String homeId;
    private String userId;
    private int protocol;
    /**
     * The int arrays and the linked device array start null, and the getters return the stored
     * arrays themselves, so edits through a getter change this device.
     */
    private int[] productInfos;
    private int[] features;
    /**
     * addr is an int while nwkAddr is a string; the two are separate fields and nothing keeps them
     * in step.
     */
    private int addr;
    private String nwkAddr;
    private int[] elementIds;
    /**
     * Keyed by Integer and null until set; nothing checks that its keys match elementIds.
     */
    private HashMap<Integer, IoTElementInfo> elementInfos;
    private int deviceMode;
    private int cdev;
    private int firmVer;
    private String[] linkedDevices;

    /**
     * Derived on each call rather than stored: a productId of DQMTZB01000101 gives that constant,
     * while null or any unlisted string gives UNKNOWN, so a change to productId shows up at once.
     */
    public IoTProductId getProductCode() {
        return IoTProductId.fromModelId(productId);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getEid() {
        return eid;
    }

    public void setEid(int eid) {
        this.eid = eid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRootUuid() {
        return rootUuid;
    }

    public void setRootUuid(String rootUuid) {
        this.rootUuid = rootUuid;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getHomeId() {
        return homeId;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int[] getProductInfos() {
        return productInfos;
    }

    public void setProductInfos(int[] productInfos) {
        this.productInfos = productInfos;
    }

    public int[] getFeatures() {
        return features;
    }

    public void setFeatures(int[] features) {
        this.features = features;
    }

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public String getNwkAddr() {
        return nwkAddr;
    }

    public void setNwkAddr(String nwkAddr) {
        this.nwkAddr = nwkAddr;
    }

    public int[] getElementIds() {
        return elementIds;
    }

    public void setElementIds(int[] elementIds) {
        this.elementIds = elementIds;
    }

    public HashMap<Integer, IoTElementInfo> getElementInfos() {
        return elementInfos;
    }

    public void setElementInfos(HashMap<Integer, IoTElementInfo> elementInfos) {
        this.elementInfos = elementInfos;
    }

    public int getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public int getCdev() {
        return cdev;
    }

    public void setCdev(int cdev) {
        this.cdev = cdev;
    }

    public int getFirmVer() {
        return firmVer;
    }

    public void setFirmVer(int firmVer) {
        this.firmVer = firmVer;
    }

    public String[] getLinkedDevices() {
        return linkedDevices;
    }

    public void setLinkedDevices(String[] linkedDevices) {
        this.linkedDevices = linkedDevices;
    }
}
