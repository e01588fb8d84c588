/*
 * Exposes the local host held by CoreService; its device id, status check and BLE direct-config
 * request are passed straight to it. requestAddZbExternalDevice() turns the host's specs for an
 * external device into a DeviceEntity and saves it through the data service. Once the save
 * succeeds, it tells the host the device was added. It also keeps one authentication callback for
 * other code to fetch.
 */
package jalvelix;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;

public class LocalDeviceHandlerImpl implements LocalDevHandler
{
    private final String logTag = "LocalDeviceHandlerImpl";
    private CoreService service;
    public LocalDeviceHandlerImpl(CoreService service)
    {
        this.service = service;
    }

    @Override
    public String getDeviceId()
    {
        return this.service.getLocalHost().getLocalDevUuid();
    }

    @Override
    public void checkHostStatus()
    {
        this.service.getLocalHost().checkDeviceStatus();
    }

    @Override
    public void requestAddZbExternalDevice(String eid, RequestCallback<IoTDevice> requestCallback)
    {
        // If the host has no specs for this eid, the callback hears a failure.
        final IoTDeviceSpecs specInfo = service.getLocalHost().getExtDeviceSpecInfo(eid);
        if(specInfo != null) {
            // The new record belongs to the current home and user and gets fresh empty event
            // attributes and fixed network address and mode values. It goes into the default
            // location rather than the current one.
            final DeviceEntity add = DeviceRecordFactory.create(specInfo);
            add.setEventAttributes(new EventAttributes());
            add.setHomeId(AppContext.getHomeId());
            add.setUserId(AppContext.getUserId());
            add.setNwkAddr("0001");
            add.setDeviceMode(1);
            add.setLocationId(this.service.getDefaultLocationId());
            // startTime is taken before the save and is only logged on success.
            final long startTime = System.currentTimeMillis();
            this.service.getDataService().addDevice(add, new DbCallback<DeviceEntity>() {
                @Override
                public void onSuccess(DeviceEntity device) {
                    ILogR.D(new Object[]{logTag,"addDevice Usb Zigbee Success ", startTime});
                    // The host is given the saved device's MAC, uuid and eid before the caller
                    // hears success, so the host already knows the device when the caller acts on
                    // it.
                    LocalDeviceHandlerImpl.this.service.getLocalHost().onExtDeviceAdded(device.getMac(), device.getUuid(), device.getEid(), true);
                    requestCallback.onSuccess(device);
                }

                @Override
                public void onFailure(int errorCode, String errorMassage) {
                    ILogR.D(new Object[]{logTag,"addDevice Usb Zigbee failure", errorMassage});
                    requestCallback.onFailure(errorCode, errorMassage);
                }
            });
        }
        else
        {
            requestCallback.onFailure(-1, "no specs for external device " + eid);
        }
    }


    /**
     * Holds only the last callback registered; each register replaces it, and the getter returns
     * null until one is set.
     */
    private AuthRequestCallback authCallback;
    @Override
    public void requestBleDirectConfig()
    {
        this.service.getLocalHost().requestBleDirectConfig();
    }

    @Override
    public void registerAuthenticateCallback(AuthRequestCallback callback)
    {
        this.authCallback = callback;
    }

    @Override
    public AuthRequestCallback getAuthenticateCallback()
    {
        return this.authCallback;
    }
}
