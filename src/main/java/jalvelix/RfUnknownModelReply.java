/*
 * Carries a single IoTPairedRfDevice, set once in the constructor and returned as is by getDevice.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

public class RfUnknownModelReply {
    private IoTPairedRfDevice device;

    public RfUnknownModelReply(IoTPairedRfDevice device) {
        this.device = device;
    }

    public IoTPairedRfDevice getDevice() {
        return device;
    }
}
