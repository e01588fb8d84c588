/*
 * A pairing event pairing a model id string with the Z2M device it came with; both are set only by
 * the constructor and have no setters.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;

public class PairedZ2mEvent extends PairingEvent {
    private String modelId;
    private IoTPairedZ2mDevice device;

    public PairedZ2mEvent(String modelId, IoTPairedZ2mDevice device) {
        this.modelId = modelId;
        this.device = device;
    }

    public String getModelId() {
        return modelId;
    }

    public IoTPairedZ2mDevice getDevice() {
        return device;
    }
}
