// Stand-in for the user's devices answering control and self-test requests: a control request's
// attribute values come back as the device's state notify, and a self test as its self-test reply.
package standin;

import java.util.ArrayList;
import java.util.List;

import jalvelix.ControlHandlerImpl;

public class GatewayControl {
    private static volatile int[] network = new int[0];

    /** The eids (element 0) that answer a network self test besides the device asked. */
    public static void setNetwork(int... eids) {
        network = eids;
    }

    public static void install(Gateway gateway) {
        gateway.on(ControlHandlerImpl.SUB_STATE, ControlHandlerImpl.ACTION_SET_ATTR, (gw, r) -> answer(gw, r, new int[0]));
        gateway.on(ControlHandlerImpl.SUB_SELF_TEST, ControlHandlerImpl.ACTION_SELF_TEST, (gw, r) -> answer(gw, r, new int[0]));
        gateway.on(ControlHandlerImpl.SUB_SELF_TEST, ControlHandlerImpl.ACTION_SELF_TEST_NWK, (gw, r) -> answer(gw, r, network));
    }

    /** Echoes each requested device/element pair with its attribute records, then the others with the first's. */
    private static void answer(Gateway gw, Gateway.Request r, int[] others) {
        List<int[]> pairs = new ArrayList<>();
        List<List<int[]>> values = new ArrayList<>();
        for (int[] pair = r.reader.readIntArrayTag65(); pair != null; pair = r.reader.readIntArrayTag65()) {
            List<int[]> attrs = new ArrayList<>();
            for (int[] a = r.reader.readIntArrayTagMinus128(); a != null; a = r.reader.readIntArrayTagMinus128()) {
                attrs.add(a);
            }
            pairs.add(pair);
            values.add(attrs);
        }
        for (int eid : others) {
            pairs.add(new int[]{eid, 0});
            values.add(values.get(0));
        }
        gw.reply(r, (byte) 13, r.sub, r.action, b -> {
            if (r.sub == ControlHandlerImpl.SUB_STATE) {
                b.writeHexString(r.appId);
            }
            for (int i = 0; i < pairs.size(); i++) {
                b.writePair(pairs.get(i)[0], pairs.get(i)[1]);
                for (int[] a : values.get(i)) {
                    b.writeShortList(a);
                }
            }
        });
    }
}
