/*
 * Turns each control call into attribute records, each an attribute id followed by its values, and
 * sends them through request, the single send path. target resolves a device uuid from the store
 * into its eid, its root's eid and the elements to address. request groups targets by root eid,
 * sends one request per root through the service and folds the roots' acks into one answer. Locate
 * and self test also leave a stop action in the running map under their action code, which the
 * matching stop method runs once. Camera info comes from the store alone, and the default IR
 * remote comes from a cloud request.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SelfTestDeviceAckCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;

/**
 * Device control: every command is one request to each device root (gateway) carrying, for each
 * controlled device/element pair, the attribute records (attribute id, then its values) that the
 * device echoes back in its state notify.
 */
public class ControlHandlerImpl implements ControlHandler {
    private final String logTag = "ControlHandlerImpl";

    /** The attribute ids a control request sets. */
    public static final class Attr {
        public static final int ONOFF = 1, BRIGHTNESS = 2, KELVIN = 3, HSV = 4, BRIGHTNESS_STEP = 5;
        public static final int AC_MODE = 16, AC_TEMP_SET = 17, AC_FAN_SPEED = 18, AC_FAN_SWING = 19, AC_BY_IR = 20, IR_BUTTON = 21;
        public static final int MOTOR_OPEN = 32, MOTOR_MOVING = 33, MOTOR_TYPE = 34, MOTOR_CALIB = 35, LOCK = 36;
        public static final int SCENE = 48, KEY_CODE = 49, SETTING = 64, EQUALIZER = 65, ALARM_SILENCE = 66;
        public static final int LOCATE = 80, SELF_TEST = 81, SELF_TEST_TYPE = 82;
    }

    /** Control requests; the state notify reply echoes this sub-command and action. */
    public static final int SUB_STATE = 1, ACTION_SET_ATTR = 2;
    /** Self-test requests; the self-test reply echoes this sub-command and action. */
    public static final int SUB_SELF_TEST = 4, ACTION_SELF_TEST = 113, ACTION_SELF_TEST_NWK = 114;
    /** Failure code for a device, group or record the store does not know. */
    public static final int UNKNOWN_TARGET = -1;
    /**
     * Base wait for a self-test reply; selfTest adds the test's duration on top.
     */
    private static final long SELF_TEST_TIMEOUT = 5000L;

    private final CoreService service;
    /** How to stop the locate / self test that is running, by its action. */
    private final Map<Integer, Runnable> running = new ConcurrentHashMap<>();

    public ControlHandlerImpl(CoreService service) {
        this.service = service;
    }

    /**
     * attr(AC_TEMP_SET, 24) gives {17, 24}.
     */
    private static int[] attr(int id, int... values) {
        return IntStream.concat(IntStream.of(id), IntStream.of(values)).toArray();
    }

    /**
     * power(true, 3) gives {1, 1, 3}; power(false) gives {1, 0}.
     */
    private static int[] power(boolean on, int... values) {
        return attr(Attr.ONOFF, IntStream.concat(IntStream.of(on ? 1 : 0), IntStream.of(values)).toArray());
    }

    /** An Android-style hsv array: hue in degrees, saturation and value 0..1 sent in thousandths. */
    private static int[] hsv(float[] hsv) {
        // {120f, 0.5f, 1f} gives {4, 120, 500, 1000}.
        return attr(Attr.HSV, Math.round(hsv[0]), Math.round(hsv[1] * 1000), Math.round(hsv[2] * 1000));
    }

