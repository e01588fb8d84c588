/*
 * Reports quick setup by status code, then either a synced device or an error code and message.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface QuickSetupDeviceCallback {

    void onPairingStatus(int status);

    void onDeviceSynced(IoTDevice device);

    void onFailure(int errorCode, String message);
}
