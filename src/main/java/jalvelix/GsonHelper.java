package jalvelix;

import java.lang.reflect.Type;

import com.google.gson.Gson;

/**
 * The SDK's one Gson wrapper.
 */
public class GsonHelper {
    private static final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
