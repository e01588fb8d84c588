/*
 * Posts a caller-built body to add devices. The integer type becomes the option query value, so 2
 * gives option=2. The JSON array reply is parsed into a DeviceEntity list.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class AddDeviceListRequest extends ApiResultRequest<ArrayList<DeviceEntity>> {
    private final String apiName = "ApiAddDevice";

    public AddDeviceListRequest(String body, int type) {
        addPostBody(body);
        addPath(String.format("device/add?key=default&option=%d", type));
    }

    @Override
    public void onResult(String s) {
        deliverResult(new Gson().fromJson(s, new TypeToken<ArrayList<DeviceEntity>>() {
        }.getType()));
    }
}
