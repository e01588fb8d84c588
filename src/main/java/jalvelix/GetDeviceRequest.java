/*
 * Fetches one device, with its uuid as a path segment. The type query parameter is always
 * formatted as 0, and the JSON reply becomes a DeviceEntity.
 */
package jalvelix;

import com.google.gson.Gson;

public abstract class GetDeviceRequest extends ApiResultRequest<DeviceEntity> {
    public GetDeviceRequest(String uuid) {
        addPath(String.format("device/get/%s?key=default&type=%d", uuid, 0));
    }

    @Override
    public void onResult(String s) {
        deliverResult(new Gson().fromJson(s, DeviceEntity.class));
    }
}
