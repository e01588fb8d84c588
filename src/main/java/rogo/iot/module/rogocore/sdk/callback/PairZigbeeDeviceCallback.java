/*
 * Reports pairing: a status code, a paired Zigbee or Z2M device through two overloads, an unknown
 * device's address, name and manufacturer, or no pairing at all.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

public interface PairZigbeeDeviceCallback {

    void onPairingStatus(int status);

    void onPairedDevice(IoTPairedZigbeeDevice device);

    void onPairedDevice(IoTPairedZ2mDevice device);

    void onPairedUnknownDevice(String ieeeAddr, String name, String manufacturer);

    void onNotDevicePaired();
}
