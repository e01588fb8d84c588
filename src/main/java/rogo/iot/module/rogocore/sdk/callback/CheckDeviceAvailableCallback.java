/*
 * Receives a single yes-or-no answer on whether a device is available.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface CheckDeviceAvailableCallback {

    void onDeviceAvailable(boolean available);
}
