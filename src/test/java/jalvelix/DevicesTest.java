package jalvelix;

import com.google.gson.Gson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import standin.Gateway;
import standin.GatewayDevices;
import standin.MqttBroker;

class DevicesTest extends SdkTestBase {
    /**
     * Product id given to most switch devices here; the firmware test uses a different id, because
     * setLatestFirmware keys the cloud's latest version by product id.
     */
    static final String SWITCH = "DQMTZB01000101";

    /**
     * Maps devices to their uuids in iteration order, so a single-member query can be compared
     * with an exact list while wider queries use containsAll.
     */
    static List<String> ids(Collection<IoTDevice> devices) {
        return devices.stream().map(IoTDevice::getUuid).collect(Collectors.toList());
    }

    /** Completes with "ok", "failure CODE", a version, or a boolean, whichever callback it is given as. */
    static class Done extends Outcome<Object> implements SuccessStatusCallback, WileDirectDeviceCallback {
        /**
         * Turns the no-argument success of SuccessStatusCallback into the string "ok", so tests
         * can compare it like any other outcome.
         */
        @Override
        public void onSuccess() {
            onSuccess("ok");
        }

        /**
         * Completes with the version text itself, which the wile test compares with
         * GatewayDevices.WILE_VERSION.
         */
        @Override
        public void onVersion(String version) {
            onSuccess(version);
        }
    }

