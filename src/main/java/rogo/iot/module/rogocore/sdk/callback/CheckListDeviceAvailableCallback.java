/*
 * Receives, in one call, a collection of devices reported as available.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface CheckListDeviceAvailableCallback {

    void onDeviceAvailable(Collection<IoTDevice> devices);
}
