/*
 * Static holder of the session's connection settings, of the one LocalStore that all three store
 * getters return, and of a map of live device states keyed by eid. Device lookups go through
 * DeviceEntity records in the store: eid to uuid, and uuid to the eid, root eid, address and
 * protocol array that requests are routed by. States are created lazily for stored devices, and
 * clear empties the store and the states while leaving the settings.
 */
package jalvelix;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * The signed-in user's context: settings, the local store and the devices' live states.
 */
public class AppContext {
    private static final LocalStore store = new LocalStore();
    private static final Map<Integer, IoTObjState> objStates = new ConcurrentHashMap<>();
    private static String mqttHost;
    private static String mqttDomain;
    private static int mqttPort;
    private static String mqttUsername;
    private static String partnerId;
    private static String userId;
    private static String homeId;

    /**
     * Overwrites every setting at once; the getters below return null or zero until the first
     * call.
     */
    public static void configure(String mqttHost, String mqttDomain, int mqttPort, String mqttUsername,
                                 String partnerId, String userId, String homeId) {
        AppContext.mqttHost = mqttHost;
        AppContext.mqttDomain = mqttDomain;
        AppContext.mqttPort = mqttPort;
        AppContext.mqttUsername = mqttUsername;
        AppContext.partnerId = partnerId;
        AppContext.userId = userId;
        AppContext.homeId = homeId;
    }

    /**
     * Loads the product catalogue that ships with the SDK into the store.
     */
    public static void loadProductCatalogue() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                AppContext.class.getResourceAsStream("/products.json"), StandardCharsets.UTF_8));
        // The resource's lines are joined without separators before parsing; JSON needs no line
        // breaks between tokens, so the array parses the same.
        for (ProductModel model : new Gson().fromJson(reader.lines().reduce("", String::concat), ProductModel[].class)) {
            store.insertOrReplace(model);
        }
    }

    public static LocalStore getDb() {
        return store;
    }

    public static LocalStore getDatabase() {
        return store;
    }

    public static LocalStore getDataStore() {
        return store;
    }

    public static String getObjId(int eid) {
        DeviceEntity device = (DeviceEntity) store.getItem(DeviceEntity.class, "eid", eid);
        // Null when no stored device has this eid.
        return device == null ? null : device.getUuid();
    }

    public static String getDeviceIdByEid(int eid) {
        return getObjId(eid);
    }

    /**
     * The device's eid, its root's eid (its own when it has no root), its address and its protocol.
     */
    public static int[] getDeviceIds(String uuid) {
        DeviceEntity device = (DeviceEntity) store.getItem(DeviceEntity.class, "uuid", uuid);
        if (device == null) {
            return null;
        }
        DeviceEntity root = (DeviceEntity) store.getItem(DeviceEntity.class, "uuid", device.getRootUuid());
        // A device with no root, or whose root is not stored, repeats its own eid: eid 5 with no
        // root gives {5, 5, addr, protocol}.
        return new int[]{device.getEid(), (root == null ? device : root).getEid(), device.getAddr(), device.getProtocol()};
    }

    /**
     * The live state of a stored device; a known device without one gets an empty state.
     */
    public static IoTObjState getObjState(int eid) {
        IoTObjState state = objStates.get(eid);
        String uuid = getObjId(eid);
        // Only an unknown eid with no state yields null; a state already in the map is returned
        // even when its device has left the store.
        if (state == null && uuid != null) {
            state = new IoTObjState(uuid);
            objStates.put(eid, state);
        }
        return state;
    }

    public static void putObjState(int eid, IoTObjState state) {
        objStates.put(eid, state);
    }

    public static IoTProductModel findProductModel(String productId) {
        // Matches productId against the catalogue records' modelId field.
        return (IoTProductModel) store.getItem(ProductModel.class, "modelId", productId);
    }

    /**
     * A smart-config name is a catalogue product id that a device advertises as its name.
     */
    public static boolean isSmartConfigName(String name) {
        return name != null && findProductModel(name) != null;
    }

    public static void clear() {
        // Connection settings are kept.
        store.clear();
        objStates.clear();
    }

    public static String getMqttHost() {
        return mqttHost;
    }

    public static String getMqttDomain() {
        return mqttDomain;
    }

    public static int getMqttPort() {
        return mqttPort;
    }

    public static String getMqttUsername() {
        return mqttUsername;
    }

    public static String getPartnerId() {
        return partnerId;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getHomeId() {
        return homeId;
    }
}
