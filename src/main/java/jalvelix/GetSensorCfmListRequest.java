/*
 * Requests sensor command records from sensorcfm/get?key=default and delivers them as an ArrayList
 * of SensorCfmRecord.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gets the sensor command records of the smart records.
 */
public abstract class GetSensorCfmListRequest extends ApiResultRequest<ArrayList<SensorCfmRecord>> {
    public GetSensorCfmListRequest() {
        addPath("sensorcfm/get?key=default");
    }

    @Override
    public void onResult(String result) {
        // Without the TypeToken, erasure would hide the element type, and Gson would fill the list
        // with maps instead of SensorCfmRecord.
        deliverResult(new Gson().fromJson(result, new TypeToken<ArrayList<SensorCfmRecord>>() {
        }.getType()));
    }
}
