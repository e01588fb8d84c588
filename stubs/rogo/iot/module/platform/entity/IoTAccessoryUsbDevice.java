// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.entity;

public class IoTAccessoryUsbDevice {
    private String productId;

    public IoTAccessoryUsbDevice(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
