package jalvelix;

import java.util.Map;
import java.util.function.Consumer;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.invoking.IoTInvokingParam;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * The SDK's service: the MQTT service plus the operations the handlers call.
 */
public class CoreService extends SmartMqttService {

    private final DataService dataService = new DataService();
    private final Map<String, IoTDirectDeviceInfo> directDevices = new ConcurrentHashMap<>();
    private DiscoverySmartDeviceCallback discoveryCallback;
    private String currentLocationId;
    private final String defaultLocationId;

    public CoreService(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
        this.currentLocationId = defaultLocationId;
        // Registered last in the constructor. Field initializers have already run by then, so a
        // device reported at once still finds directDevices ready.
        IoTPlatform.setLanDeviceListener(this::onLanDeviceFound);
    }

    /**
     * Sends one request (type 10) to the device with this eid; the callback, when given, waits
     * for the device's ack and reply under the request's sequence. False for an unknown device.
     */
    public boolean sendRequest(int eid, int sub, int action, AckStatusCallback callback, Consumer<CommandBuilder> body) {
        CommandBuilder builder = new CommandBuilder();
        builder.setSource(getSource());
        int seq = nextSeq();
        // The header is written before the body adds its fields. Sub and action are cast to a
        // byte, so -61 is sent as 0xC3 and -16 as 0xF0. Every constant used here fits in
        // -128..127.
        builder.begin((byte) 10, (byte) sub, (byte) action, seq);
        body.accept(builder);
        byte[] payload = builder.build();
        // The callback is registered under seq before the send, so a reply that comes back before
        // sendPayload returns still finds it. A false return leaves it registered; the callers
        // here remove it themselves.
        if (callback != null) {
            callback.setPayload(payload);
            registerCallback(seq, callback);
        }
        return sendPayload(eid, payload, false);
    }

    /** Device maintenance requests, answered by the device's ack. */
    static final int SUB_DEVICE = 14;
    static final int ACTION_REBOOT = 1;
    static final int ACTION_UPLOAD_LOG = 2;
    static final int ACTION_LINKED_DEVICES = 3;
    /** WILE settings: the version reply and the OTA progress notifies echo these actions. */
    static final int SUB_WILE = 15;
    static final int ACTION_WILE_VERSION = -3;
    static final int ACTION_WILE_OTA = -2;
    static final int ACTION_WILE_STOP = -4;

    public void rebootDevice(String deviceId, SuccessStatusCallback callback) {
        sendDeviceCommand(deviceId, SUB_DEVICE, ACTION_REBOOT, callback, b -> { });
    }

    public void uploadTrackingLog(String deviceId, SuccessStatusCallback callback) {
        sendDeviceCommand(deviceId, SUB_DEVICE, ACTION_UPLOAD_LOG, callback, b -> { });
    }

    public void setLinkedDevices(String deviceId, int[] memberEids, SuccessStatusCallback callback) {
        sendDeviceCommand(deviceId, SUB_DEVICE, ACTION_LINKED_DEVICES, callback, b -> b.writeIntList(memberEids));
    }

    /** A firmware update from fwUrl, or from the device's latest firmware when it is null. */
    public void requestOta(String deviceId, String fwUrl, SuccessStatusCallback callback) {
        sendDeviceCommand(deviceId, SUB_WILE, ACTION_WILE_OTA, callback, b -> b.writeUtf8(fwUrl));
    }

    /** Asks for the WILE version, which the callback gets; false for an unknown device. */
    public boolean startWileDirect(String deviceId, AckReplyCallback<WileVersionReply> callback) {
        return sendToDevice(deviceId, SUB_WILE, ACTION_WILE_VERSION, callback, b -> { });
    }

    public void stopWileDirect(String deviceId) {
        sendToDevice(deviceId, SUB_WILE, ACTION_WILE_STOP, null, b -> { });
    }

    private void sendDeviceCommand(String deviceId, int sub, int action, SuccessStatusCallback callback, Consumer<CommandBuilder> body) {
        AckStatusCallback ack = new AckStatusCallback() {
            @Override
            public void onStatus(int ackId, IoTAckStatus ackStatus, int code) {
                // Delivered is only an intermediate step and is ignored. A success reply reports
                // success, and any other status reports failure with the device's code.
                if (ackStatus == IoTAckStatus.RepliedStatusSuccess) callback.onSuccess();
                else if (ackStatus != IoTAckStatus.Delivered) callback.onFailure(code, "device answered " + ackStatus);
            }
        };
        if (!sendToDevice(deviceId, sub, action, ack, body)) {
            // sendToDevice has already dropped the ack callback, so this -1 is the only answer the
            // caller gets.
            callback.onFailure(-1, "not found device in database");
        }
    }

