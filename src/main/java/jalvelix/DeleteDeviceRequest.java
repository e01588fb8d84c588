/*
 * Posts a JSON body holding only the given uuid to the device delete path; this class adds no
 * reply parsing.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class DeleteDeviceRequest extends IoTApiRequest {
    public DeleteDeviceRequest(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("device/delete?key=default");
    }
}
