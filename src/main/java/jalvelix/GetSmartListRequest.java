/*
 * Requests the user's smart records from smart/get?key=default, and subclasses receive them as an
 * ArrayList of SmartDeviceRecord.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gets the user's smart records (scenarios and rules).
 */
public abstract class GetSmartListRequest extends ApiResultRequest<ArrayList<SmartDeviceRecord>> {
    public GetSmartListRequest() {
        addPath("smart/get?key=default");
    }

    @Override
    public void onResult(String result) {
        // The TypeToken carries the full generic type to Gson, so each element is parsed as a
        // SmartDeviceRecord.
        deliverResult(new Gson().fromJson(result, new TypeToken<ArrayList<SmartDeviceRecord>>() {
        }.getType()));
    }
}
