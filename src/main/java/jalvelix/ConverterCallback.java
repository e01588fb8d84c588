/*
 * Completes the set_model_converter request that PairingEventHandler sends for a Z2M device with
 * no matched model. Success reports the stored device to the pairing listener, and failure is only
 * logged.
 */
package jalvelix;

import com.google.gson.Gson;

import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.invoking.IoTInvokingProperty;
import rogo.iot.module.platform.invoking.IoTInvokingPropertyType;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;

class ConverterCallback implements FeatureMethodRequestCallback {

    /**
     * Bound as a short to short-array map property; this class only logs it as JSON.
     */
    @IoTInvokingProperty(value = "endpointInfos", type = IoTInvokingPropertyType.MAP__SHORT_SHORTARRAY)
    HashMap<Integer, int[]> endpointInfos;

    final IoTPairedZ2mDevice device;
    final PairingEventHandler handler;

    ConverterCallback(PairingEventHandler handler, IoTPairedZ2mDevice device) {
        super();
        this.handler = handler;
        this.device = device;
    }

    @Override
    public void onSuccess(int requestId, String method) {
        ILogR.D(new Object[]{"ConfigZigbeeHandlerImpl", "set_model_converter:Success", new Gson().toJson(
                endpointInfos)});
        // The device is reported as it was given, with no product model set by this class.
        handler.callback.onPairedDevice(device);
    }

    @Override
    public void onFailure(int requestId, String method) {
        ILogR.D(new Object[]{"ConfigZigbeeHandlerImpl", "set_model_converter:Failure", requestId, method});
    }

}
