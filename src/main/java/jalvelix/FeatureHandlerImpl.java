/*
 * Serves feature data for devices by reading FeatureRecord rows from the AppContext database, and
 * passes every action on to CoreService: ping, method runs, state refresh, and add-on install,
 * removal, restart and enabling. getFeatureState() joins both sides: it asks the service to
 * refresh a feature, then answers the caller with the database row read after the refresh
 * succeeds.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.invoking.IoTInvokingParam;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;
import rogo.iot.module.rogocore.sdk.handler.FeatureHandler;

public class FeatureHandlerImpl implements FeatureHandler
{

    public FeatureHandlerImpl(CoreService service)
    {
        this.service = service;
    }

    CoreService service;

    @Override
    public IoTFeatureEntity getDeviceFeatureEntity(String deviceId, int fid)
    {
        // Looks up by the pair (device id, feature id) through the FEATURE_BY_DEVICE compound key.
        return (IoTFeatureEntity)AppContext.getDatabase().getItem(FeatureRecord.class, DbColumns.FEATURE_BY_DEVICE, new Object[]{deviceId, fid});
    }

    @Override
    public Collection<IoTFeatureEntity> getDeviceFeatureEntities(String deviceId)
    {
        ArrayList<IoTFeatureEntity> items = new ArrayList<>();
        // Copies each of the device's FeatureRecord rows into a new list; this compiles because a
        // FeatureRecord is an IoTFeatureEntity. The caller owns the list, and changing it does not
        // touch the database.
        for(FeatureRecord record: (Collection<FeatureRecord>) AppContext.getDatabase().getItems(FeatureRecord.class,"devId", deviceId)) items.add(record);
        return items;
    }

    @Override
    public void pingCheckDeviceFeatureList(String deviceId, SuccessStatusCallback callback)
    {
        service.pingDeviceFeatures(deviceId, callback);
    }

    @Override
    public void runFeatureMethod(boolean playLocal, String deviceId, int featureId, String method, IoTInvokingParam param, long timeout, FeatureMethodRequestCallback callback)
    {
        service.invokeFeatureMethod(playLocal, deviceId, featureId, method, param, timeout, callback);
    }

    @Override
    public void runFeatureMethod(boolean playLocal, String deviceId, int featureId, String method, IoTInvokingParam param)
    {
        // Same call with a timeout of 0 and no callback, so the caller learns nothing of the
        // result.
        service.invokeFeatureMethod(playLocal, deviceId, featureId, method, param, 0, null);
    }

    @Override
    public void getFeatureState(String deviceId, int featureId, RequestCallback<IoTFeatureEntity> callback)
    {
        service.refreshFeatureState(deviceId, featureId, new SuccessStatusCallback()
        {
            @Override
            public void onSuccess()
            {
                // Read after the refresh, so the caller gets the row as stored once the service
                // reports success. The row read here is not checked for null.
                callback.onSuccess((IoTFeatureEntity)AppContext.getDatabase().getItem(FeatureRecord.class, DbColumns.FEATURE_BY_DEVICE, new Object[]{deviceId, featureId}));
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);
            }
        });
    }

    @Override
    public void installFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback)
    {
        service.installFeatureAddon(deviceId, featureId, callback);
    }

    @Override
    public void uninstallFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback)
    {
        service.uninstallFeatureAddon(deviceId, featureId, callback);
    }

    @Override
    public void restartFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback)
    {
        service.restartFeatureAddon(deviceId, featureId, callback);
    }

    @Override
    public void requestEnableFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback)
    {
        // Enable and disable share one service method and differ only in the boolean flag.
        service.setFeatureAddonEnabled(deviceId,featureId, true, callback);
    }

    @Override
    public void requestDisableFeatureAddon(String deviceId, int featureId, SuccessStatusCallback callback)
    {
        service.setFeatureAddonEnabled(deviceId,featureId, false, callback);
    }
}
