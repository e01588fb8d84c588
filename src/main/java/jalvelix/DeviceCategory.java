/*
 * Integer values for a device's cdev field; the private constructor stops anyone making an
 * instance.
 */
package jalvelix;

/** Values of IoTDevice.cdev. */
public final class DeviceCategory {
    public static final int ZIGBEE = 1;
    public static final int ZIGBEE_Z2M = 2;

    private DeviceCategory() {
    }
}
