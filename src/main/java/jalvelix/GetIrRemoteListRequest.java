/*
 * Fetches the stored IR remotes from irremote/get?key=default and hands them on as IrRemote
 * objects.
 */
package jalvelix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gets the IR remotes kept for the user's devices.
 */
public abstract class GetIrRemoteListRequest extends ApiResultRequest<ArrayList<IrRemote>> {
    public GetIrRemoteListRequest() {
        addPath("irremote/get?key=default");
    }

    @Override
    public void onResult(String result) {
        // Parsing goes through a TypeToken, so the list elements come out typed as IrRemote rather
        // than as generic maps.
        deliverResult(new Gson().fromJson(result, new TypeToken<ArrayList<IrRemote>>() {
        }.getType()));
    }
}
