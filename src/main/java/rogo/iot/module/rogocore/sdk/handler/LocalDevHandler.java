/*
 * Contract for the local device: its id, a host status check, adding a Zigbee external device by
 * eid, starting BLE direct config, and an authentication callback that register stores and get
 * returns.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface LocalDevHandler {

    String getDeviceId();

    void checkHostStatus();

    void requestAddZbExternalDevice(String eid, RequestCallback<IoTDevice> requestCallback);

    void requestBleDirectConfig();

    void registerAuthenticateCallback(AuthRequestCallback callback);

    AuthRequestCallback getAuthenticateCallback();
}
