package jalvelix;

import com.google.gson.Gson;

public abstract class UpdateElementRequest extends ApiResultRequest<DeviceEntity> {
    private final String apiName = "ApiUpdateElement";

    public UpdateElementRequest(String uuid, int location, String body) {
        // body is spliced in unquoted as elementInfo, so it must already be a JSON value: uuid a,
        // location 1, body {} gives {"uuid":"a", "element":1, "elementInfo":{} }.
        addPostBody(String.format("{\"uuid\":\"%s\", \"element\":%d, \"elementInfo\":%s }", uuid, location, body));
        addPath("device/updateelement?key=default");
    }

    @Override
    public void onResult(String s) {
        deliverResult(new Gson().fromJson(s, DeviceEntity.class));
    }
}
