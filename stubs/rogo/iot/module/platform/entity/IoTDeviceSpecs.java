// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

public class IoTDeviceSpecs {
    private final String mac;
    private final String productId;
    private final int eid;
    private final String label;

    public IoTDeviceSpecs(String mac, String productId, int eid, String label) {
        this.mac = mac;
        this.productId = productId;
        this.eid = eid;
        this.label = label;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public int getEid() {
        return eid;
    }

    public String getLabel() {
        return label;
    }
}
