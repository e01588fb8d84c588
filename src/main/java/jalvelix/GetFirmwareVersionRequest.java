/*
 * Posts the given body to a fixed absolute address set with addUrl. It extends IoTHttpRequest
 * instead of the IoTApiRequest family used by the other requests here.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;

public abstract class GetFirmwareVersionRequest extends IoTHttpRequest {
    private final String apiName = "ApiGetFirmwareVersion";

    public GetFirmwareVersionRequest(String body) {
        addPostBody(body);
        addUrl("https://device.vendor.example/api/cloudconfig/getVerLatestName?from=device");
    }

}
