/*
 * Location management on top of BaseItemHandler: the current location, plus create and update,
 * each answering asynchronously with the resulting IoTLocation.
 */
package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

public interface LocationHandler extends BaseItemHandler<IoTLocation> {

    IoTLocation getCurrentLocation();

    void createLocation(String locationName, String locationDesc, RequestCallback<IoTLocation> callback);

    void updateLocation(String locationId, String locationName, String locationDesc, RequestCallback<IoTLocation> callback);
}
