/*
 * Holds the parameters of the set_model_converter request: the annotated ieeeAddr and converter
 * fields carry the values, and device, converterText and handler are kept alongside without
 * annotations.
 */
package jalvelix;

import rogo.iot.module.platform.invoking.IoTInvokingParam;
import rogo.iot.module.platform.invoking.IoTInvokingProperty;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;

class ConverterParam implements IoTInvokingParam {

    @IoTInvokingProperty("ieeeAddr")
    String ieeeAddr;

    @IoTInvokingProperty("converter")
    String converter;
    final IoTPairedZ2mDevice device;
    final String converterText;
    final PairingEventHandler handler;

    ConverterParam(PairingEventHandler handler, IoTPairedZ2mDevice device, String converter) {
        super();
        this.handler = handler;
        this.device = device;
        // converterText and converter hold the same string.
        this.converterText = converter;
        this.ieeeAddr = device.getIeeeAddr();
        this.converter = converter;
    }
}
