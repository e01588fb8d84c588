/*
 * Extends IoTInvokingValue with success and failure calls that carry the request id and method
 * name.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.platform.invoking.IoTInvokingValue;

public interface FeatureMethodRequestCallback extends IoTInvokingValue {

    void onSuccess(int requestId, String method);

    void onFailure(int requestId, String method);
}
