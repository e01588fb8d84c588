package jalvelix;

import java.util.Collection;
import java.util.HashMap;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;

public class DeviceHandlerImpl implements DeviceHandler {
    private static final String ISSUE = "Devices: DeviceHandler works through a new DeviceHandlerImpl";
    private final CoreService service;

    public DeviceHandlerImpl(CoreService service) {
        this.service = service;
    }

    @Override
    public Collection<IoTDevice> getByGroup(String groupId) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public Collection<IoTDevice> getByControlable() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public Collection<IoTDevice> getBySupportAutomation() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public Collection<IoTDevice> getUserDevices() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public Collection<IoTDevice> getSubDevices(String deviceId) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void updateDeviceLabel(String deviceId, String label, HashMap<Integer, String> listLabel, RequestCallback<IoTDevice> requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void forceDelete(String deviceId, RequestCallback<IoTDevice> requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void deleteElementDevice(String deviceId, int elementId, RequestCallback<IoTDevice> requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void setDeviceGroup(String deviceId, String groupId, RequestCallback<IoTDevice> requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void checkNewFirmVersion(String deviceId, RequestCallback<Boolean> requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void requestOta(String deviceId, RequestCallback<Boolean> requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void requestUploadTrackingLog(String deviceId, SuccessStatus requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public Collection<IoTDevice> getLinkedDevice(String deviceId) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void setLinkedDevices(String deviceId, String[] memberListString, SuccessStatus requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void startWileDirectDevice(String deviceId, WileDirectDeviceCallback requestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void stopWileDirectDevice() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void rebootDevice(String deviceId, SuccessStatusCallback SuccessStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public boolean isSupportFeatureAddonMgmt(String deviceId) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void testOta(String deviceId, String fwUrl, SuccessStatusCallback SuccessStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public Object get(String uuid) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public Collection<IoTDevice> getAll() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void delete(String uuid, RequestCallback<Boolean> callback) {
        throw new UnsupportedOperationException(ISSUE);
    }
}
