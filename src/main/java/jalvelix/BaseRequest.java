/*
 * Abstract subclass of IoTApiRequest whose constructor accepts an action string.
 */
package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

public abstract class BaseRequest extends IoTApiRequest {
    public BaseRequest(String action) {
    }
}
