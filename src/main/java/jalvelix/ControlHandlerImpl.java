package jalvelix;

import java.util.Collection;
import java.util.HashMap;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SelfTestDeviceAckCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;

public class ControlHandlerImpl implements ControlHandler {
    private static final String ISSUE = "Control: ControlHandler works through a new ControlHandlerImpl";
    private final CoreService service;

    public ControlHandlerImpl(CoreService service) {
        this.service = service;
    }

    @Override
    public void activeScenario(String scenarioId, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void sendAndroidKeyCode(IoTDevice lIoTDevice, int KeyCode, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlGroupPower(String groupId, boolean power, int onOffType, AckStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDevicePower(String iotId, int onOffType, boolean power, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDevicePower(String iotId, int[] onOffValue, boolean power, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDevicePower(IoTDevice lIoTDevice, boolean controlFlag, AckStatusCallback lAckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlIr(String iotId, int buttonCode, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlMode(String uuid, int accMode, AckStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlTempSet(String uuid, int accTempSet, AckStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlFanSpeed(String uuid, int accFanSpeed, AckStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlFanSwing(String uuid, int accFanSwing, AckStatusCallback callback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlAc(String iotId, boolean ir, int mode, int temperature, int fanSpeed, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlLightHsv(String iotId, boolean controlFlag, float[] rgb, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlLightColor(String iotId, boolean controlFlag, int colorTemp, float[] rgb, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDimKelvin(String uuid, boolean power, int bright, int kelvin, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDimKelvin(String uuid, boolean power, float bright, float kelvin, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDim(String uuid, boolean power, int bright, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDim(String uuid, boolean power, float bright, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlBrightness(String uuid, boolean power, boolean isIncrease, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlKelvin(String uuid, boolean power, int kelvin, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlKelvin(String uuid, boolean power, float kelvin, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlMotorCurtain(String iotId, boolean direction, int percent, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlMovingMotor(String iotId, boolean direction, int percent, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlLock(String iotId, int typeControl, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void setMotorType(String iotId, int motorType, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void calibMotor(String iotId, int motorType, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void getDeviceRemote(String deviceId, RequestCallback<IoTIrRemote> callback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void get3rdCameraInfo(String deviceId, RequestCallback<IoT3rdCameraInfo> callback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void setDeviceSetting(String deviceId, int endPoint, int[] settingValue, AckStatusCallback lAckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void setEqualizerSetting(String deviceId, int[] settingValue, AckStatusCallback lAckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void controlDeviceAttribute(String deviceId, int[] attrId, int[] attrValue, AckStatusCallback AckStatusCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void locatePositionDevice(String deviceId, int duration, SuccessStatus locateCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void locatePositionDevice(String deviceId, int element_id, int duration, SuccessStatus locateCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void requestSelfTestDevice(String deviceId, int type, SelfTestDeviceAckCallback selfTestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void requestSelfTestDevice(String deviceId, int element_id, int duration, SelfTestDeviceAckCallback selfTestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void requestSelfTestDeviceNwk(String deviceId, int duration, RequestCallback<HashMap<String, IoTSelfTestResult>> selfTestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void requestSelfTestDeviceNwk(String deviceId, int elementId, int duration, RequestCallback<HashMap<String, IoTSelfTestResult>> selfTestCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void stopLocatePositionDevice() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void stopSelfTestDevice() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void stopSelfTestDeviceNwk() {
        throw new UnsupportedOperationException(ISSUE);
    }

    @Override
    public void silenceAlarm(String iotId, SuccessStatus successCallback) {
        throw new UnsupportedOperationException(ISSUE);
    }
}
