/*
 * Extends the generic item handler for IoTDevice with device-specific lookups and operations.
 * Lookups return collections or a boolean directly, while label, deletion, group, firmware,
 * linking, reboot and test operations return void and report through a callback, either the
 * platform's SuccessStatus or this SDK's SuccessStatusCallback.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public interface DeviceHandler extends BaseItemHandler<IoTDevice> {

    Collection<IoTDevice> getByGroup(String groupId);

    Collection<IoTDevice> getByControlable();

    Collection<IoTDevice> getBySupportAutomation();

    Collection<IoTDevice> getUserDevices();

    Collection<IoTDevice> getSubDevices(String deviceId);

    /**
     * label is a single string while listLabel maps integer keys to label strings, both sent in
     * one update.
     */
    void updateDeviceLabel(String deviceId, String label, HashMap<Integer, String> listLabel, RequestCallback<IoTDevice> requestCallback);

    void forceDelete(String deviceId, RequestCallback<IoTDevice> requestCallback);

    void deleteElementDevice(String deviceId, int elementId, RequestCallback<IoTDevice> requestCallback);

    void setDeviceGroup(String deviceId, String groupId, RequestCallback<IoTDevice> requestCallback);

    void checkNewFirmVersion(String deviceId, RequestCallback<Boolean> requestCallback);

    void requestOta(String deviceId, RequestCallback<Boolean> requestCallback);

    void requestUploadTrackingLog(String deviceId, SuccessStatus requestCallback);

    Collection<IoTDevice> getLinkedDevice(String deviceId);

    void setLinkedDevices(String deviceId, String[] memberListString, SuccessStatus requestCallback);

    /**
     * A start and stop pair; stopWileDirectDevice takes no device id or callback.
     */
    void startWileDirectDevice(String deviceId, WileDirectDeviceCallback requestCallback);

    void stopWileDirectDevice();

    void rebootDevice(String deviceId, SuccessStatusCallback SuccessStatusCallback);

    /**
     * Returns its answer directly from the device id, unlike the callback-based operations.
     */
    boolean isSupportFeatureAddonMgmt(String deviceId);

    void testOta(String deviceId, String fwUrl, SuccessStatusCallback SuccessStatusCallback);
}