    /** False (the callback dropped) for an unknown device. */
    private boolean sendToDevice(String deviceId, int sub, int action, AckStatusCallback callback, Consumer<CommandBuilder> body) {
        DeviceEntity device = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "uuid", deviceId);
        // The && keeps an unknown device away from sendRequest, so nothing was registered for it.
        if (device != null && sendRequest(device.getEid(), sub, action, callback, body)) {
            return true;
        }
        // A callback whose send failed is removed so that no later status reaches it.
        if (callback != null) removeAckCallback(callback);
        return false;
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

    /** A direct device the host found on the LAN: kept by its MAC, and reported to discovery when new. */
    void onLanDeviceFound(IoTDirectDeviceInfo device) {
        // Read once, so the null check and the call use the same callback even if
        // setDiscoveryCallback runs in between.
        DiscoverySmartDeviceCallback callback = discoveryCallback;
        // put returns the earlier entry, so only a MAC's first sighting is reported. Later
        // sightings silently replace the stored info.
        if (directDevices.put(device.getMac(), device) == null && callback != null) {
            callback.onSmartDeviceFound(device);
        }
    }

    /** Sub-command and actions of the control-group bind/unbind request sent to a member device. */
    static final int SUB_GROUP_MEMBER = 12;
    static final int ACTION_BIND_GROUP = 1;
    static final int ACTION_UNBIND_GROUP = 2;

    /** Writes the device's membership of the group (with these elements) to the cloud and the store. */
    public void updateGroupMember(Group group, DeviceEntity device, int[] elements, SuccessStatus status) {
        GroupMember member = new GroupMember();
        member.setGroupId(group.getUuid());
        member.setDeviceId(device.getUuid());
        member.setElements(elements);
        dataService.updateGroupMember(member, statusOf(status));
    }

    /** Tells the device to join the group; on its ack, writes the membership. */
    public void bindGroupMember(DeviceEntity device, int[] elements, Group group, SuccessStatus status) {
        // The body is the group uuid, then the elements. The cloud and the store are written only
        // after a successful ack; a failed ack leaves both untouched.
        sendGroupMember(device, ACTION_BIND_GROUP, b -> b.writeUuidBlob(group.getUuid()).writeIntListV(elements), ok -> {
            if (ok) updateGroupMember(group, device, elements, status);
            else status.onStatus(false);
        });
    }

    /** Tells the device to leave the group; on its ack, deletes the membership. */
    public void unbindGroupMember(DeviceEntity device, Group group, SuccessStatus status) {
        sendGroupMember(device, ACTION_UNBIND_GROUP, b -> b.writeUuidBlob(group.getUuid()), ok -> {
            if (!ok) {
                status.onStatus(false);
                return;
            }
            // Looked up only after the device has acked. A missing row reaches deleteGroupMember
            // as null and ends in its -1 failure.
            GroupMember member = (GroupMember) AppContext.getDb().getItem(GroupMember.class,
                    DbColumns.MEMBER_BY_GROUP_AND_DEVICE, new Object[]{group.getUuid(), device.getUuid()});
            dataService.deleteGroupMember(member, statusOf(status));
        });
    }

    private void sendGroupMember(DeviceEntity device, int action, Consumer<CommandBuilder> body, SuccessStatus acked) {
        AckStatusCallback callback = new AckStatusCallback() {
            @Override
            public void onStatus(int ackId, IoTAckStatus ackStatus, int code) {
                // Delivered is skipped. Any other status ends the exchange, and only
                // RepliedStatusSuccess counts as true.
                if (ackStatus != IoTAckStatus.Delivered) acked.onStatus(ackStatus == IoTAckStatus.RepliedStatusSuccess);
            }
        };
        if (!sendRequest(device.getEid(), SUB_GROUP_MEMBER, action, callback, body)) {
            // Not sent: the callback is removed and the caller hears false at once.
            removeAckCallback(callback);
            acked.onStatus(false);
        }
    }

    /**
     * Turns a store callback into a plain true or false; the record itself is dropped.
     */
    private static <T> DbCallback<T> statusOf(SuccessStatus status) {
        return new DbCallback<T>() {
            @Override
            public void onSuccess(T record) {
                status.onStatus(true);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                status.onStatus(false);
            }
        };
    }