    /**
     * Walks the gateway's request log from the newest end and returns the latest request addressed
     * to deviceId, or null if that device was never addressed. Callers read its action or its
     * payload reader to see what the last command carried.
     */
    static Gateway.Request lastRequest(String deviceId) {
        List<Gateway.Request> requests = gateway.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).deviceId.equals(deviceId)) return requests.get(i);
        }
        return null;
    }

    /**
     * q-sw hangs under gw-1 and sits in a group, q-loose has no parent, and the TV product is
     * expected in getUserDevices but not in getAll, so the two queries draw on different sets.
     * Only the device with a parent is expected to support automation, the gateway itself is not
     * controllable, and an unknown id gives an empty linked list rather than null.
     */
    @Test
    void queriesReadTheStoreAndTheProductModels() {
        DeviceHandler devices = SmartSdk.deviceHandler();
        addDevice("q-sw", 21, SWITCH, 201, "gw-1").setGroupId("q-room");
        addDevice("q-loose", 22, SWITCH, 201, null);
        addDevice("q-tv", 23, "PLHUANTV01201901", 60, null).setLocationId("office");
        assertEquals("q-sw", ((IoTDevice) devices.get("q-sw")).getUuid());
        assertNull(devices.get("nope"));
        assertTrue(ids(devices.getAll()).containsAll(List.of("gw-1", "q-sw", "q-loose")));
        assertFalse(ids(devices.getAll()).contains("q-tv"));
        assertTrue(ids(devices.getUserDevices()).containsAll(List.of("gw-1", "q-tv")));
        assertEquals(List.of("q-sw"), ids(devices.getByGroup("q-room")));
        assertTrue(ids(devices.getByControlable()).containsAll(List.of("q-sw", "q-loose")));
        assertFalse(ids(devices.getByControlable()).contains("gw-1"));
        assertTrue(ids(devices.getBySupportAutomation()).contains("q-sw"));
        assertFalse(ids(devices.getBySupportAutomation()).contains("q-loose"));
        assertTrue(ids(devices.getSubDevices("gw-1")).contains("q-sw"));
        assertFalse(ids(devices.getSubDevices("gw-1")).contains("q-loose"));
        assertTrue(devices.isSupportFeatureAddonMgmt("gw-1"));
        assertFalse(devices.isSupportFeatureAddonMgmt("q-sw"));
        assertTrue(devices.getLinkedDevice("nope").isEmpty());
    }

    @Test
    void cloudJobsChangeTheCloudThenTheStore() throws Exception {
        DeviceHandler devices = SmartSdk.deviceHandler();
        addDevice("c-1", 31, SWITCH, 201, "gw-1");
        // Element labels are keyed by element id; element 1 is labelled "Left".
        HashMap<Integer, String> labels = new HashMap<>();
        labels.put(1, "Left");
        Outcome<IoTDevice> labelled = new Outcome<>();
        devices.updateDeviceLabel("c-1", "Hall", labels, labelled);
        // The callback receives the updated device. The cloud record holds the device label at top
        // level and each element label under elementInfos, keyed by the element id as a string.
        assertEquals("Hall", ((IoTDevice) labelled.get()).getLabel());
        assertEquals("Hall", cloud.get("device", "c-1").getString("label"));
        assertEquals("Left", cloud.get("device", "c-1").getJSONObject("elementInfos").getJSONObject("1").getString("label"));
        assertEquals("Hall", ((IoTDevice) devices.get("c-1")).getLabel());
        // No getter for element labels is used here, so the store copy is checked by serialising
        // it with Gson and searching the JSON.
        assertTrue(new Gson().toJson(devices.get("c-1")).contains("\"label\":\"Left\""));

        Outcome<IoTDevice> grouped = new Outcome<>();
        devices.setDeviceGroup("c-1", "room-2", grouped);
        grouped.get();
        assertEquals("room-2", cloud.get("device", "c-1").getString("groupId"));
        assertEquals("room-2", ((IoTDevice) devices.get("c-1")).getGroupId());
        // Changing the group must keep the element labels written earlier.
        assertEquals("Left", cloud.get("device", "c-1").getJSONObject("elementInfos").getJSONObject("1").getString("label"));

        Outcome<IoTDevice> element = new Outcome<>();
        devices.deleteElementDevice("c-1", 1, element);
        element.get();
        assertFalse(cloud.get("device", "c-1").getJSONObject("elementInfos").has("1"));

        // forceDelete hands back the removed device and clears both cloud and store; the plain
        // delete below reports true instead.
        Outcome<IoTDevice> forced = new Outcome<>();
        devices.forceDelete("c-1", forced);
        assertEquals("c-1", ((IoTDevice) forced.get()).getUuid());
        assertNull(cloud.get("device", "c-1"));
        assertNull(devices.get("c-1"));

        addDevice("c-2", 32, SWITCH, 201, "gw-1");
        Outcome<Boolean> deleted = new Outcome<>();
        devices.delete("c-2", deleted);
        assertEquals(true, deleted.get());
        assertNull(cloud.get("device", "c-2"));
        assertNull(devices.get("c-2"));
    }

    @Test
    void unknownDeviceAndCloudFailureLeaveTheStore() throws Exception {
        DeviceHandler devices = SmartSdk.deviceHandler();
        // Unknown ids fail with -1 for a cloud job, a delete and a gateway command alike.
        Outcome<IoTDevice> unknown = new Outcome<>();
        devices.updateDeviceLabel("nope", "x", null, unknown);
        assertEquals("failure -1", unknown.get());
        Outcome<Boolean> unknownDelete = new Outcome<>();
        devices.delete("nope", unknownDelete);
        assertEquals("failure -1", unknownDelete.get());
        Done unknownReboot = new Done();
        devices.rebootDevice("nope", unknownReboot);
        assertEquals("failure -1", unknownReboot.get());

        addDevice("f-1", 41, SWITCH, 201, "gw-1").setLabel("Old");
        // Only the next call to this cloud path answers with status 500. That status comes back as
        // the failure code, and the store keeps "Old".
        cloud.failNext("device/update", 500);
        Outcome<IoTDevice> failed = new Outcome<>();
        devices.updateDeviceLabel("f-1", "New", null, failed);
        assertEquals("failure 500", failed.get());
        assertEquals("Old", ((IoTDevice) devices.get("f-1")).getLabel());
        cloud.failNext("device/delete", 500);
        Outcome<Boolean> notDeleted = new Outcome<>();
        devices.delete("f-1", notDeleted);
        assertEquals("failure 500", notDeleted.get());
        // A failed delete must leave the device both in the store and in the cloud.
        assertTrue(devices.get("f-1") != null && cloud.get("device", "f-1") != null);
    }

    @Test
    void firmwareIsNewOnlyWhenTheCloudHasAHigherVersion() throws Exception {
        DeviceHandler devices = SmartSdk.deviceHandler();
        addDevice("fw-1", 51, "DQMTZB01000102", 201, "gw-1").setFirmVer(3);
        // Pairs of the cloud's latest version and the expected answer for a device at version 3: 4
        // is newer, 3 equal and 2 older, so only the first pair gives true.
        Object[] expected = {4, true, 3, false, 2, false};
        // Steps by two to walk the pairs; the message names the latest version when a pair fails.
        for (int i = 0; i < expected.length; i += 2) {
            cloud.setLatestFirmware("DQMTZB01000102", (Integer) expected[i]);
            Outcome<Boolean> newer = new Outcome<>();
            devices.checkNewFirmVersion("fw-1", newer);
            assertEquals(expected[i + 1], newer.get(), "latest " + expected[i]);
        }
        // No latest firmware was set for this product id, and the check is expected to report 404.
        addDevice("fw-2", 52, "00000A1E00010001", 30, null);
        Outcome<Boolean> none = new Outcome<>();
        devices.checkNewFirmVersion("fw-2", none);
        assertEquals("failure 404", none.get());
    }

    @Test
    void deviceCommandsReachTheDeviceAndItsAckAnswers() throws Exception {
        DeviceHandler devices = SmartSdk.deviceHandler();
        addDevice("d-1", 61, SWITCH, 201, "gw-1");
        addDevice("d-2", 62, SWITCH, 201, "gw-1");
        Done rebooted = new Done();
        devices.rebootDevice("d-1", rebooted);
        assertEquals("ok", rebooted.get());
        assertEquals(CoreService.ACTION_REBOOT, lastRequest("d-1").action);

        // These calls take a boolean callback, so a CompletableFuture's complete is passed
        // directly and awaited with a five-second limit.
        CompletableFuture<Boolean> uploaded = new CompletableFuture<>();
        devices.requestUploadTrackingLog("d-1", uploaded::complete);
        assertTrue(uploaded.get(5, TimeUnit.SECONDS));
        assertEquals(CoreService.ACTION_UPLOAD_LOG, lastRequest("d-1").action);

        CompletableFuture<Boolean> linked = new CompletableFuture<>();
        devices.setLinkedDevices("d-1", new String[]{"d-2"}, linked::complete);
        assertTrue(linked.get(5, TimeUnit.SECONDS));
        // The link payload's int array under tag 127 starts with the number d-2 was given in
        // addDevice (62), not its uuid.
        assertEquals(62, lastRequest("d-1").reader.readIntArrayTag127()[0]);
        assertEquals(List.of("d-2"), ids(devices.getLinkedDevice("d-1")));

        // The next ack carries error 7. The handler reports false, and the stored links keep d-2.
        gateway.failNextAck(7);
        CompletableFuture<Boolean> refused = new CompletableFuture<>();
        devices.setLinkedDevices("d-1", new String[0], refused::complete);
        assertFalse(refused.get(5, TimeUnit.SECONDS));
        assertEquals(List.of("d-2"), ids(devices.getLinkedDevice("d-1")));
        CompletableFuture<Boolean> unknownMember = new CompletableFuture<>();
        // A member id that is not in the store also yields false.
        devices.setLinkedDevices("d-1", new String[]{"nope"}, unknownMember::complete);
        assertFalse(unknownMember.get(5, TimeUnit.SECONDS));
    }

    @Test
    void otaProgressReachesTheStatusListener() throws Exception {
        DeviceHandler devices = SmartSdk.deviceHandler();
        String uuid = "0a1b2c3d-0000-4000-8000-00000000aa01";
        addDevice(uuid, 71, SWITCH, 201, "gw-1");
        // Entries are kept as "id status percent" strings, so the whole sequence is checked with
        // one list comparison.
        List<String> progress = new CopyOnWriteArrayList<>();
        SmartSdk.setStatusListener(new ServiceStatusListener() {
            public void onConnectionChanged(boolean online) {
            }

            public void onSyncCompleted() {
            }

            public void onOtaProgress(String deviceId, byte status, int percent) {
                progress.add(deviceId + " " + status + " " + percent);
            }
        });
        Done tested = new Done();
        devices.testOta(uuid, "http://fw.example/f.bin", tested);
        assertEquals("ok", tested.get());
        // testOta sends the firmware URL as the raw payload bytes.
        assertEquals("http://fw.example/f.bin", new String(lastRequest(uuid).reader.readBytes()));
        Outcome<Boolean> requested = new Outcome<>();
        devices.requestOta(uuid, requested);
        assertEquals(true, requested.get());
        // Drains the broker so progress messages still in flight reach the listener before the
        // list is read.
        MqttBroker.get().awaitIdle();
        // Two entries are expected, each with status 2 and 100 percent.
        assertEquals(List.of(uuid + " 2 100", uuid + " 2 100"), progress);
    }

    @Test
    void wileExchangeRepliesTheVersionAndStopEndsTheSession() throws Exception {
        DeviceHandler devices = SmartSdk.deviceHandler();
        String uuid = "0a1b2c3d-0000-4000-8000-00000000bb01";
        addDevice(uuid, 81, SWITCH, 201, "gw-1");
        Done version = new Done();
        devices.startWileDirectDevice(uuid, version);
        assertEquals(GatewayDevices.WILE_VERSION, version.get());
        // stopWileDirectDevice takes no callback, so the broker is drained before checking that
        // the gateway got the stop action.
        devices.stopWileDirectDevice();
        MqttBroker.get().awaitIdle();
        assertEquals(CoreService.ACTION_WILE_STOP, lastRequest(uuid).action);

        // The ack error code 9 reaches the version callback as its failure code.
        gateway.failNextAck(9);
        Done refused = new Done();
        devices.startWileDirectDevice(uuid, refused);
        assertEquals("failure 9", refused.get());
        Done unknown = new Done();
        devices.startWileDirectDevice("nope", unknown);
        assertEquals("failure -1", unknown.get());
    }
}
