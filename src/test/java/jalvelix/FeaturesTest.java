package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.invoking.IoTInvokingParam;
import rogo.iot.module.platform.invoking.IoTInvokingProperty;
import rogo.iot.module.platform.invoking.IoTInvokingPropertyType;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;
import rogo.iot.module.rogocore.sdk.handler.FeatureHandler;
import standin.GatewayFeatures;
import standin.MqttBroker;

class FeaturesTest extends SdkTestBase {
    private final FeatureHandler features = SmartSdk.featureHandler();
    /**
     * Filled by the device listener and read by the test thread, so a blocking queue lets heard()
     * wait for the event.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Rebuilt before every test, so state changed by one test does not reach the next.
     */
    private GatewayFeatures device;

    /** A SuccessStatusCallback to wait on: "ok" or "failure CODE". */
    static class Done implements SuccessStatusCallback {
        final CompletableFuture<String> result = new CompletableFuture<>();

        public void onSuccess() {
            result.complete("ok");
        }

        public void onFailure(int errorCode, String message) {
            result.complete("failure " + errorCode);
        }

        /**
         * Waits up to five seconds, then throws a TimeoutException rather than hanging.
         */
        String get() throws Exception {
            return result.get(5, TimeUnit.SECONDS);
        }
    }

    /** A method callback with a map field as ConverterCallback has; the stand-in answers with one too. */
    static class Call implements FeatureMethodRequestCallback {
        @IoTInvokingProperty(value = "endpointInfos", type = IoTInvokingPropertyType.MAP__SHORT_SHORTARRAY)
        HashMap<Integer, int[]> endpointInfos;
        @IoTInvokingProperty("count")
        int count;
        final CompletableFuture<String> result = new CompletableFuture<>();

        /**
         * The tests expect requestId to equal the feature id passed to runFeatureMethod (7, 32864,
         * 99).
         */
        public void onSuccess(int requestId, String method) {
            result.complete("ok " + requestId + " " + method);
        }

        public void onFailure(int requestId, String method) {
            result.complete("failure " + requestId + " " + method);
        }
    }

    /**
     * zones always holds {2: [4]}, so every call sends a map parameter along with level.
     */
    static class Level implements IoTInvokingParam {
        @IoTInvokingProperty(value = "zones", type = IoTInvokingPropertyType.MAP__SHORT_SHORTARRAY)
        Map<Integer, int[]> zones = Map.of(2, new int[] {4});
        @IoTInvokingProperty("level")
        int level;

        Level(int level) {
            this.level = level;
        }
    }

    @BeforeEach
    void table() {
        device = GatewayFeatures.of(gateway);
        device.put(7, "scene", 1, 1).state.put("mode", 2);
        device.put(8, "timer", 0, 0);
        // Only feature lists (by size) and install events are recorded; state callbacks are
        // ignored.
        SmartSdk.setDeviceListener(new StateEventListener() {
            public void onAttrStateChanged(String deviceId, int elementId, int[] attrState) {
            }

            public void onObjStateChanged(String deviceId) {
            }

            public void onFeatureList(String deviceId, List<FeatureRecord> list) {
                heard.add("list " + deviceId + " " + list.size());
            }

            public void onFeatureInstalling(String deviceId, int featureId, boolean installing, String sku, int progress) {
                heard.add("installing " + deviceId + " " + featureId + " " + installing + " " + sku + " " + progress);
            }
        });
    }

    @AfterEach
    void noListener() {
        // The listener is set through SmartSdk's static setter, so it is removed to keep later
        // tests' events out of this queue.
        SmartSdk.setDeviceListener(null);
    }