    /** Asks for the device's feature list; the FEATURE___INFOS reply stores it and answers the callback. */
    public void pingDeviceFeatures(String deviceId, SuccessStatusCallback callback) {
        AckStatusCallback answer = answerTo(callback, false);
        // Registered under a key instead of the request's seq, because the send passes no
        // callback. For device "abc" the key is "abcpingFeatureList". It is registered before the
        // send so that the reply always finds it.
        getAckManager().register(deviceId + "pingFeatureList", answer);
        if (!sendFeatureRequest(deviceId, -15, null, b -> { })) {
            notFound(answer, callback);
        }
    }

    /**
     * Calls a feature method with the param's annotated fields; a FeatureMethodHolder waits for the
     * FEATURE___METHOD reply under deviceId_featureId_method. With no callback nothing waits.
     */
    public void invokeFeatureMethod(boolean playLocal, String deviceId, int featureId, String method,
                                    IoTInvokingParam param, long timeout, FeatureMethodRequestCallback callback) {
        // With no callback there is no holder, so nothing waits and a failed send goes unreported.
        FeatureMethodHolder holder = callback == null ? null
                : new FeatureMethodHolder(timeout, featureId, method, callback, SmartSdk.getSessionId());
        if (holder != null) {
            // Device "abc", feature 3, method "on" gives the key "abc_3_on".
            getAckManager().register(deviceId + "_" + featureId + "_" + method, holder);
        }
        if (!sendFeatureRequest(deviceId, -16, null, b -> b.writeShortItem80(featureId).writeTextValue(method).writeInvokingValue(param))
                && holder != null) {
            removeAckCallback(holder);
            callback.onFailure(featureId, method);
        }
    }

    /** Asks for the feature's state; the FEATURE___STATE reply stores it, then the callback succeeds. */
    public void refreshFeatureState(String deviceId, int featureId, SuccessStatusCallback callback) {
        // awaitsReply is true here: the first success is the ack, and the second one, the reply,
        // reaches the callback.
        requestFeature(deviceId, featureId, -14, true, callback, b -> { });
    }

