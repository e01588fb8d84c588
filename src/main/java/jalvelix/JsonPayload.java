/*
 * Receives each typed parameter from MsgBlockReader2 and puts it into one JSONObject under the
 * parameter's name, where a repeated name overwrites the earlier value. reset swaps in a fresh
 * object, so one payload can serve block after block. toObject returns the live object, not a
 * copy, and an object already handed out is not touched by calls made after a reset.
 */
package jalvelix;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects the parameters a block carries into a JSONObject.
 */
public class JsonPayload implements MsgBlockReader2.ParamSink {
    private JSONObject object = new JSONObject();

    public void reset() {
        object = new JSONObject();
    }

    public JSONObject toObject() {
        return object;
    }

    @Override
    public void onBoolean(String paramName, boolean value) {
        object.put(paramName, value);
    }

    @Override
    public void onInt(String paramName, int value) {
        object.put(paramName, value);
    }

    @Override
    public void onLong(String paramName, long value) {
        object.put(paramName, value);
    }

    @Override
    public void onString(String paramName, String value) {
        // org.json's put removes the name when the value is null, so a null string leaves the name
        // out instead of storing a null.
        object.put(paramName, value);
    }

    @Override
    public void onStringArray(String paramName, String[] value) {
        object.put(paramName, new JSONArray(value));
    }

    @Override
    public void onBytes(String paramName, byte[] value) {
        JSONArray array = new JSONArray();
        for (byte b : value) {
            // Bytes are written unsigned: b & 0xff turns -1 into 255, so every entry lies in
            // 0..255.
            array.put(b & 0xff);
        }
        object.put(paramName, array);
    }

    @Override
    public void onIntArray(String paramName, int[] value) {
        object.put(paramName, new JSONArray(value));
    }

    @Override
    public void onLongArray(String paramName, long[] value) {
        object.put(paramName, new JSONArray(value));
    }

    @Override
    public void onIntMap(String paramName, int keyType, Map<?, ?> value) {
        JSONObject map = new JSONObject();
        for (Map.Entry<?, ?> entry : value.entrySet()) {
            // Keys become strings through String.valueOf, as JSON object keys must, so key 3 is
            // stored as "3".
            map.put(String.valueOf(entry.getKey()), new JSONArray(entry.getValue()));
        }
        object.put(paramName, map);
    }
}
