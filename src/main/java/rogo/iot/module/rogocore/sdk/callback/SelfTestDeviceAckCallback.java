/*
 * Gets self-test results keyed by string on success, or an error code and message.
 */
package rogo.iot.module.rogocore.sdk.callback;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

public interface SelfTestDeviceAckCallback {

    void onSuccess(HashMap<String, IoTSelfTestResult> results);

    void onFailure(int errorCode, String message);
}