    public void installFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback) {
        requestFeature(deviceId, featureId, -6, false, callback, b -> { });
    }

    public void uninstallFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback) {
        requestFeature(deviceId, featureId, -5, false, callback, b -> { });
    }

    /** On the device's ack the stored feature's active status follows. */
    public void setFeatureAddonEnabled(String deviceId, int featureId, boolean enabled, SuccessStatusCallback callback) {
        requestFeature(deviceId, featureId, -12, false, new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                // Found by device id and feature id. When no record exists, the callback still
                // succeeds.
                FeatureRecord feature = (FeatureRecord) AppContext.getDb().getItem(FeatureRecord.class, DbColumns.DEVID_ID,
                        new Object[]{deviceId, featureId});
                if (feature != null) {
                    feature.setActiveStatus(enabled ? 1 : 0);
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }, b -> b.writeShortField(enabled ? 1 : 0));
    }

    public void restartFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback) {
        requestFeature(deviceId, featureId, -4, false, callback, b -> { });
    }

    /** A feature request (sub-command -16) about one feature; the callback hears the device's ack, or its reply. */
    private void requestFeature(String deviceId, int featureId, int action, boolean awaitsReply,
                                SuccessStatusCallback callback, Consumer<CommandBuilder> body) {
        AckStatusCallback answer = answerTo(callback, awaitsReply);
        if (!sendFeatureRequest(deviceId, action, answer, b -> {
            // featureId always leads the body, followed by the action's own fields.
            b.writeShortItem80(featureId);
            body.accept(b);
        })) {
            notFound(answer, callback);
        }
    }

    /** Sends a feature request through the device's root; the body starts with the device's eid. */
    private boolean sendFeatureRequest(String deviceId, int action, AckStatusCallback callback, Consumer<CommandBuilder> body) {
        // ids[1] is the root the request is addressed to, and ids[0] is written first in the body.
        // Null ids return false before anything is built or sent.
        int[] ids = AppContext.getDeviceIds(deviceId);
        return ids != null && sendRequest(ids[1], -16, action, callback, b -> {
            b.writeShortItem(ids[0]);
            body.accept(b);
        });
    }

    private void notFound(AckStatusCallback answer, SuccessStatusCallback callback) {
        removeAckCallback(answer);
        callback.onFailure(-1, "not found device in database");
    }

    /**
     * Success or failure to the callback. The ack and the reply both come as a success, so a
     * callback that awaits the reply takes the first success as the ack.
     */
    private AckStatusCallback answerTo(SuccessStatusCallback callback, boolean awaitsReply) {
        return new AckStatusCallback() {
            // Without awaitsReply the callback starts as already acked, so the first success
            // answers it.
            boolean acked = !awaitsReply;

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int code) {
                // Awaiting a reply, the first success only flips acked; each success after that
                // reaches the callback.
                if (status == IoTAckStatus.RepliedStatusSuccess && !acked) {
                    acked = true;
                } else if (status == IoTAckStatus.RepliedStatusSuccess) {
                    callback.onSuccess();
                } else if (status != IoTAckStatus.Delivered) {
                    // Removed on failure so that later statuses for this request reach nothing.
                    removeAckCallback(this);
                    callback.onFailure(code, status.name());
                }
            }

            @Override
            public boolean isClear() {
                return !awaitsReply;
            }
        };
    }

    /** The Zigbee gateway model; its devices answer the availability ping and pair devices. */
    static final String ZIGBEE_GATEWAY = "DQASUB01000101";
    /** Zigbee requests (sub-command -61): availability ping, start and stop pairing. */
    static final int SUB_ZIGBEE = -61;
    static final int ACTION_PING = -64;
    static final int ACTION_START_PAIRING = -63;
    static final int ACTION_STOP_PAIRING = -62;

    /** Pings the first stored Zigbee gateway; it answers with its eid (read at -61/-64). */
    public void pingZigbeeNetwork(AckReplyCallback<DeviceAvailableEvent> callback) {
        DeviceEntity gateway = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "productId", ZIGBEE_GATEWAY);
        // With no stored gateway the ping still goes out, addressed to eid 0 and carrying 0.
        int eid = gateway == null ? 0 : gateway.getEid();
        sendRequest(eid, SUB_ZIGBEE, ACTION_PING, callback, b -> b.writeShortItem(eid));
    }

    /** Pings every stored Zigbee gateway; the task's timeout reports those that did not answer. */
    public void checkDevicesAvailable(CheckListTask task) {
        // The task is registered before any ping. With no stored gateway it is registered but
        // nothing is pinged.
        getAckManager().register("checkDevicesAvailable", task);
        for (Object item : AppContext.getDb().getItems(DeviceEntity.class, "productId", ZIGBEE_GATEWAY)) {
            DeviceEntity gateway = (DeviceEntity) item;
            // Each gateway gets its own callback from task.expect, which the task's timeout
            // checks.
            sendRequest(gateway.getEid(), SUB_ZIGBEE, ACTION_PING, task.expect(gateway), b -> b.writeShortItem(gateway.getEid()));
        }
    }

    /** Opens pairing on the root device; its acks carry the pairing status, then it notifies what joined. */
    public boolean startPairing(String rootUuid, int type, int duration, int enableZ2m, AckReplyCallback callback) {
        int[] ids = AppContext.getDeviceIds(rootUuid);
        // Unlike feature requests, pairing is addressed to ids[0]. An unknown root sends to eid 0.
        return sendRequest(ids == null ? 0 : ids[0], SUB_ZIGBEE, ACTION_START_PAIRING, callback,
                b -> b.writeIntListB(type, duration, enableZ2m));
    }

    public void stopPairing(int status, int type, String rootUuid) {
        int[] ids = AppContext.getDeviceIds(rootUuid);
        // The body order is type then status, not the parameter order.
        sendRequest(ids == null ? 0 : ids[0], SUB_ZIGBEE, ACTION_STOP_PAIRING, null, b -> b.writeIntListB(type, status));
    }

    /** Adds the device to the cloud (option = its cdev), stores the cloud's record, then calls back. */
    public void syncDevice(DeviceEntity device, RequestCallback<DeviceEntity> callback) {
        // The device is sent as a one-element JSON array, with its cdev as the option.
        new AddDeviceListRequest(getGson().toJson(new DeviceEntity[]{device}), device.getCdev()) {
            @Override
            public void onSuccess(java.util.ArrayList<DeviceEntity> result) {
                // Only the first returned record is stored and passed on; an empty result throws
                // IndexOutOfBoundsException before the callback runs.
                AppContext.getDb().insertOrReplace(result.get(0));
                callback.onSuccess(result.get(0));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }
}