    /** The device's eid, its root's eid, then the elements (all of the device's when null); null when unknown. */
    private static int[] target(String uuid, int[] elements) {
        DeviceEntity device = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "uuid", uuid);
        if (device == null) {
            return null;
        }
        if (elements == null) {
            // With no elements given, all stored element ids are used, or element 0 when the
            // device lists none.
            elements = device.getElementIds() != null && device.getElementIds().length > 0 ? device.getElementIds() : new int[]{0};
        }
        // Cannot be null here, since the same uuid lookup just found the device.
        int[] ids = AppContext.getDeviceIds(uuid);
        // eid 7, root 2 and elements {1, 2} give {7, 2, 1, 2}.
        return IntStream.concat(IntStream.of(ids[0], ids[1]), IntStream.of(elements)).toArray();
    }

    private static void fail(AckStatusCallback cb) {
        if (cb != null) {
            // Reports ack id 0 with code UNKNOWN_TARGET; a null callback, as the stop requests
            // pass, is skipped.
            cb.onStatus(0, IoTAckStatus.RepliedStatusFailure, UNKNOWN_TARGET);
        }
    }

    /**
     * The one send path: one request per root, carrying each of that root's targets' pairs, each
     * followed by the attribute records. Over several roots the callback hears one answer: success
     * once every root acked, else the first failure.
     */
    private void request(List<int[]> targets, int sub, int action, AckStatusCallback cb, int[]... attrs) {
        // One unresolved target fails the whole call and nothing is sent; an empty list, such as a
        // group with no members, fails the same way.
        if (targets.isEmpty() || targets.contains(null)) {
            ILogR.D(logTag, "unknown target", sub, action);
            fail(cb);
            return;
        }
        // Insertion order keeps the roots in the order their first target appeared.
        Map<Integer, List<int[]>> roots = new LinkedHashMap<>();
        for (int[] target : targets) {
            roots.computeIfAbsent(target[1], root -> new ArrayList<>()).add(target);
        }
        AtomicInteger left = new AtomicInteger(roots.size());
        AtomicBoolean answered = new AtomicBoolean();
        for (Map.Entry<Integer, List<int[]>> root : roots.entrySet()) {
            // With one root, or no callback, the caller's callback goes straight through;
            // otherwise each root gets its own wrapper with the caller's timeout and no retries.
            AckStatusCallback part = cb == null || roots.size() == 1 ? cb : new AckStatusCallback(cb.getTimeoutMillis(), 0) {
                @Override
                public void onStatus(int ackId, IoTAckStatus ackStatus, int code) {
                    // Success counts a root down, while any other status ends the wait at once
                    // without counting. With three roots, three successes report success on the
                    // third; a failure on the second is reported at once and later answers are
                    // ignored.
                    boolean last = ackStatus != IoTAckStatus.RepliedStatusSuccess || left.decrementAndGet() == 0;
                    // Delivered is only an intermediate step, and answered lets exactly one status
                    // reach the caller.
                    if (ackStatus != IoTAckStatus.Delivered && last && answered.compareAndSet(false, true)) {
                        cb.onStatus(ackId, ackStatus, code);
                    }
                }
            };
            send(root.getKey(), root.getValue(), sub, action, part, attrs);
        }
    }

    private void send(int root, List<int[]> targets, int sub, int action, AckStatusCallback cb, int[]... attrs) {
        boolean sent = service.sendRequest(root, sub, action, cb, b -> {
            for (int[] target : targets) {
                // Each element of a target becomes an (eid, element) pair followed by every
                // attribute record: target {7, 2, 1, 2} with records {1, 1} and {2, 50} writes
                // pair 7/1, {1, 1}, {2, 50}, then pair 7/2, {1, 1}, {2, 50}.
                for (int i = 2; i < target.length; i++) {
                    b.writePair(target[0], target[i]);
                    for (int[] a : attrs) {
                        b.writeShortList(a);
                    }
                }
            }
        });
        if (!sent && cb != null) {
            // Taken out of the ack manager first, so no pending timeout later reports a second
            // result.
            service.removeAckCallback(cb);
            fail(cb);
        }
    }

    /**
     * An unknown uuid resolves to a null target, which request turns into a failure.
     */
    private void control(String uuid, int[] elements, AckStatusCallback cb, int[]... attrs) {
        request(Collections.singletonList(target(uuid, elements)), SUB_STATE, ACTION_SET_ATTR, cb, attrs);
    }

    private void control(String uuid, AckStatusCallback cb, int[]... attrs) {
        control(uuid, null, cb, attrs);
    }

    /**
     * Folds ack statuses into a boolean: Delivered is skipped, RepliedStatusSuccess gives true and
     * every other status gives false.
     */
    private static AckStatusCallback acked(SuccessStatus status) {
        return new AckStatusCallback() {
            @Override
            public void onStatus(int ackId, IoTAckStatus ackStatus, int code) {
                if (ackStatus != IoTAckStatus.Delivered) {
                    status.onStatus(ackStatus == IoTAckStatus.RepliedStatusSuccess);
                }
            }
        };
    }

    @Override
    public void activeScenario(String scenarioId, AckStatusCallback cb) {
        SmartDeviceRecord scenario = (SmartDeviceRecord) AppContext.getDb().getItem(SmartDeviceRecord.class, "uuid", scenarioId);
        IrCfmRecord command = (IrCfmRecord) AppContext.getDb().getItem(IrCfmRecord.class, "smartId", scenarioId);
        // Both records must be stored: the scenario supplies the scene value, and the IR record
        // names the device that receives it.
        if (scenario == null || command == null) {
            fail(cb);
            return;
        }
        control(command.getTargetId(), cb, attr(Attr.SCENE, scenario.getSmid()));
    }

    @Override
    public void sendAndroidKeyCode(IoTDevice device, int keyCode, AckStatusCallback cb) {
        control(device.getUuid(), cb, attr(Attr.KEY_CODE, keyCode));
    }

    @Override
    public void controlGroupPower(String groupId, boolean power, int onOffType, AckStatusCallback cb) {
        List<int[]> targets = new ArrayList<>();
        for (Object item : (Collection<?>) AppContext.getDb().getItems(GroupMember.class, "groupId", groupId)) {
            GroupMember member = (GroupMember) item;
            // Each member is addressed at its own stored elements; one member whose device is not
            // stored fails the whole group.
            targets.add(target(member.getDeviceId(), member.getElements()));
        }
        request(targets, SUB_STATE, ACTION_SET_ATTR, cb, power(power, onOffType));
    }

    @Override
    public void controlDevicePower(String iotId, int onOffType, boolean power, AckStatusCallback cb) {
        control(iotId, cb, power(power, onOffType));
    }

    @Override
    public void controlDevicePower(String iotId, int[] onOffValue, boolean power, AckStatusCallback cb) {
        control(iotId, cb, power(power, onOffValue));
    }

    @Override
    public void controlDevicePower(IoTDevice device, boolean controlFlag, AckStatusCallback cb) {
        control(device.getUuid(), cb, power(controlFlag));
    }

    @Override
    public void controlIr(String iotId, int buttonCode, AckStatusCallback cb) {
        control(iotId, cb, attr(Attr.IR_BUTTON, buttonCode));
    }

    @Override
    public void controlMode(String uuid, int accMode, AckStatusCallback cb) {
        control(uuid, cb, attr(Attr.AC_MODE, accMode));
    }

    @Override
    public void controlTempSet(String uuid, int accTempSet, AckStatusCallback cb) {
        control(uuid, cb, attr(Attr.AC_TEMP_SET, accTempSet));
    }

    @Override
    public void controlFanSpeed(String uuid, int accFanSpeed, AckStatusCallback cb) {
        control(uuid, cb, attr(Attr.AC_FAN_SPEED, accFanSpeed));
    }

    @Override
    public void controlFanSwing(String uuid, int accFanSwing, AckStatusCallback cb) {
        control(uuid, cb, attr(Attr.AC_FAN_SWING, accFanSwing));
    }

    @Override
    public void controlAc(String iotId, boolean ir, int mode, int temperature, int fanSpeed, AckStatusCallback cb) {
        // All four records travel in one request, in this order.
        control(iotId, cb, attr(Attr.AC_BY_IR, ir ? 1 : 0), attr(Attr.AC_MODE, mode),
                attr(Attr.AC_TEMP_SET, temperature), attr(Attr.AC_FAN_SPEED, fanSpeed));
    }

    @Override
    public void controlLightHsv(String iotId, boolean controlFlag, float[] rgb, AckStatusCallback cb) {
        // The power record goes first, then the HSV record built from the array.
        control(iotId, cb, power(controlFlag), hsv(rgb));
    }

    @Override
    public void controlLightColor(String iotId, boolean controlFlag, int colorTemp, float[] rgb, AckStatusCallback cb) {
        control(iotId, cb, power(controlFlag), attr(Attr.KELVIN, colorTemp), hsv(rgb));
    }

    @Override
    public void controlDimKelvin(String uuid, boolean power, int bright, int kelvin, AckStatusCallback cb) {
        control(uuid, cb, power(power), attr(Attr.BRIGHTNESS, bright), attr(Attr.KELVIN, kelvin));
    }

    @Override
    public void controlDimKelvin(String uuid, boolean power, float bright, float kelvin, AckStatusCallback cb) {
        // Values are rounded to the nearest integer: 49.6 becomes 50.
        controlDimKelvin(uuid, power, Math.round(bright), Math.round(kelvin), cb);
    }

    @Override
    public void controlDim(String uuid, boolean power, int bright, AckStatusCallback cb) {
        control(uuid, cb, power(power), attr(Attr.BRIGHTNESS, bright));
    }

    @Override
    public void controlDim(String uuid, boolean power, float bright, AckStatusCallback cb) {
        controlDim(uuid, power, Math.round(bright), cb);
    }

    @Override
    public void controlBrightness(String uuid, boolean power, boolean isIncrease, AckStatusCallback cb) {
        // The step record carries 1 to increase and 0 to decrease.
        control(uuid, cb, power(power), attr(Attr.BRIGHTNESS_STEP, isIncrease ? 1 : 0));
    }

    @Override
    public void controlKelvin(String uuid, boolean power, int kelvin, AckStatusCallback cb) {
        control(uuid, cb, power(power), attr(Attr.KELVIN, kelvin));
    }

    @Override
    public void controlKelvin(String uuid, boolean power, float kelvin, AckStatusCallback cb) {
        controlKelvin(uuid, power, Math.round(kelvin), cb);
    }

    @Override
    public void controlMotorCurtain(String iotId, boolean direction, int percent, AckStatusCallback cb) {
        // direction true with 40 percent sends {32, 1, 40}.
        control(iotId, cb, attr(Attr.MOTOR_OPEN, direction ? 1 : 0, percent));
    }

    @Override
    public void controlMovingMotor(String iotId, boolean direction, int percent, AckStatusCallback cb) {
        control(iotId, cb, attr(Attr.MOTOR_MOVING, direction ? 1 : 0, percent));
    }

    @Override
    public void controlLock(String iotId, int typeControl, AckStatusCallback cb) {
        control(iotId, cb, attr(Attr.LOCK, typeControl));
    }

    @Override
    public void setMotorType(String iotId, int motorType, AckStatusCallback cb) {
        control(iotId, cb, attr(Attr.MOTOR_TYPE, motorType));
    }

    @Override
    public void calibMotor(String iotId, int motorType, AckStatusCallback cb) {
        control(iotId, cb, attr(Attr.MOTOR_CALIB, motorType));
    }

    /** Asks the cloud for the default remote of the IR type, brand and index stored for the device. */
    @Override
    public void getDeviceRemote(String deviceId, RequestCallback<IoTIrRemote> callback) {
        IrRemote info = (IrRemote) AppContext.getDb().getItem(IrRemote.class, "deviceId", deviceId);
        if (info == null) {
            // No cloud request is made without a stored remote.
            callback.onFailure(UNKNOWN_TARGET, "no IR remote stored for " + deviceId);
            return;
        }
        new GetIrRemoteDefaultRequest(info.getType(), info.getBrand(), info.getIndex()) {
            @Override
            public void onSuccess(HashMap<Integer, IrRemote> result) {
                // The reply is a map keyed by remote index; the stored index picks the entry, and
                // a missing index gives null.
                callback.onSuccess(result.get(info.getIndex()));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }

    /** The camera's id is the stored device's mac and its stream address the device's network address. */
    @Override
    public void get3rdCameraInfo(String deviceId, RequestCallback<IoT3rdCameraInfo> callback) {
        // Answered from the store alone, with no request to the device or the cloud.
        DeviceEntity device = (DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "uuid", deviceId);
        if (device == null) {
            callback.onFailure(UNKNOWN_TARGET, "unknown device " + deviceId);
            return;
        }
        IoT3rdCameraInfo info = new IoT3rdCameraInfo();
        info.setDeviceId(device.getUuid());
        info.setCameraId(device.getMac());
        info.setUrl(device.getNwkAddr());
        callback.onSuccess(info);
    }

    @Override
    public void setDeviceSetting(String deviceId, int endPoint, int[] settingValue, AckStatusCallback cb) {
        // Only the given endpoint is addressed, not every element of the device.
        control(deviceId, new int[]{endPoint}, cb, attr(Attr.SETTING, settingValue));
    }

    @Override
    public void setEqualizerSetting(String deviceId, int[] settingValue, AckStatusCallback cb) {
        control(deviceId, cb, attr(Attr.EQUALIZER, settingValue));
    }

    @Override
    public void controlDeviceAttribute(String deviceId, int[] attrId, int[] attrValue, AckStatusCallback cb) {
        // Ids and values pair by position: ids {1, 2} with values {1, 80} send {1, 1} and {2, 80};
        // attrValue needs at least as many entries as attrId.
        control(deviceId, cb, IntStream.range(0, attrId.length).mapToObj(i -> attr(attrId[i], attrValue[i])).toArray(int[][]::new));
    }

    @Override
    public void locatePositionDevice(String deviceId, int duration, SuccessStatus locateCallback) {
        locate(deviceId, null, duration, locateCallback);
    }

    @Override
    public void locatePositionDevice(String deviceId, int elementId, int duration, SuccessStatus locateCallback) {
        locate(deviceId, new int[]{elementId}, duration, locateCallback);
    }

    private void locate(String deviceId, int[] elements, int duration, SuccessStatus status) {
        // The stop is stored before sending: it resends LOCATE with 0 to the same elements, with
        // no callback. A later locate replaces it, since all locates share the ACTION_SET_ATTR
        // key.
        running.put(ACTION_SET_ATTR, () -> control(deviceId, elements, null, attr(Attr.LOCATE, 0)));
        // The duration is sent as the LOCATE value, and the caller hears one boolean once the
        // device answers.
        control(deviceId, elements, acked(status), attr(Attr.LOCATE, duration));
    }

    @Override
    public void requestSelfTestDevice(String deviceId, int type, SelfTestDeviceAckCallback cb) {
        // With duration 0 this waits the base 5000 ms for the reply.
        selfTest(deviceId, null, ACTION_SELF_TEST, 0, attr(Attr.SELF_TEST_TYPE, type), cb::onSuccess, cb::onFailure);
    }

    @Override
    public void requestSelfTestDevice(String deviceId, int elementId, int duration, SelfTestDeviceAckCallback cb) {
        selfTest(deviceId, new int[]{elementId}, ACTION_SELF_TEST, duration, attr(Attr.SELF_TEST, duration), cb::onSuccess, cb::onFailure);
    }

    @Override
    public void requestSelfTestDeviceNwk(String deviceId, int duration, RequestCallback<HashMap<String, IoTSelfTestResult>> cb) {
        selfTest(deviceId, null, ACTION_SELF_TEST_NWK, duration, attr(Attr.SELF_TEST, duration), cb::onSuccess, cb::onFailure);
    }

    @Override
    public void requestSelfTestDeviceNwk(String deviceId, int elementId, int duration, RequestCallback<HashMap<String, IoTSelfTestResult>> cb) {
        selfTest(deviceId, new int[]{elementId}, ACTION_SELF_TEST_NWK, duration, attr(Attr.SELF_TEST, duration), cb::onSuccess, cb::onFailure);
    }

    /** Waits past the test's duration (seconds) for the self-test reply: its results by device id. */
    private void selfTest(String deviceId, int[] elements, int action, int duration, int[] test,
                          Consumer<HashMap<String, IoTSelfTestResult>> results, BiConsumer<Integer, String> failure) {
        // Waits 5000 ms plus the duration in seconds: a 10-second test waits 15000 ms.
        AckReplyCallback<SelfTestReply> reply = new AckReplyCallback<SelfTestReply>(SELF_TEST_TIMEOUT + duration * 1000L, 0) {
            @Override
            public void handleEvent(SelfTestReply event) {
                // The results are copied into a new map before being handed over.
                results.accept(new HashMap<>(event.getResults()));
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int code) {
                // Success acks and Delivered are ignored, since the result comes only through
                // handleEvent. On failure or timeout the callback removes itself, and an unknown
                // device arrives here as failure code -1.
                if (status == IoTAckStatus.RepliedStatusFailure || status == IoTAckStatus.Timeout) {
                    service.removeAckCallback(this);
                    failure.accept(code, status.name());
                }
            }
        };
        List<int[]> target = Collections.singletonList(target(deviceId, elements));
        // The stop sends SELF_TEST 0 to the same target under the same action code, with no
        // callback.
        running.put(action, () -> request(target, SUB_SELF_TEST, action, null, attr(Attr.SELF_TEST, 0)));
        request(target, SUB_SELF_TEST, action, reply, test);
    }

    private void stop(int action) {
        // Removed before running, so each stored stop runs at most once; with nothing stored the
        // call does nothing.
        Runnable stop = running.remove(action);
        if (stop != null) {
            stop.run();
        }
    }

    @Override
    public void stopLocatePositionDevice() {
        stop(ACTION_SET_ATTR);
    }

    @Override
    public void stopSelfTestDevice() {
        stop(ACTION_SELF_TEST);
    }

    @Override
    public void stopSelfTestDeviceNwk() {
        stop(ACTION_SELF_TEST_NWK);
    }

    @Override
    public void silenceAlarm(String iotId, SuccessStatus successCallback) {
        // Sends ALARM_SILENCE with value 1 and reports the ack as a boolean.
        control(iotId, acked(successCallback), attr(Attr.ALARM_SILENCE, 1));
    }
}
