package jalvelix;

import java.util.Map;
import java.util.function.Consumer;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.invoking.IoTInvokingParam;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

/**
 * The SDK's service: the MQTT service plus the operations the handlers call.
 */
public class CoreService extends SmartMqttService {
    static final String ISSUE_GROUPS = "Locations, groups and control groups work end to end";
    static final String ISSUE_FEATURES = "Feature add-ons: FeatureHandler works against the stand-in gateway";
    static final String ISSUE_ZIGBEE = "Zigbee setup: ConfigZigbeeDeviceHandler works against the stand-in gateway";

    private final DataService dataService = new DataService();
    private final Map<String, IoTDirectDeviceInfo> directDevices = new ConcurrentHashMap<>();
    private DiscoverySmartDeviceCallback discoveryCallback;
    private String currentLocationId;
    private final String defaultLocationId;

    public CoreService(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
        this.currentLocationId = defaultLocationId;
    }

    /**
     * Sends one request (type 10) to the device with this eid; the callback, when given, waits
     * for the device's ack and reply under the request's sequence. False for an unknown device.
     */
    public boolean sendRequest(int eid, int sub, int action, AckStatusCallback callback, Consumer<CommandBuilder> body) {
        CommandBuilder builder = new CommandBuilder();
        builder.setSource(getSource());
        int seq = nextSeq();
        builder.begin((byte) 10, (byte) sub, (byte) action, seq);
        body.accept(builder);
        byte[] payload = builder.build();
        if (callback != null) {
            callback.setPayload(payload);
            registerCallback(seq, callback);
        }
        return sendPayload(eid, payload, false);
    }

    public DataService getDataService() {
        return dataService;
    }

    public String getCurrentLocationId() {
        return currentLocationId;
    }

    public String getLocationId() {
        return getCurrentLocationId();
    }

    public void setCurrentLocationId(String locationId) {
        currentLocationId = locationId;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public Map<String, IoTDirectDeviceInfo> getDirectDevices() {
        return directDevices;
    }

    public void setDiscoveryCallback(DiscoverySmartDeviceCallback callback) {
        discoveryCallback = callback;
    }

    public void updateGroupMember(Group group, DeviceEntity device, int[] elements, SuccessStatus status) {
        throw new UnsupportedOperationException(ISSUE_GROUPS);
    }

    public void bindGroupMember(DeviceEntity device, int[] elements, Group group, SuccessStatus status) {
        throw new UnsupportedOperationException(ISSUE_GROUPS);
    }

    public void unbindGroupMember(DeviceEntity device, Group group, SuccessStatus status) {
        throw new UnsupportedOperationException(ISSUE_GROUPS);
    }

    public void pingDeviceFeatures(String deviceId, SuccessStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE_FEATURES);
    }

    public void invokeFeatureMethod(boolean playLocal, String deviceId, int featureId, String method,
                                    IoTInvokingParam param, long timeout, FeatureMethodRequestCallback callback) {
        throw new UnsupportedOperationException(ISSUE_FEATURES);
    }

    public void refreshFeatureState(String deviceId, int featureId, SuccessStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE_FEATURES);
    }

    public void installFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE_FEATURES);
    }

    public void uninstallFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE_FEATURES);
    }

    public void setFeatureAddonEnabled(String deviceId, int featureId, boolean enabled, SuccessStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE_FEATURES);
    }

    public void pingZigbeeNetwork(AckReplyCallback<DeviceAvailableEvent> callback) {
        throw new UnsupportedOperationException(ISSUE_ZIGBEE);
    }

    public void checkDevicesAvailable(CheckListTask task) {
        throw new UnsupportedOperationException(ISSUE_ZIGBEE);
    }

    public boolean startPairing(String rootUuid, int type, int duration, int enableZ2m, AckReplyCallback callback) {
        throw new UnsupportedOperationException(ISSUE_ZIGBEE);
    }

    public void stopPairing(int status, int type, String rootUuid) {
        throw new UnsupportedOperationException(ISSUE_ZIGBEE);
    }

    public void syncDevice(DeviceEntity device, RequestCallback<DeviceEntity> callback) {
        throw new UnsupportedOperationException(ISSUE_ZIGBEE);
    }
}
