/*
 * Answers device queries from AppContext's local store, and sends device changes to the cloud as
 * request objects, updating the store before it calls the caller's callback. getAll covers only
 * the current location, so the controllable and automation filters built on it do too. Most writes
 * first look the device up with find, which reports a missing device itself. The then and statusOf
 * adapters pass any failure straight to the caller. OTA, reboot, log upload, linking and direct
 * mode go through CoreService. A direct-mode session is held in two fields from
 * startWileDirectDevice until stopWileDirectDevice.
 */
package jalvelix;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;

public class DeviceHandlerImpl implements DeviceHandler
{
    /**
     * One Gson instance, used by updateDevice to copy a stored record through JSON.
     */
    private final Gson gson = new Gson();
    public DeviceHandlerImpl(CoreService service)
    {
        this.service = service;
    }
    /**
     * Receives the OTA, reboot, log, link and direct-mode calls, and supplies the current location
     * for getAll.
     */
    private final CoreService service;
    /**
     * Device and ack callback of the direct-mode session that started last. stopWileDirectDevice
     * needs both, and does nothing while the device id is null.
     */
    private String wileDeviceId;
    private AckReplyCallback<WileVersionReply> wileCallback;

    /**
     * Scans the stored DeviceEntity records by uuid and returns null when none matches. Each call
     * is a fresh scan, so repeated calls repeat the work.
     */
    public IoTDevice getDevice(String uuid)
    {
        return (IoTDevice) AppContext.getDatabase().getItem(DeviceEntity.class, IoTDevice.class, "uuid", uuid);
    }

    @Override
    public Object get(String uuid)
    {
        return getDevice(uuid);
    }

    @Override
    public Collection<IoTDevice> getAll()
    {
        // The current location's devices, as for groups; getUserDevices lists every location.
        return AppContext.getDatabase().getItems(DeviceEntity.class, IoTDevice.class, "locationId", this.service.getCurrentLocationId());
    }

    @Override
    public Collection<IoTDevice> getUserDevices()
    {
        // Every stored device, whatever its location, returned as a copied list.
        return AppContext.getDatabase().getAll(DeviceEntity.class, IoTDevice.class);
    }

    @Override
    public Collection<IoTDevice> getByGroup(String groupId)
    {
        // Devices whose groupId equals the argument; a null groupId matches only devices that have
        // no group.
        return AppContext.getDatabase().getItems(DeviceEntity.class, IoTDevice.class, "groupId", groupId);
    }

    @Override
    public Collection<IoTDevice> getByControlable()
    {
        // Controllable: the product model lists attributes to control.
        return filter(device -> hasAttrs(device, false));
    }

    @Override
    public Collection<IoTDevice> getBySupportAutomation()
    {
        // Rules run on the root device, so: behind a gateway, with attributes or event attributes.
        return filter(device -> device.getRootUuid() != null && hasAttrs(device, true));
    }

    private Collection<IoTDevice> filter(Predicate<IoTDevice> rule)
    {
        Collection<IoTDevice> result = new ArrayList<>();
        // Starts from getAll, so a device outside the current location never passes.
        for(IoTDevice device: getAll()) if(rule.test(device)) result.add(device);
        return result;
    }

    private static boolean hasAttrs(IoTDevice device, boolean orEvents)
    {
        IoTProductModel model = AppContext.findProductModel(device.getProductId());
        // && binds before ||, so with orEvents false only control attributes count. With orEvents
        // true, a model with no attributes but one event attribute also passes. A device whose
        // product model is not found never passes.
        return model != null && (model.getAttrs().length > 0 || orEvents && model.getEventAttrs().length > 0);
    }

    @Override
    public Collection<IoTDevice> getSubDevices(String deviceId)
    {
        // Direct children only: devices whose rootUuid equals deviceId, not the children of those
        // devices.
        return AppContext.getDatabase().getItems(DeviceEntity.class, IoTDevice.class, "rootUuid", deviceId);
    }

    @Override
    public Collection<IoTDevice> getLinkedDevice(String deviceId)
    {
        Collection<IoTDevice> result = new ArrayList<>();
        IoTDevice device = getDevice(deviceId);
        if(device != null && device.getLinkedDevices() != null) {
            // Linked uuids missing from the store are skipped, so the result can be shorter than
            // the linked list. A missing device or a null list gives an empty result.
            for(String linked: device.getLinkedDevices()) if(getDevice(linked) != null) result.add(getDevice(linked));
        }
        return result;
    }

    @Override
    public boolean isSupportFeatureAddonMgmt(String deviceId)
    {
        // Feature add-ons run on the gateway, so only the gateway model manages them.
        IoTDevice device = getDevice(deviceId);
        // A device missing from the store gives false.
        return device != null && device.getProductCode() == IoTProductId.DQASUB01000101;
    }

