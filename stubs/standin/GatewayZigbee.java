// Stand-in for the Zigbee side of the user's gateways: answers the availability ping (-61/-64) and,
// on a pairing request (-61/-63), acks with a pairing status and reports the device the caller set
// to join, with the notifies SmartMqttService.processByteMessage reads at sub-command -61.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import jalvelix.CommandBuilder;

public class GatewayZigbee {
    private static final Map<Gateway, GatewayZigbee> ALL = new ConcurrentHashMap<>();
    private final Set<String> offline = ConcurrentHashMap.newKeySet();
    private volatile int pairingStatus = 1;
    private volatile byte joinAction;
    private volatile Consumer<CommandBuilder> joining;

    public static void attach(Gateway gateway) {
        GatewayZigbee zigbee = new GatewayZigbee();
        ALL.put(gateway, zigbee);
        gateway.on(-61, -64, (gw, r) -> {
            int eid = r.reader.readEid();
            if (!zigbee.offline.contains(r.deviceId)) {
                gw.reply(r, (byte) 13, r.sub, r.action, b -> b.writeShortItem(eid));
            }
        });
        gateway.on(-61, -63, (gw, r) -> {
            Consumer<CommandBuilder> join = zigbee.joining;
            gw.reply(r, (byte) 14, r.sub, r.action, b -> b.writeIntField(zigbee.pairingStatus));
            if (join != null) {
                gw.reply(r, (byte) 13, r.sub, zigbee.joinAction, join);
            }
        });
    }

    public static GatewayZigbee of(Gateway gateway) {
        return ALL.get(gateway);
    }

    /** An offline device still acks but never answers the availability ping. */
    public void setOnline(String deviceId, boolean online) {
        if (online) {
            offline.remove(deviceId);
        } else {
            offline.add(deviceId);
        }
    }

    /** The status the pairing request's second ack carries. */
    public void setPairingStatus(int status) {
        pairingStatus = status;
    }

    /** The next pairings report nothing joining. */
    public void joinNothing() {
        joining = null;
    }

    /** A catalogue product joins (-61/-61): count, version, then model id, IEEE address, network address. */
    public void joinProduct(String modelId, String ieeeAddr, int nwkAddr, int versionCode) {
        join(-61, b -> b.writeSizedByte((byte) 1).writeShortValue(versionCode).writeHexString(modelId)
                .writeHexBlob(ieeeAddr).writeShortField(nwkAddr));
    }

    /** A Z2M device joins (-61/-59) with one endpoint (1) of these attributes; modelId may be null. */
    public void joinZ2m(String ieeeAddr, String nwkHex, int deviceType, String modelId, int... attrs) {
        join(-59, b -> b.writeHexBlob(ieeeAddr).writeUuidString(nwkHex).writeShortField(deviceType)
                .writePlainString("onoff").writePlainString(ieeeAddr).writeShortField(1)
                .writeShortField(1).writeIntListB(attrs).writeHexString(modelId));
    }

    /** A device of no known model joins (-61/-60), with no endpoints. */
    public void joinUnknown(String ieeeAddr, String model, String manufacturer) {
        join(-60, b -> b.writeSizedByte((byte) 1).writeUuidString(ieeeAddr).writeUtf8Ref(model)
                .writeUtf8RefB(manufacturer).writeIntListF(0x1a2b, 0, 0x0104, 0, 1, 0x1234, 0, 0));
    }

    private void join(int action, Consumer<CommandBuilder> body) {
        joinAction = (byte) action;
        joining = body;
    }
}
