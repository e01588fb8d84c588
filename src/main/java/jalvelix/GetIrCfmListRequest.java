/*
 * Asks the cloud for IR command records at ircfm/get?key=default, and subclasses receive the reply
 * as an ArrayList of IrCfmRecord.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gets the IR command records of the smart records.
 */
public abstract class GetIrCfmListRequest extends ApiResultRequest<ArrayList<IrCfmRecord>> {
    public GetIrCfmListRequest() {
        addPath("ircfm/get?key=default");
    }

    @Override
    public void onResult(String result) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // IrCfmRecord objects rather than maps.
        deliverResult(new Gson().fromJson(result, new TypeToken<ArrayList<IrCfmRecord>>() {
        }.getType()));
    }
}
