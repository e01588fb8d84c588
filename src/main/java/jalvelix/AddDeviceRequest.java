/*
 * Posts a caller-built body to the addir path and converts the JSON reply into one DeviceEntity
 * with Gson.
 */
package jalvelix;

import com.google.gson.Gson;

public abstract class AddDeviceRequest extends ApiResultRequest<DeviceEntity> {

    public AddDeviceRequest(String body) {
        addPostBody(body);
        addPath("device/addir?key=default");
    }

    @Override
    public void onResult(String s) {
        deliverResult(new Gson().fromJson(s, DeviceEntity.class));
    }
}
