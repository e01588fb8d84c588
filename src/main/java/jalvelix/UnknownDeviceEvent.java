/*
 * A pairing event carrying one IoTZigbeeDevice, set by the constructor and returned as is.
 */
package jalvelix;

import rogo.iot.module.platform.entity.IoTZigbeeDevice;

public class UnknownDeviceEvent extends PairingEvent {
    private IoTZigbeeDevice device;

    public UnknownDeviceEvent(IoTZigbeeDevice device) {
        this.device = device;
    }

    public IoTZigbeeDevice getDevice() {
        return device;
    }
}
