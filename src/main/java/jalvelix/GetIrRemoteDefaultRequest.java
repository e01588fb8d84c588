/*
 * Builds the path from three integers in the order type, brand, index, so 1, 5, 0 gives
 * irremote/getdefault/1/5/0. Gson converts the JSON object's string keys into Integer map keys.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public abstract class GetIrRemoteDefaultRequest extends ApiResultRequest<HashMap<Integer, IrRemote>> {
    public GetIrRemoteDefaultRequest(int type, int brand, int index) {
        addPath(String.format("irremote/getdefault/%d/%d/%d?key=default", type, brand, index));
    }

    @Override
    public void onResult(String result) {
        deliverResult(new Gson().fromJson(result, new TypeToken<HashMap<Integer, IrRemote>>() {
        }.getType()));
    }
}
