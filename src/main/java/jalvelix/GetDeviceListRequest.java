/*
 * Sends the device get path with no body and hands the parsed array reply to deliverResult.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gets the list of all devices.
 */
public abstract class GetDeviceListRequest extends ApiResultRequest<ArrayList<DeviceEntity>> {

    public GetDeviceListRequest() {
        addPath("device/get?key=default");
    }

    @Override
    public void onResult(String s) {
        // The anonymous TypeToken subclass carries ArrayList<DeviceEntity> past erasure, so Gson
        // builds DeviceEntity objects rather than generic maps.
        deliverResult(new Gson().fromJson(s, new TypeToken<ArrayList<DeviceEntity>>() {}.getType()));
    }
}
