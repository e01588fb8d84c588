// Stand-in for the feature add-ons a device runs: a small feature table, and the replies to the
// feature requests (sub-command -16) that SmartMqttService.processByteMessage reads.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import jalvelix.CommandBuilder;
import jalvelix.JsonPayload;
import rogo.iot.module.platform.invoking.IoTInvokingValue;

public class GatewayFeatures {
    private static final Map<Gateway, GatewayFeatures> ALL = new ConcurrentHashMap<>();

    /** One add-on as the device holds it; state is what its methods set. */
    public static class Feature {
        public final int id;
        public final String name;
        public volatile int loadStatus;
        public volatile int activeStatus;
        public volatile int restarts;
        public final JSONObject state = new JSONObject();

        Feature(int id, String name, int loadStatus, int activeStatus) {
            this.id = id;
            this.name = name;
            this.loadStatus = loadStatus;
            this.activeStatus = activeStatus;
        }
    }

    private final Map<Integer, Feature> table = new ConcurrentHashMap<>();
    private final Map<String, IoTInvokingValue> results = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> lastParams = new ConcurrentHashMap<>();

    /** Installs the feature requests' behaviour on the gateway. */
    public static void attach(Gateway gateway) {
        GatewayFeatures features = new GatewayFeatures();
        ALL.put(gateway, features);
        gateway.on(-16, -15, (gw, r) -> {
            int eid = r.reader.readEid();
            gw.reply(r, (byte) 13, r.sub, r.action, b -> {
                b.writeShortItem(eid);
                for (Feature f : features.table.values()) {
                    b.writeTaggedEntry(f.id, f.loadStatus, f.activeStatus, f.name);
                    writeState(b, f.state);
                }
            });
        });
        gateway.on(-16, -16, (gw, r) -> {
            int eid = r.reader.readEid();
            int fid = r.reader.readFeatureId();
            String method = r.reader.readMethodName();
            JsonPayload params = new JsonPayload();
            r.reader.dispatchParams(params);
            features.lastParams.put(method, params.toObject());
            IoTInvokingValue result = features.results.get(method);
            Feature f = features.table.get(fid);
            if (result == null && f == null) {
                return;
            }
            if (result == null) {
                params.toObject().toMap().forEach(f.state::put);
            }
            gw.reply(r, (byte) 13, r.sub, r.action, b -> {
                b.writeShortItem(eid);
                b.writeShortItem80(fid);
                b.writeTextValue(method);
                b.writeSizedByte((byte) (result == null ? 1 : 0));
                if (result == null) {
                    writeState(b, f.state);
                } else {
                    b.writeInvokingValue(result);
                }
            });
        });
        for (int action : new int[] {-14, -12, -6, -5, -4}) {
            gateway.refuse(-16, action, r -> {
                r.reader.readEid();
                return features.table.containsKey(r.reader.readFeatureId()) ? 0 : 1;
            });
            gateway.on(-16, action, features::answer);
        }
    }

    public static GatewayFeatures of(Gateway gateway) {
        return ALL.get(gateway);
    }

    public Feature put(int id, String name, int loadStatus, int activeStatus) {
        Feature feature = new Feature(id, name, loadStatus, activeStatus);
        table.put(id, feature);
        return feature;
    }

    public Feature get(int id) {
        return table.get(id);
    }

    /** A method with a result is answered with it (reply type 0); any other sets the feature's state (type 1). */
    public void setMethodResult(String method, IoTInvokingValue result) {
        results.put(method, result);
    }

    /** The parameters of the last call of a method. */
    public JSONObject lastParams(String method) {
        return lastParams.get(method);
    }

    /** State (-14), enable (-12), install (-6), uninstall (-5) and restart (-4) of one feature; unknown ids were refused at the ack. */
    private void answer(Gateway gw, Gateway.Request r) {
        int eid = r.reader.readEid();
        Feature f = table.get(r.reader.readFeatureId());
        switch (r.action) {
            case -12:
                f.activeStatus = r.reader.readWord();
                return;
            case -4:
                f.restarts++;
                return;
            case -6:
            case -5:
                f.loadStatus = r.action == -6 ? 1 : 0;
                gw.reply(r, (byte) 13, r.sub, r.action, b -> {
                    b.writeShortItem(eid);
                    b.writeShortItem80(f.id);
                    b.writePlainString(f.name);
                    b.writeTaggedEntry(f.id, f.loadStatus, f.activeStatus, f.name);
                    writeState(b, f.state);
                    b.writeSizedByte((byte) 100);
                });
                return;
            default:
                gw.reply(r, (byte) 13, r.sub, r.action, b -> {
                    b.writeShortItem(eid);
                    b.writeShortItem80(f.id);
                    writeState(b, f.state);
                });
        }
    }

    private static void writeState(CommandBuilder b, JSONObject state) {
        for (String key : state.keySet()) {
            b.writeTaggedBytes((byte) 40, true, key.getBytes());
            Object value = state.get(key);
            if (value instanceof Integer) {
                b.writeIntField((Integer) value);
            } else {
                b.writeRawHexString(String.valueOf(value));
            }
        }
    }
}
