/*
 * End-to-end tests for ControlHandler: each control call goes through the SDK to the test gateway
 * over MqttBroker, and the test then checks the state AppContext stores for the device element. A
 * static setup seeds cloud records, runs one check-sync and registers a light and a two-element
 * switch shared by every test, so one test can leave state another sees. Helpers turn callbacks
 * into futures with a three-second limit and wait for the broker to go idle before asserting. The
 * lock checks also show that state changes only on a success reply.
 */
package jalvelix;

import static jalvelix.ControlHandlerImpl.Attr.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SelfTestDeviceAckCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import standin.GatewayControl;
import standin.MqttBroker;

class ControlTest extends SdkTestBase {
    /**
     * OK is the string Ack produces for a successful answer, status name then code 0; L and S are
     * the ids of the two devices added in setup.
     */
    static final String OK = "RepliedStatusSuccess 0", L = "light-1", S = "switch-1";
    static ControlHandler control;
    static DeviceEntity light;
    static DeviceEntity sw;
    /**
     * Collects ids passed to onObjStateChanged so power can check a change was announced; it is
     * never cleared between tests.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void devices() {
        control = SmartSdk.controlHandler();
        // A scenario with its IR command and an IR remote in the cloud, fetched by the check-sync the SDK runs on connect.
        cloud.put("smart", new JSONObject().put("uuid", "scene-1").put("smid", 7).put("label", "Evening"));
        cloud.put("ircfm", new JSONObject().put("smartId", "scene-1").put("targetId", L));
        cloud.put("irremote", new JSONObject().put("uuid", "ir-1").put("deviceId", L).put("label", "Living AC").put("type", 1).put("brand", 2).put("index", 3));
        // Running the sync by hand before adding devices makes the scenario, its IR command and
        // the remote available when the tests use them.
        service.getSyncManager().checkSync(new MqttCheckSyncListener(service), false, true);
        light = addDevice(L, 21, "00000A1E00010001", 30, "gw-1");
        sw = addDevice(S, 22, "DQMTZB01000102", 201, "gw-1");
        // Gives the switch elements 1 and 2; the tests address element 2 for power and settings
        // and element 1 for lock and locate.
        sw.setElementIds(new int[]{1, 2});
        // Only onObjStateChanged records anything; the other callbacks are empty.
        SmartSdk.setDeviceListener(new StateEventListener() {
            public void onAttrStateChanged(String deviceId, int elementId, int[] attrState) { }

            public void onObjStateChanged(String deviceId) {
                heard.add(deviceId);
            }

            public void onFeatureList(String deviceId, List<FeatureRecord> features) { }

            public void onFeatureInstalling(String deviceId, int featureId, boolean installing, String sku, int progress) { }
        });
    }

    /**
     * Skips Delivered and completes the future with the first later status as "name code", for
     * example "RepliedStatusSuccess 0", "RepliedStatusFailure 5" or "Timeout 0"; complete ignores
     * any later call.
     */
    static class Ack extends AckStatusCallback {
        final CompletableFuture<String> result = new CompletableFuture<>();

        Ack(long timeout) {
            super(timeout, 0);
        }

        @Override
        public void onStatus(int ackId, IoTAckStatus status, int code) {
            if (status != IoTAckStatus.Delivered) {
                result.complete(status + " " + code);
            }
        }
    }

    /** Runs one control call, returns its ack outcome once the device's answer is in. */
    static String run(Consumer<AckStatusCallback> call) throws Exception {
        Ack ack = new Ack(1000);
        call.accept(ack);
        String status = ack.result.get(3, TimeUnit.SECONDS);
        // Waiting for the broker to go idle lets messages still in flight be handled before the
        // caller checks stored state.
        MqttBroker.get().awaitIdle();
        return status;
    }

