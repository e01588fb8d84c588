package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class UpdateDeviceRequest extends IoTApiRequest {
    public UpdateDeviceRequest(String body) {
        // The body is posted as given and must be valid JSON.
        addPostBody(body);
        addPath("device/update?key=default");
    }
}
