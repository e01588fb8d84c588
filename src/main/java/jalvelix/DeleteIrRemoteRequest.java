/*
 * Posts a JSON body with the remote's uuid to the IR remote delete path; this class adds no reply
 * handling.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class DeleteIrRemoteRequest extends IoTApiRequest {
    public DeleteIrRemoteRequest(String uuid) {
        addPostBody(String.format("{\"uuid\":\"%s\"}", uuid));
        addPath("irremote/delete?key=default");
    }
}