    @Override
    public void updateDeviceLabel(String deviceId, String label, HashMap<Integer, String> listLabel, RequestCallback<IoTDevice> callback)
    {
        // The device label is sent first, and element labels are sent only after it succeeds. A
        // null map counts as no labels, so the chain ends at once and reports the updated device.
        updateDevice(deviceId, "label", label, then(callback, device -> updateElementLabels((DeviceEntity) device,
                (listLabel == null ? new HashMap<Integer, String>() : listLabel).entrySet().iterator(), callback)));
    }

    /** One label after another; a failure stops the chain. */
    private void updateElementLabels(DeviceEntity device, Iterator<Map.Entry<Integer, String>> labels, RequestCallback<IoTDevice> callback)
    {
        // The store is written only here, at the end of the chain. A failure midway leaves the
        // store holding the record from before the element labels.
        if(!labels.hasNext())
        {
            AppContext.getDatabase().insertOrReplace(device);
            callback.onSuccess(device);
            return;
        }
        // Each request works on the record the previous one returned, so the HashMap's iteration
        // order, which is unspecified, decides the order of sending.
        Map.Entry<Integer, String> label = labels.next();
        new UpdateElementRequest(device.getUuid(), label.getKey(), new JSONObject().put("label", label.getValue()).toString())
        {
            @Override
            public void onSuccess(DeviceEntity result)
            {
                updateElementLabels(result, labels, callback);
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);
            }
        }.request();
    }

    @Override
    public void setDeviceGroup(String deviceId, String groupId, RequestCallback<IoTDevice> callback)
    {
        updateDevice(deviceId, "groupId", groupId, callback);
    }

    /** Sends only the changed field (the rest stays as the cloud has it), then stores a changed copy. */
    private void updateDevice(String deviceId, String field, String value, RequestCallback<IoTDevice> callback)
    {
        // find has already reported the missing device, so returning here keeps the callback from
        // being called a second time.
        DeviceEntity stored = find(deviceId, callback);
        if(stored == null) return;
        // JSONObject.wrap turns a null value into JSON null, so a null value is sent as an
        // explicit null instead of being left out.
        new UpdateDeviceRequest(new JSONObject().put("uuid", deviceId).put(field, JSONObject.wrap(value)).toString())
        {
            @Override
            public void onResult(String result)
            {
                // The reply body is not read. Gson serializes the stored record, the field is set
                // (for example label "Kitchen"), and the result is parsed back as a new
                // DeviceEntity. The old object stays unchanged. field must be the name Gson writes
                // for that member, or the copy keeps the old value.
                DeviceEntity device = gson.fromJson(new JSONObject(gson.toJson(stored)).put(field, JSONObject.wrap(value)).toString(), DeviceEntity.class);
                // Replaces the stored record that has the same uuid.
                AppContext.getDatabase().insertOrReplace(device);
                callback.onSuccess(device);
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);
            }
        }.request();
    }

    /**
     * Reports code -1 through the callback when the device is not stored; a caller must stop when
     * this returns null.
     */
    private DeviceEntity find(String deviceId, RequestCallback<?> callback)
    {
        DeviceEntity device = (DeviceEntity) AppContext.getDatabase().getItem(DeviceEntity.class, "uuid", deviceId);
        if(device == null) callback.onFailure(-1, "not found device in database");
        return device;
    }

    /**
     * Adapts one callback type to another. Success goes to onSuccess, and failure goes unchanged
     * to the outer callback, so a chained step needs no failure handling of its own.
     */
    private static <T> RequestCallback<T> then(RequestCallback<?> callback, Consumer<T> onSuccess)
    {
        return new RequestCallback<T>()
        {
            @Override
            public void onSuccess(T value) { onSuccess.accept(value); }

            @Override
            public void onFailure(int errorCode, String errorMassage) { callback.onFailure(errorCode, errorMassage); }
        };
    }

    @Override
    public void deleteElementDevice(String deviceId, int elementId, RequestCallback<IoTDevice> callback)
    {
        // No local lookup happens first. The record the cloud returns replaces the stored record
        // with the same uuid, or is added if none is stored.
        new DeleteElementRequest(deviceId, elementId)
        {
            @Override
            public void onSuccess(DeviceEntity result)
            {
                AppContext.getDatabase().insertOrReplace(result);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);
            }
        }.request();
    }

    @Override
    public void delete(String uuid, RequestCallback<Boolean> callback)
    {
        // Reports true on success and drops the deleted record.
        forceDelete(uuid, then(callback, device -> callback.onSuccess(true)));
    }

    @Override
    public void forceDelete(String deviceId, RequestCallback<IoTDevice> callback)
    {
        DeviceEntity device = find(deviceId, callback);
        if(device == null) return;
        new DeleteDeviceRequest(deviceId)
        {
            @Override
            public void onResult(String result)
            {
                // The record leaves the store only after the cloud confirms, and the caller gets
                // it as it was.
                AppContext.getDatabase().delete(device);
                callback.onSuccess(device);
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);
            }
        }.request();
    }

    @Override
    public void checkNewFirmVersion(String deviceId, RequestCallback<Boolean> callback)
    {
        DeviceEntity device = find(deviceId, callback);
        if(device == null) return;
        new GetFirmwareVersionRequest(new JSONObject().put("productId", device.getProductId()).toString())
        {
            @Override
            public void onResult(String result)
            {
                // A missing version reads as 0. The result is true only when the cloud version is
                // strictly higher: 12 against firmVer 10 gives true, 10 against 10 gives false.
                callback.onSuccess(new JSONObject(result).optInt("version") > device.getFirmVer());
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);
            }
        }.request();
    }

    @Override
    public void requestOta(String deviceId, RequestCallback<Boolean> callback)
    {
        // No firmware URL is passed, unlike testOta; success maps to true.
        service.requestOta(deviceId, null, new SuccessStatusCallback()
        {
            @Override
            public void onSuccess() { callback.onSuccess(true); }

            @Override
            public void onFailure(int errorCode, String errorMassage) { callback.onFailure(errorCode, errorMassage); }
        });
    }

    @Override
    public void testOta(String deviceId, String fwUrl, SuccessStatusCallback callback)
    {
        service.requestOta(deviceId, fwUrl, callback);
    }

    @Override
    public void rebootDevice(String deviceId, SuccessStatusCallback callback)
    {
        service.rebootDevice(deviceId, callback);
    }

    @Override
    public void requestUploadTrackingLog(String deviceId, SuccessStatus status)
    {
        // Error code and message are dropped, and the status gets only false.
        service.uploadTrackingLog(deviceId, statusOf(status, null));
    }

    @Override
    public void setLinkedDevices(String deviceId, String[] memberListString, SuccessStatus status)
    {
        // Each member uuid becomes its element id, in the order given. One unknown member reports
        // false, and no request is sent.
        int[] eids = new int[memberListString.length];
        for(int i = 0; i < eids.length; i++)
        {
            IoTDevice member = getDevice(memberListString[i]);
            if(member == null) { status.onStatus(false); return; }
            eids[i] = member.getEid();
        }
        // The store takes the members once the device has.
        service.setLinkedDevices(deviceId, eids, statusOf(status, () -> getDevice(deviceId).setLinkedDevices(memberListString)));
    }

    /**
     * Runs onSuccess before reporting true, so the store is already updated when the caller hears.
     * On failure only false is passed on.
     */
    private static SuccessStatusCallback statusOf(SuccessStatus status, Runnable onSuccess)
    {
        return new SuccessStatusCallback()
        {
            @Override
            public void onSuccess()
            {
                if(onSuccess != null) onSuccess.run();
                status.onStatus(true);
            }

            @Override
            public void onFailure(int errorCode, String errorMassage) { status.onStatus(false); }
        };
    }

    @Override
    public void startWileDirectDevice(String deviceId, WileDirectDeviceCallback callback)
    {
        // The first argument is the timeout in milliseconds, as in FeatureMethodHolder: the device
        // has 5000 ms to reply with its version.
        AckReplyCallback<WileVersionReply> versionCallback = new AckReplyCallback<WileVersionReply>(5000, 0)
        {
            @Override
            public void handleEvent(WileVersionReply reply)
            {
                callback.onVersion(reply.getVersion());
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int code)
            {
                // A success ack is not the answer: the version reply is.
                if(status != IoTAckStatus.RepliedStatusFailure && status != IoTAckStatus.Timeout) return;
                service.removeAckCallback(this);
                callback.onFailure(code, "device answered " + status);
            }
        };
        // A false result means the session did not start, and the session fields keep their
        // earlier values.
        if(!service.startWileDirect(deviceId, versionCallback))
        {
            callback.onFailure(-1, "not found device in database");
            return;
        }
        // Saved only after a successful start, for stopWileDirectDevice to use.
        wileDeviceId = deviceId;
        wileCallback = versionCallback;
    }

    @Override
    public void stopWileDirectDevice()
    {
        // Nothing was started, or the session is already stopped.
        if(wileDeviceId == null) return;
        // The ack callback is removed before direct mode stops. wileCallback is not cleared, but
        // the null device id makes a second stop return early.
        service.removeAckCallback(wileCallback);
        service.stopWileDirect(wileDeviceId);
        wileDeviceId = null;
    }
}
