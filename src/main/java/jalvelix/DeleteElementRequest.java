/*
 * Removes one element from a device and parses the JSON reply into a DeviceEntity.
 */
package jalvelix;

import com.google.gson.Gson;

public abstract class DeleteElementRequest extends ApiResultRequest<DeviceEntity> {
    private final String apiName = "ApiDeleteElement";

    public DeleteElementRequest(String uuid, int location) {
        // location goes in unquoted as the numeric element field: uuid ab with location 2 gives
        // {"uuid":"ab", "element":2}.
        addPostBody(String.format("{\"uuid\":\"%s\", \"element\":%d}", uuid, location));
        addPath("device/removeelement?key=default");
    }

    @Override
    public void onResult(String s) {
        deliverResult(new Gson().fromJson(s, DeviceEntity.class));
    }
}
