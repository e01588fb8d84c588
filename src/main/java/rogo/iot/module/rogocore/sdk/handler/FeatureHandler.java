/*
 * Declares per-device feature access keyed by device id and an integer feature id. Two getters
 * return IoTFeatureEntity values directly, while getFeatureState delivers one through a callback,
 * and method invocation plus add-on install, uninstall, restart, enable and disable report through
 * callbacks.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.invoking.IoTInvokingParam;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;

public interface FeatureHandler {

    IoTFeatureEntity getDeviceFeatureEntity(String deviceId, int featureId);

    Collection<IoTFeatureEntity> getDeviceFeatureEntities(String deviceId);

    void pingCheckDeviceFeatureList(String deviceId, SuccessStatusCallback callback);

    /**
     * The full overload adds a timeout and a result callback; the shorter one takes neither, so
     * its result is not reported through this interface.
     */
    void runFeatureMethod(boolean pushPopCache, String deviceId, int featureId, String identifier, IoTInvokingParam invokingParam, long timeout, FeatureMethodRequestCallback requestCallback);

    void runFeatureMethod(boolean pushPopCache, String deviceId, int featureId, String identifier, IoTInvokingParam invokingParam);

    void getFeatureState(String deviceId, int featureId, RequestCallback<IoTFeatureEntity> requestCallback);

    void installFeatureAddon(String deviceId, int featureId, SuccessStatusCallback SuccessStatusCallback);

    void uninstallFeatureAddon(String deviceId, int featureId, SuccessStatusCallback SuccessStatusCallback);

    void restartFeatureAddon(String deviceId, int featureId, SuccessStatusCallback SuccessStatusCallback);

    void requestEnableFeatureAddon(String deviceId, int featureId, SuccessStatusCallback SuccessStatusCallback);

    void requestDisableFeatureAddon(String deviceId, int featureId, SuccessStatusCallback SuccessStatusCallback);
}
