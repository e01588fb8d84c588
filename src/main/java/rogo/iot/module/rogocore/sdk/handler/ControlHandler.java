/*
 * Declares commands that act on devices, groups and scenarios, addressed by string ids or, in two
 * methods, by an IoTDevice object. Every method returns void: most report through
 * AckStatusCallback, lookups and network self-tests through RequestCallback, single-device
 * self-tests through SelfTestDeviceAckCallback, and locate and alarm silencing through
 * SuccessStatus. The three stop methods take no arguments at all.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SelfTestDeviceAckCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

public interface ControlHandler {

    void activeScenario(String scenarioId, AckStatusCallback AckStatusCallback);

    void sendAndroidKeyCode(IoTDevice lIoTDevice, int KeyCode, AckStatusCallback AckStatusCallback);

    void controlGroupPower(String groupId, boolean power, int onOffType, AckStatusCallback callback);

    /**
     * Unlike controlGroupPower, the power flag comes after onOffType here, so arguments copied
     * between the two must be reordered; the next overload takes an int array in place of the
     * single int.
     */
    void controlDevicePower(String iotId, int onOffType, boolean power, AckStatusCallback AckStatusCallback);

    void controlDevicePower(String iotId, int[] onOffValue, boolean power, AckStatusCallback AckStatusCallback);

    void controlDevicePower(IoTDevice lIoTDevice, boolean controlFlag, AckStatusCallback lAckStatusCallback);

    void controlIr(String iotId, int buttonCode, AckStatusCallback AckStatusCallback);

    /**
     * The four single-value AC setters each take one value; controlAc below sends mode,
     * temperature and fan speed together with an ir flag.
     */
    void controlMode(String uuid, int accMode, AckStatusCallback callback);

    void controlTempSet(String uuid, int accTempSet, AckStatusCallback callback);

    void controlFanSpeed(String uuid, int accFanSpeed, AckStatusCallback callback);

    void controlFanSwing(String uuid, int accFanSwing, AckStatusCallback callback);

    void controlAc(String iotId, boolean ir, int mode, int temperature, int fanSpeed, AckStatusCallback AckStatusCallback);

    void controlLightHsv(String iotId, boolean controlFlag, float[] rgb, AckStatusCallback AckStatusCallback);

    void controlLightColor(String iotId, boolean controlFlag, int colorTemp, float[] rgb, AckStatusCallback AckStatusCallback);

    /**
     * Int and float overloads resolve by the arguments' static types: (uuid, true, 50, 3000, cb)
     * picks the int version, while (uuid, true, 50, 3000f, cb) picks the float one because 50
     * widens to float; the same holds for controlDim and controlKelvin.
     */
    void controlDimKelvin(String uuid, boolean power, int bright, int kelvin, AckStatusCallback AckStatusCallback);

    void controlDimKelvin(String uuid, boolean power, float bright, float kelvin, AckStatusCallback AckStatusCallback);

    void controlDim(String uuid, boolean power, int bright, AckStatusCallback AckStatusCallback);

    void controlDim(String uuid, boolean power, float bright, AckStatusCallback AckStatusCallback);

    void controlBrightness(String uuid, boolean power, boolean isIncrease, AckStatusCallback AckStatusCallback);

    void controlKelvin(String uuid, boolean power, int kelvin, AckStatusCallback AckStatusCallback);

    void controlKelvin(String uuid, boolean power, float kelvin, AckStatusCallback AckStatusCallback);

    void controlMotorCurtain(String iotId, boolean direction, int percent, AckStatusCallback AckStatusCallback);

    void controlMovingMotor(String iotId, boolean direction, int percent, AckStatusCallback AckStatusCallback);

    void controlLock(String iotId, int typeControl, AckStatusCallback AckStatusCallback);

    void setMotorType(String iotId, int motorType, AckStatusCallback AckStatusCallback);

    void calibMotor(String iotId, int motorType, AckStatusCallback AckStatusCallback);

    void getDeviceRemote(String deviceId, RequestCallback<IoTIrRemote> callback);

    void get3rdCameraInfo(String deviceId, RequestCallback<IoT3rdCameraInfo> callback);

    void setDeviceSetting(String deviceId, int endPoint, int[] settingValue, AckStatusCallback lAckStatusCallback);

    void setEqualizerSetting(String deviceId, int[] settingValue, AckStatusCallback lAckStatusCallback);

    /**
     * Attribute ids and values travel as two separate arrays, and nothing in the signature ties
     * their lengths together.
     */
    void controlDeviceAttribute(String deviceId, int[] attrId, int[] attrValue, AckStatusCallback AckStatusCallback);

    void locatePositionDevice(String deviceId, int duration, SuccessStatus locateCallback);

    void locatePositionDevice(String deviceId, int element_id, int duration, SuccessStatus locateCallback);

    /**
     * In this three-argument overload the int is named type, while the four-argument overload
     * takes an element id and a duration instead.
     */
    void requestSelfTestDevice(String deviceId, int type, SelfTestDeviceAckCallback selfTestCallback);

    void requestSelfTestDevice(String deviceId, int element_id, int duration, SelfTestDeviceAckCallback selfTestCallback);

    /**
     * Network self-test results arrive as a map keyed by string, in an overload with or without an
     * element id.
     */
    void requestSelfTestDeviceNwk(String deviceId, int duration, RequestCallback<HashMap<String, IoTSelfTestResult>> selfTestCallback);

    void requestSelfTestDeviceNwk(String deviceId, int elementId, int duration, RequestCallback<HashMap<String, IoTSelfTestResult>> selfTestCallback);

    /**
     * These stop calls name no device or element.
     */
    void stopLocatePositionDevice();

    void stopSelfTestDevice();

    void stopSelfTestDeviceNwk();

    void silenceAlarm(String iotId, SuccessStatus successCallback);
}
