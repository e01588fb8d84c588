/*
 * Handles replies and status updates for one pairing session. A PairingEvent reply becomes a
 * paired, unknown or Z2M device report to the listener, and status updates become pairing status
 * or a not-paired report on timeout. The handler's pairCallback is used as the session-open flag
 * and is cleared when the session ends, and the handler's statusCode receives each status. A Z2M
 * device with no known model gets a stored default chosen by its suggested type; otherwise a
 * converter request goes to the root device, and ConverterCallback makes the report.
 */
package jalvelix;

import com.google.gson.Gson;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTZigbeeDevice;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.utils.ByteUtil;

class PairingEventHandler extends AckReplyCallback<PairingEvent> {

    /**
     * The listener given at creation receives device reports, while pairing status updates go
     * through handler.pairCallback.
     */
    final PairZigbeeDeviceCallback callback;
    final String rootUuid;
    final ConfigZigbeeDeviceHandlerImpl handler;

    PairingEventHandler(ConfigZigbeeDeviceHandlerImpl handler, long timeoutMillis, int retries, PairZigbeeDeviceCallback
            callback, String rootUuid) {
        super(timeoutMillis, retries);
        this.handler = handler;
        this.callback = callback;
        this.rootUuid = rootUuid;
    }

    @Override
    public void handleEvent(PairingEvent event) {
        // Events after a stop or after the session has ended are ignored.
        if (handler.pairCallback == null) {
            return;
        }
        // Any single event ends the session, including an unknown or unmatched one; cleared before
        // the listener runs so that a pairing started from inside the listener is kept.
        handler.pairCallback = null;
        if (event instanceof PairedProductEvent) {
            final PairedProductEvent productEvent = (PairedProductEvent) event;
            // The stored model is passed on as found, including null when the id is not in the
            // store.
            final ProductModel productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                    productEvent.getModelId());
            ILogR.D(new Object[]{"ConfigZigbeeHandlerImpl", "ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED: ", productEvent.getNwkAddr(),
                    productEvent.getModelId(), productEvent.getVersionCode(), new Gson().toJson(productModel)});
            callback.onPairedDevice(new IoTPairedZigbeeDevice(productEvent.getNwkAddr(), productEvent.getMac(),
                    productEvent.getModelId(), productModel, productEvent.getVersionCode()));
        } else if (event instanceof UnknownDeviceEvent) {
            final IoTZigbeeDevice device = ((UnknownDeviceEvent) event).getDevice();
            // The IEEE address bytes are reported as a hex string.
            callback.onPairedUnknownDevice(ByteUtil.bytesToHex(device.getIeeeAddr()), device.getName(),
                    device.getManufacturer());
        } else if (event instanceof PairedZ2mEvent) {
            final PairedZ2mEvent pairedEvent = ((PairedZ2mEvent) event);
            final IoTPairedZ2mDevice pairedZ2mDevice = pairedEvent.getDevice();
            ILogR.D(new Object[]{"ConfigZigbeeHandlerImpl", "pairedZ2mDevice:", new Gson().toJson(pairedZ2mDevice)});
            // A Z2M device that reports a model id found in the store uses that model; otherwise a
            // default model is picked by its suggested device type.
            final ProductModel reportedModel = pairedEvent.getModelId() == null ? null : (ProductModel) AppContext.getDataStore()
                    .getItem(ProductModel.class, "modelId", pairedEvent.getModelId());
            if (reportedModel != null) {
                pairedZ2mDevice.setProductModel(reportedModel);
                callback.onPairedDevice(pairedZ2mDevice);
            } else {
                // pick a default product model by the suggested device type
                ProductModel productModel = null;
                // Types 33 and 34 share one model; any type not listed leaves productModel null.
                if (pairedZ2mDevice.getSuggessDeviceType() == 21) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C2A02006B");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 37) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C4A02006E");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 31) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C3E02006C");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 33 ||
                        pairedZ2mDevice.getSuggessDeviceType() == 34) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C4202006D");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 30) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C3C02006E");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 3) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C0602006B");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 4) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C0802006F");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 2) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C0402006C");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 32) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C4002006D");
                } else if (pairedZ2mDevice.getSuggessDeviceType() == 12) {
                    productModel = (ProductModel) AppContext.getDataStore().getItem(ProductModel.class, "modelId",
                            "0000080C1802006F");
                }
                if (productModel != null) {
                    ILogR.D(new Object[]{"ConfigZigbeeHandlerImpl", "pairedZ2mDevice:foundProduct", new Gson().toJson(productModel)});
                    pairedZ2mDevice.setProductModel(productModel);
                    callback.onPairedDevice(pairedZ2mDevice);
                } else {
                    // The converter text is read from SmartSdk.testFileZ2MJson, and the request is
                    // sent only when that text could be read.
                    final String converter = ConfigZigbeeDeviceHandlerImpl.readStreamToString(SmartSdk.testFileZ2MJson);
                    if (converter != null) {
                        // The request goes to the root device with a 5000 ms timeout, and
                        // ConverterCallback reports the device when it succeeds.
                        SmartSdk.featureHandler().runFeatureMethod(
                                true, rootUuid, 32864, "set_model_converter", new ConverterParam(
                                        this, pairedZ2mDevice, converter), 5000L,
                                new ConverterCallback(this, pairedZ2mDevice));
                    }
                }
            }
        }
    }

    @Override
    public void onStatus(int status, IoTAckStatus ackStatus, int deviceType) {
        ILogR.D(new Object[]{"ConfigZigbeeHandlerImpl", "startPairingMode:onStatus", ackStatus, "statusCode", deviceType});
        // The status is stored on every update so that stopPairZigbeeDevice can pass the latest
        // one to the gateway.
        handler.statusCode = status;
        if (ackStatus == IoTAckStatus.Timeout) {
            // Cleared before the listener runs so that a pairing started from inside it is kept;
            // stopPairZigbeeDevice removes the task, so a stopped session never times out.
            handler.pairCallback = null;
            callback.onNotDevicePaired();

        } else if (ackStatus == IoTAckStatus.RepliedStatusSuccess) {
            // Successful replies with codes 1, 2 or 3 are forwarded as pairing status; other codes
            // are ignored.
            switch (deviceType) {
                case 1: {
                    handler.pairCallback.onPairingStatus(1);
                    break;
                }
                case 2: {
                    handler.pairCallback.onPairingStatus(2);
                    break;
                }
                case 3: {
                    handler.pairCallback.onPairingStatus(3);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

}
