/*
 * Starts and stops device discovery in two modes, each reporting through a
 * DiscoverySmartDeviceCallback, and can drop its BLE handler. Every start has a matching stop.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;

public interface DiscoverySmartDeviceHandler {

    void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback);

    void stopDiscoveryBleWileDirectPassive();

    void discovery(DiscoverySmartDeviceCallback callback);

    void stopDiscovery();

    void invalidateBleHandler();
}
