/*
 * Declares how a caller checks gateways, pairs Zigbee devices, syncs paired devices to the cloud
 * and lists supported product ids. Each method that takes a callback returns void and reports its
 * outcome through that callback, while the cancel and stop methods take no callback. The
 * quick-pair method takes the pairing inputs (deviceId, duration) and the sync inputs (groupId,
 * name, elementProductId) in one call, plus its own timeoutSec.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

public interface ConfigZigbeeDeviceHandler {

    void checkZigbeeGatewayAvailable(CheckDeviceAvailableCallback IoTGatewayAvailableCallback);

    void checkGatewayAvailable(int timeout, CheckListDeviceAvailableCallback IoTGatewayAvailableCallback);

    void cancelCheckZigbeeGatewayAvailable();

    void startPairZigbeeDevice(String deviceId, int duration, int quickMode, PairZigbeeDeviceCallback IoTPairZigbeeDeviceCallback);

    void stopPairZigbeeDevice(String deviceId);

    /**
     * The two syncDeviceToCloud overloads differ only in the paired-device parameter type, so the
     * compiler picks one from that argument's static type.
     */
    void syncDeviceToCloud(String deviceHwId, IoTPairedZigbeeDevice IoTPairedDevice, String groupId, String name, int elementProductId, RequestCallback<IoTDevice> requestCallback);

    void syncDeviceToCloud(String deviceHwId, IoTPairedZ2mDevice IoTPairedDevice, String groupId, String name, int elementProductId, RequestCallback<IoTDevice> requestCallback);

    /**
     * No quickMode or paired-device object is passed here, unlike the separate pairing and sync
     * calls.
     */
    void quickPairZigbeeAndSyncDeviceToCloud(String deviceId, int duration, int elementProductId, String groupId, String name, int timeoutSec, QuickSetupDeviceCallback quickSetupDeviceCallback);

    void cancelSetupDevice();

    void addUsbDongleZigbeeDevice(String deviceId, IoTAccessoryUsbDevice accessoryZigbeeDevice, RequestCallback<IoTDevice> requestCallback);

    /**
     * The only method here that returns a value directly; the protocol string selects which
     * product ids come back.
     */
    Collection<Integer> getListIotProductSupport(String protocol);
}