    /**
     * Returns null after five seconds with nothing heard, so an equality check fails instead of
     * blocking.
     */
    private String heard() throws Exception {
        return heard.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void featureListIsStoredAndRead() throws Exception {
        Done done = new Done();
        // The ping makes the device send its list; the listener sees both entries, and the reads
        // below come from the stored records, whose state is a JSON string.
        features.pingCheckDeviceFeatureList("gw-1", done);
        assertEquals("ok", done.get());
        assertEquals("list gw-1 2", heard());
        IoTFeatureEntity scene = features.getDeviceFeatureEntity("gw-1", 7);
        assertEquals("scene", scene.getName());
        assertEquals(2, new JSONObject(scene.getState()).getInt("mode"));
        assertEquals(1, ((FeatureRecord) scene).getActiveStatus());
        assertEquals(2, features.getDeviceFeatureEntities("gw-1").size());
    }

    @Test
    void methodSetsStateOrFillsTheCallbackFields() throws Exception {
        Call call = new Call();
        features.runFeatureMethod(false, "gw-1", 7, "set", new Level(5), 2000, call);
        assertEquals("ok 7 set", call.result.get(5, TimeUnit.SECONDS));
        // a map parameter is followed by the next one
        assertEquals(5, device.get(7).state.getInt("level"));
        // The map key 2 arrives as the JSON object key "2".
        assertEquals(4, device.lastParams("set").getJSONObject("zones").getJSONArray("2").getInt(0));
        assertEquals(5, new JSONObject(features.getDeviceFeatureEntity("gw-1", 7).getState()).getInt("level"));

        Call reply = new Call();
        reply.endpointInfos = new HashMap<>();
        reply.endpointInfos.put(1, new int[] {6, 8});
        reply.count = 3;
        device.setMethodResult("set_model_converter", reply);
        Call converter = new Call();
        features.runFeatureMethod(true, "gw-1", 32864, "set_model_converter", null, 2000, converter);
        assertEquals("ok 32864 set_model_converter", converter.result.get(5, TimeUnit.SECONDS));
        assertArrayEquals(new int[] {6, 8}, converter.endpointInfos.get(1));
        assertEquals(3, converter.count);
    }

    @Test
    void methodRepliesOnlyReachTheirSessionAndTimeOut() throws Exception {
        Call other = new Call();
        // Registers a holder under the key for gw-1, feature 7, "dim" but with a different
        // session. The reply to the next call matches the key, not the session, so other must stay
        // incomplete.
        service.getAckManager().register("gw-1_7_dim", new FeatureMethodHolder(2000, 7, "dim", other, "another-session"));
        // This overload has no callback; the state from the reply is still stored.
        features.runFeatureMethod(false, "gw-1", 7, "dim", new Level(3));
        assertTrue(MqttBroker.get().awaitIdle(3000));
        assertEquals(3, new JSONObject(features.getDeviceFeatureEntity("gw-1", 7).getState()).getInt("level"));
        assertFalse(other.result.isDone());

        Call silent = new Call();
        // The table has no feature 99, so nothing answers and the 300 ms timeout reports failure.
        features.runFeatureMethod(false, "gw-1", 99, "set", new Level(1), 300, silent);
        assertEquals("failure 99 set", silent.result.get(3, TimeUnit.SECONDS));

        // A second call of the same method takes the key; the first still times out.
        Call first = new Call(), second = new Call();
        // With replies off, both calls time out. The second replaces the first under the same key,
        // yet the first still reports failure. The finally block turns replies back on for later
        // tests.
        gateway.setAnswering(false);
        try {
            features.runFeatureMethod(false, "gw-1", 7, "set", new Level(1), 300, first);
            features.runFeatureMethod(false, "gw-1", 7, "set", new Level(2), 300, second);
            assertEquals("failure 7 set", second.result.get(3, TimeUnit.SECONDS));
            assertEquals("failure 7 set", first.result.get(3, TimeUnit.SECONDS));
        } finally {
            gateway.setAnswering(true);
        }
    }

    @Test
    void featureStateIsWhatTheDeviceHolds() throws Exception {
        device.get(7).state.put("mode", 4);
        Outcome<IoTFeatureEntity> state = new Outcome<>();
        features.getFeatureState("gw-1", 7, state);
        assertEquals(4, new JSONObject(((IoTFeatureEntity) state.get()).getState()).getInt("mode"));
    }

    @Test
    void installAndUninstallReportProgress() throws Exception {
        Done install = new Done();
        features.installFeatureAddon("gw-1", 8, install);
        assertEquals("ok", install.get());
        // The event carries device, feature id, installing flag, feature name and progress 100;
        // loadStatus is then 1 in the store.
        assertEquals("installing gw-1 8 true timer 100", heard());
        assertEquals(1, ((FeatureRecord) features.getDeviceFeatureEntity("gw-1", 8)).getLoadStatus());

        Done uninstall = new Done();
        features.uninstallFeatureAddon("gw-1", 8, uninstall);
        assertEquals("ok", uninstall.get());
        assertEquals("installing gw-1 8 false timer 100", heard());
        assertEquals(0, ((FeatureRecord) features.getDeviceFeatureEntity("gw-1", 8)).getLoadStatus());
    }

    @Test
    void enableDisableAndRestart() throws Exception {
        Done list = new Done(), disable = new Done(), enable = new Done(), restart = new Done();
        // The list ping comes first so the store has record 7 to update.
        features.pingCheckDeviceFeatureList("gw-1", list);
        assertEquals("ok", list.get());
        features.requestDisableFeatureAddon("gw-1", 7, disable);
        assertEquals("ok", disable.get());
        assertEquals(0, device.get(7).activeStatus);
        assertEquals(0, ((FeatureRecord) features.getDeviceFeatureEntity("gw-1", 7)).getActiveStatus());
        features.requestEnableFeatureAddon("gw-1", 7, enable);
        assertEquals("ok", enable.get());
        assertEquals(1, device.get(7).activeStatus);
        assertEquals(1, ((FeatureRecord) features.getDeviceFeatureEntity("gw-1", 7)).getActiveStatus());
        features.restartFeatureAddon("gw-1", 7, restart);
        assertEquals("ok", restart.get());
        assertEquals(1, device.get(7).restarts);
    }

    @Test
    void unknownDevicesAndFailureAcks() throws Exception {
        Done ping = new Done(), install = new Done();
        features.pingCheckDeviceFeatureList("nobody", ping);
        assertEquals("failure -1", ping.get());
        features.installFeatureAddon("nobody", 8, install);
        assertEquals("failure -1", install.get());
        Done missing = new Done();
        features.installFeatureAddon("gw-1", 99, missing);
        // A known device with an unknown feature fails with the device's code 1.
        assertEquals("failure 1", missing.get());
        Call call = new Call();
        features.runFeatureMethod(false, "nobody", 7, "set", new Level(1), 2000, call);
        // The unknown device fails within one second, well inside the 2000 ms timeout.
        assertEquals("failure 7 set", call.result.get(1, TimeUnit.SECONDS));

        // An unsolicited report with a short 42 and an entry for id 9 named "ghost". After the
        // broker drains, no record for id 9 exists and no event was queued.
        gateway.report((byte) -16, (byte) -15, b -> b.writeShortItem(42).writeTaggedEntry(9, 1, 1, "ghost"));
        assertTrue(MqttBroker.get().awaitIdle(3000));
        assertNull(AppContext.getDb().getItem(FeatureRecord.class, "id", 9));
        // No wait is needed because awaitIdle has already drained delivery.
        assertNull(heard.poll());

        // Error code 13 from the next ack reaches the getFeatureState callback.
        gateway.failNextAck(13);
        Outcome<IoTFeatureEntity> state = new Outcome<>();
        features.getFeatureState("gw-1", 7, state);
        assertEquals("failure 13", state.get());
    }
}
