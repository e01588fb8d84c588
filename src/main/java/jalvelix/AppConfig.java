/*
 * One in-memory map shared by the whole process and returned by both static getters. The typed
 * getters cast what is stored, so a key written under one type and read under another throws
 * ClassCastException. A missing key returns the given default.
 */
package jalvelix;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value preference store of the SDK.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public static AppConfig getInstance() {
        return instance;
    }

    public static AppConfig getPreferences() {
        return instance;
    }

    public String getString(String key, String def) {
        return (String) values.getOrDefault(key, def);
    }

    public void setString(String key, String value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key, boolean def) {
        return (Boolean) values.getOrDefault(key, def);
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public long getLong(String key, long def) {
        return (Long) values.getOrDefault(key, def);
    }

    public void setLong(String key, long value) {
        values.put(key, value);
    }
}