    /**
     * Same pattern for calls that report a SuccessStatus: done::complete is the callback, and the
     * Boolean it gets is returned once the broker is idle.
     */
    static boolean ok(Consumer<SuccessStatus> call) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        call.accept(done::complete);
        boolean status = done.get(3, TimeUnit.SECONDS);
        MqttBroker.get().awaitIdle();
        return status;
    }

    /**
     * Action byte of the newest request the gateway saw, masked to 0 to 255 so it compares with
     * the positive action constants.
     */
    static int lastAction() {
        return gateway.requests().get(gateway.requests().size() - 1).action & 0xff;
    }

    /**
     * First attribute array recorded for one element of one device's self-test result; a missing
     * device or element ends in a NullPointerException.
     */
    static int[] first(HashMap<?, ?> results, String deviceId, int element) {
        return ((IoTSelfTestResult) results.get(deviceId)).getAttrValues().get(element).get(0);
    }

    /**
     * Compares the whole array stored under attr[0], so stored arrays begin with their own
     * attribute id: lit(KELVIN, 3000) expects [KELVIN, 3000] under key KELVIN.
     */
    static void assertState(DeviceEntity device, int element, int... attr) {
        assertArrayEquals(attr, (int[]) AppContext.getObjState(device.getEid()).getElementState(element).getStatesNotNull().get(attr[0]));
    }

    static void lit(int... attr) {
        assertState(light, 0, attr);
    }

    /**
     * Returns whatever Outcome.get gives: the result map on success, or a text such as "failure
     * -1", which unknownDeviceFailureAckAndTimeout compares against.
     */
    static Object selfTest(Consumer<SelfTestDeviceAckCallback> call) throws Exception {
        Outcome<HashMap<String, IoTSelfTestResult>> out = new Outcome<>();
        call.accept(new SelfTestDeviceAckCallback() {
            public void onSuccess(HashMap<String, IoTSelfTestResult> results) {
                out.onSuccess(results);
            }

            public void onFailure(int errorCode, String message) {
                out.onFailure(errorCode, message);
            }
        });
        return out.get();
    }

    @Test
    void power() throws Exception {
        assertEquals(OK, run(cb -> control.controlDevicePower(S, 2, true, cb)));
        // Power on for element 2 of the switch is expected as [1, 1, 2] under attribute 1 on both
        // elements 1 and 2.
        assertState(sw, 1, 1, 1, 2);
        assertState(sw, 2, 1, 1, 2);
        assertTrue(heard.contains(S));
        // The light's element list follows the attribute id and the off value, giving [1, 0, 3,
        // 4].
        run(cb -> control.controlDevicePower(L, new int[]{3, 4}, false, cb));
        lit(1, 0, 3, 4);
        // Passing the device entity without elements leaves just [1, 1].
        run(cb -> control.controlDevicePower(light, true, cb));
        lit(1, 1);

        // Puts the light's element 0 and the switch's element 2 into grp-1 straight in the local
        // database, so the group exists only locally.
        for (String[] m : new String[][]{{L, "0"}, {S, "2"}}) {
            GroupMember member = new GroupMember();
            member.setGroupId("grp-1");
            member.setDeviceId(m[0]);
            member.setElements(new int[]{Integer.parseInt(m[1])});
            AppContext.getDb().insertOrReplace(member);
        }
        // After the group call, both members hold [1, 0, 1]: attribute 1, off, then the 1 passed
        // as the last value argument.
        assertEquals(OK, run(cb -> control.controlGroupPower("grp-1", false, 1, cb)));
        lit(1, 0, 1);
        assertState(sw, 2, 1, 0, 1);

        // scene-1 was synced in setup with smid 7 and an IR command aimed at the light, so SCENE 7
        // lands on the light.
        assertEquals(OK, run(cb -> control.activeScenario("scene-1", cb)));
        lit(SCENE, 7);
        run(cb -> control.sendAndroidKeyCode(light, 24, cb));
        lit(KEY_CODE, 24);
    }

    @Test
    void groupControlReachesEveryRoot() throws Exception {
        // plug-1 is added with no parent, so it is its own root while the light's root is gw-1;
        // the group command must reach both.
        DeviceEntity plug = addDevice("plug-1", 24, "00000A1E00010001", 30, null);
        for (String deviceId : List.of(L, "plug-1")) {
            GroupMember member = new GroupMember();
            member.setGroupId("grp-2");
            member.setDeviceId(deviceId);
            member.setElements(new int[]{0});
            AppContext.getDb().insertOrReplace(member);
        }
        // Counting from here keeps earlier tests' requests out of the set below.
        int before = gateway.requests().size();
        assertEquals(OK, run(cb -> control.controlGroupPower("grp-2", true, 0, cb)));
        // Only state requests are counted, and the set proves one target per root: gw-1 for the
        // light and plug-1 itself.
        assertEquals(Set.of("gw-1", "plug-1"), gateway.requests().subList(before, gateway.requests().size()).stream()
                .filter(r -> r.sub == ControlHandlerImpl.SUB_STATE).map(r -> r.deviceId).collect(Collectors.toSet()));
        assertState(plug, 0, ONOFF, 1, 0);
        lit(ONOFF, 1, 0);
        // The next answer becomes a failure with code 5, and the group call reports that failure
        // as its outcome even though two roots were addressed.
        gateway.failNextAck(5);
        assertEquals("RepliedStatusFailure 5", run(cb -> control.controlGroupPower("grp-2", false, 0, cb)));
    }

    @Test
    void light() throws Exception {
        // Hue is in degrees and saturation and value are fractions; the stored state scales the
        // fractions by 1000, so 0.5 becomes 500 and 1 becomes 1000 while hue 120 stays 120.
        float[] hsv = {120f, 0.5f, 1f};
        run(cb -> control.controlLightHsv(L, true, hsv, cb));
        lit(HSV, 120, 500, 1000);
        run(cb -> control.controlLightColor(L, true, 3000, hsv, cb));
        lit(KELVIN, 3000);
        run(cb -> control.controlDimKelvin(L, true, 40, 2700, cb));
        lit(BRIGHTNESS, 40);
        // Float inputs are rounded to the nearest integer: 41.6 becomes 42, 60.2 becomes 60 and
        // 4500.4 becomes 4500.
        run(cb -> control.controlDimKelvin(L, true, 41.6f, 2800f, cb));
        lit(BRIGHTNESS, 42);
        run(cb -> control.controlDim(L, true, 50, cb));
        lit(BRIGHTNESS, 50);
        // Dimming with the flag false still stores the brightness and also sets ONOFF to 0.
        run(cb -> control.controlDim(L, false, 60.2f, cb));
        lit(BRIGHTNESS, 60);
        lit(ONOFF, 0);
        run(cb -> control.controlBrightness(L, true, true, cb));
        lit(BRIGHTNESS_STEP, 1);
        run(cb -> control.controlKelvin(L, true, 4000, cb));
        lit(KELVIN, 4000);
        run(cb -> control.controlKelvin(L, true, 4500.4f, cb));
        lit(KELVIN, 4500);
    }

    @Test
    void climateAndIr() throws Exception {
        // Only AC_BY_IR 1 and AC_TEMP_SET 26 are checked from this call.
        run(cb -> control.controlAc(L, true, 1, 26, 2, cb));
        lit(AC_BY_IR, 1);
        lit(AC_TEMP_SET, 26);
        // All five calls run before any assert, so each must leave the other attributes untouched;
        // AC_TEMP_SET 24 replaces the 26 from controlAc.
        run(cb -> control.controlMode(L, 2, cb));
        run(cb -> control.controlTempSet(L, 24, cb));
        run(cb -> control.controlFanSpeed(L, 3, cb));
        run(cb -> control.controlFanSwing(L, 1, cb));
        run(cb -> control.controlIr(L, 12, cb));
        lit(AC_MODE, 2);
        lit(AC_TEMP_SET, 24);
        lit(AC_FAN_SPEED, 3);
        lit(AC_FAN_SWING, 1);
        lit(IR_BUTTON, 12);

        // getDeviceRemote finds the remote synced in setup, whose deviceId is the light.
        Outcome<IoTIrRemote> remote = new Outcome<>();
        control.getDeviceRemote(L, remote);
        assertEquals("Living AC", ((IoTIrRemote) remote.get()).getLabel());
    }

    @Test
    void motorsAndLocks() throws Exception {
        // Motor calls store a flag then the value: open true with 70 gives [MOTOR_OPEN, 1, 70],
        // and moving false with 20 gives [MOTOR_MOVING, 0, 20].
        run(cb -> control.controlMotorCurtain(L, true, 70, cb));
        run(cb -> control.controlMovingMotor(L, false, 20, cb));
        run(cb -> control.controlLock(L, 1, cb));
        run(cb -> control.setMotorType(L, 2, cb));
        run(cb -> control.calibMotor(L, 2, cb));
        lit(MOTOR_OPEN, 1, 70);
        lit(MOTOR_MOVING, 0, 20);
        lit(LOCK, 1);
        lit(MOTOR_TYPE, 2);
        lit(MOTOR_CALIB, 2);
    }

    @Test
    void settings() throws Exception {
        // The setting values follow the attribute id on element 2, giving [SETTING, 5, 6].
        run(cb -> control.setDeviceSetting(S, 2, new int[]{5, 6}, cb));
        assertState(sw, 2, SETTING, 5, 6);
        run(cb -> control.setEqualizerSetting(L, new int[]{1, 2, 3}, cb));
        lit(EQUALIZER, 1, 2, 3);
        // Parallel arrays: attribute 200 gets 9 and 201 gets 10, each stored under its own key.
        run(cb -> control.controlDeviceAttribute(L, new int[]{200, 201}, new int[]{9, 10}, cb));
        lit(200, 9);
        lit(201, 10);
        // silenceAlarm answers with a SuccessStatus instead of an ack, so it goes through ok.
        assertTrue(ok(st -> control.silenceAlarm(L, st)));
        lit(ALARM_SILENCE, 1);

        // The URL comes back from the value given to setNwkAddr, and the expected camera id is
        // mac-light-1.
        light.setNwkAddr("rtsp://10.0.0.5/live");
        Outcome<IoT3rdCameraInfo> camera = new Outcome<>();
        control.get3rdCameraInfo(L, camera);
        IoT3rdCameraInfo info = (IoT3rdCameraInfo) camera.get();
        assertEquals("mac-light-1 rtsp://10.0.0.5/live", info.getCameraId() + " " + info.getUrl());
    }

    @Test
    void locateAndSelfTest() throws Exception {
        // Locating element 1 for 30 records LOCATE 30 there; stopLocatePositionDevice takes no
        // device and sets it back to 0 once the broker is idle.
        assertTrue(ok(st -> control.locatePositionDevice(S, 1, 30, st)));
        assertState(sw, 1, LOCATE, 30);
        control.stopLocatePositionDevice();
        MqttBroker.get().awaitIdle();
        assertState(sw, 1, LOCATE, 0);
        // The overload without an element acts on the light's element 0.
        assertTrue(ok(st -> control.locatePositionDevice(L, 10, st)));
        lit(LOCATE, 10);

        // Self-test type 4 on the light shows up as [SELF_TEST_TYPE, 4] in element 0's first
        // entry, while the overload with element 2 on the switch reports [SELF_TEST, 1] there.
        HashMap<?, ?> one = (HashMap<?, ?>) selfTest(cb -> control.requestSelfTestDevice(L, 4, cb));
        assertArrayEquals(new int[]{SELF_TEST_TYPE, 4}, first(one, L, 0));
        one = (HashMap<?, ?>) selfTest(cb -> control.requestSelfTestDevice(S, 2, 1, cb));
        assertArrayEquals(new int[]{SELF_TEST, 1}, first(one, S, 2));
        // The stop call is checked only through the action byte of the last request.
        control.stopSelfTestDevice();
        MqttBroker.get().awaitIdle();
        assertEquals(ControlHandlerImpl.ACTION_SELF_TEST, lastAction());

        // With setNetwork(1, 21) in effect, the network self-test started from the switch returns
        // results keyed by S, gw-1 and L; setNetwork is called again with no arguments before the
        // stop.
        GatewayControl.setNetwork(1, 21);
        Outcome<HashMap<String, IoTSelfTestResult>> nwk = new Outcome<>();
        control.requestSelfTestDeviceNwk(S, 1, nwk);
        HashMap<?, ?> all = (HashMap<?, ?>) nwk.get();
        assertEquals(Set.of(S, "gw-1", L), all.keySet());
        assertArrayEquals(new int[]{SELF_TEST, 1}, first(all, L, 0));
        nwk = new Outcome<>();
        control.requestSelfTestDeviceNwk(S, 2, 0, nwk);
        assertArrayEquals(new int[]{SELF_TEST, 0}, first((HashMap<?, ?>) nwk.get(), S, 2));
        GatewayControl.setNetwork();
        control.stopSelfTestDeviceNwk();
        MqttBroker.get().awaitIdle();
        assertEquals(ControlHandlerImpl.ACTION_SELF_TEST_NWK, lastAction());
    }

    @Test
    void unknownDeviceFailureAckAndTimeout() throws Exception {
        // An unknown device or group ends with RepliedStatusFailure -1 instead of a timeout.
        assertEquals("RepliedStatusFailure -1", run(cb -> control.controlDim("nobody", true, 10, cb)));
        assertEquals("RepliedStatusFailure -1", run(cb -> control.controlGroupPower("no-group", true, 0, cb)));
        assertEquals("failure -1", selfTest(cb -> control.requestSelfTestDevice("nobody", 1, cb)));
        Outcome<IoTIrRemote> remote = new Outcome<>();
        // The only synced remote belongs to the light, so asking for the switch's remote fails
        // with -1.
        control.getDeviceRemote(S, remote);
        assertEquals("failure -1", remote.get());

        // The first lock sets LOCK 1; the failed lock 3 and the timed-out lock 5 must both leave
        // it at 1.
        run(cb -> control.controlLock(S, 1, cb));
        gateway.failNextAck(7);
        assertEquals("RepliedStatusFailure 7", run(cb -> control.controlLock(S, 3, cb)));
        assertState(sw, 1, LOCK, 1);

        // With the gateway silent, the 300 timeout fires inside the three-second wait and reports
        // "Timeout 0"; finally turns answering back on so later tests get replies.
        gateway.setAnswering(false);
        try {
            Ack ack = new Ack(300);
            control.controlLock(S, 5, ack);
            assertEquals("Timeout 0", ack.result.get(3, TimeUnit.SECONDS));
            assertState(sw, 1, LOCK, 1);
        } finally {
            gateway.setAnswering(true);
        }
    }
}
