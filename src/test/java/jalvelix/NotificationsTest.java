/*
 * Publishes raw blocks on the app, state and event topics as a device or the cloud would, then
 * checks what the SDK does with each. Acks must reach the callback registered under their
 * sequence, and state and sensor data must reach the store and the listener. Device, IR, wifi,
 * self-test, mesh and media replies must arrive as typed events, a smart check must trigger resend
 * requests to the gateway, and cloud events must update local device rows. Static setup adds
 * devices n-91 to n-95 under gw-1 and installs a listener that records state callbacks in heard.
 * publish waits for the broker to go idle, so each assertion runs after the message was handled.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import standin.MqttBroker;

/** Messages published as a device or the cloud would. */
class NotificationsTest extends SdkTestBase {
    /**
     * Shared by all tests; tests that assert its exact contents clear it first.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();
    static final String STATE = "iot/partner/usr/user-1/rpt/state";
    /**
     * Client that publishes as the device, connected once in devices().
     */
    static IoTMqttHandler device;
    static StateEventListener listener;

    /** A waiting callback; clear ends it on its ack like a plain AckStatusCallback. */
    static class Rec extends AckReplyCallback<Object> {
        final List<Object> got = new CopyOnWriteArrayList<>();
        final boolean clear;

        /**
         * Three-second timeout and no retries.
         */
        Rec(boolean clear) {
            super(3000, 0);
            this.clear = clear;
        }

        /**
         * Events and statuses go into one list, so tests can check their combined order and count.
         */
        public void handleEvent(Object event) { got.add(event); }
        public void onStatus(int ackId, IoTAckStatus status, int code) { got.add(status + " " + code); }
        public boolean isClear() { return clear; }
    }

    @BeforeAll
    static void devices() {
        device = MqttBroker.get().newClient();
        device.connect("dev", "local", "partner", "", "");
        // Eids 91 to 95 become uuids n-91 to n-95, all under gw-1; payloads refer to them by eid
        // and assertions by uuid.
        for (int eid = 91; eid <= 95; eid++) addDevice("n-" + eid, eid, "DQASUB01000101", 1, "gw-1");
        // Only the two state callbacks record anything; the feature callbacks are left empty.
        SmartSdk.setDeviceListener(listener = new StateEventListener() {
            public void onAttrStateChanged(String id, int elm, int[] s) { heard.add("attr " + id + " " + elm + " " + Arrays.toString(s)); }
            public void onObjStateChanged(String id) { heard.add("obj " + id); }
            public void onFeatureList(String id, List<FeatureRecord> features) { }
            public void onFeatureInstalling(String id, int f, boolean i, String sku, int p) { }
        });
    }

    /** Registered under a fresh sequence (its ack id) as the SDK's senders do. */
    static Rec waiting(boolean clear) {
        Rec rec = new Rec(clear);
        service.registerCallback(service.nextSeq(), rec);
        return rec;
    }

    /**
     * The header holds type, sub, action and sequence, followed by whatever fields body writes.
     */
    static byte[] block(int type, int sub, int action, int seq, Consumer<CommandBuilder> body) {
        CommandBuilder b = new CommandBuilder();
        b.begin((byte) type, (byte) sub, (byte) action, seq);
        body.accept(b);
        return b.build();
    }

    static void publish(String topic, byte[] payload) {
        device.publishMsg(topic, payload, false);
        // Fails the test if the broker does not go idle, rather than letting assertions read state
        // too early.
        assertTrue(MqttBroker.get().awaitIdle());
    }

    /**
     * Topic addressed to this app through gw-1, where device answers arrive.
     */
    static String app() { return "iot/partner/app/user-1/" + service.getAppId() + "/gw-1"; }

    /** A block to this app, as a device answers a request. */
    static void send(int type, int sub, int action, int seq, Consumer<CommandBuilder> body) {
        publish(app(), block(type, sub, action, seq, body));
    }

    /**
     * Compares arrays by their Arrays.toString form, for example "[1, 100]".
     */
    static void eq(String expected, int[] actual) { assertEquals(expected, Arrays.toString(actual)); }

    @Test
    void acksReachTheCallbackOfTheirSequence() {
        Rec plain = waiting(true);
        int seq = plain.getAckId();
        // Type 11 gives Delivered and type 15 a failure carrying code 7. Being a clear callback,
        // it ends at that failure, so the type-14 success sent after it is not recorded.
        send(11, 1, 1, seq, b -> { });
        send(15, 1, 1, seq, b -> b.writeIntField(7));
        send(14, 1, 1, seq, b -> b.writeIntField(0));
        assertEquals(List.of("Delivered 0", "RepliedStatusFailure 7"), plain.got);
        // A non-clear callback given a hex payload receives AckResultReply events instead of
        // statuses, success for type 14 and failure for 15. The reply under an unregistered fresh
        // sequence reaches nothing, so exactly two events remain.
        Rec reply = waiting(false);
        send(14, 1, 1, reply.getAckId(), b -> b.writeHexString("beef"));
        send(15, 1, 1, reply.getAckId(), b -> b.writeHexString("beef"));
        send(14, 1, 1, service.nextSeq(), b -> b.writeIntField(0));
        var ok = (AckResultReply) reply.got.get(0);
        assertEquals(List.of("beef", true, false, 2), List.of(ok.getHexId(), ok.isSuccess(),
                ((AckResultReply) reply.got.get(1)).isSuccess(), reply.got.size()));
    }

    @Test
    void stateNotifiesUpdateStateStoreAndListener() {
        heard.clear();
        Rec ping = waiting(false);
        // Only eid 91's element 1 is stored, while unknown object 999 is skipped. The ack id's
        // callback gets success, and the listener hears one object change for n-91.
        send(13, 1, 2, ping.getAckId(), b -> { b.writePair(91, 1); b.writeShortList(1, 100); b.writePair(999, 1); b.writeShortList(1, 5); });
        eq("[1, 100]", (int[]) AppContext.getObjState(91).getElementState(1).getStatesNotNull().get(1));
        assertEquals(List.of("RepliedStatusSuccess 0"), ping.got);
        assertEquals(List.of("obj n-91"), heard);

        // Two sensor rows for n-91 result. The long 0x0000000900050006 splits into start time 9,
        // cp 5 and pp 6 for the second row, and the first row's start time 65538 equals 1*65536+2.
        send(13, 1, 5, 0, b -> { b.writeIntListC(91, 1, 2, 2026, 40, 3, 4); b.writeLongValue(0x0000000900050006L); b.writeIntListX(11, 12); });
        var rows = (List<SensorDataEntity>) AppContext.getDb().getItems(SensorDataEntity.class, "devId", "n-91");
        var row = rows.get(1);
        assertEquals(List.of(2, 65538L, 3, 9L, 5, 6, 2026, 40), List.of(rows.size(), rows.get(0).getStartTime(), rows.get(0).getCp(),
                row.getStartTime(), row.getCp(), row.getPp(), row.getYear(), row.getDay()));
        eq("[11, 12]", row.getData());

        // The counter block goes over the state topic, and a separate reader parses the same bytes
        // to check that index 3 holds [8, 9].
        byte[] counter = block(13, 1, 6, 0, b -> { b.writeShortItem(92); b.writeIndexedShorts(3, new int[]{8, 9}); });
        publish(STATE, counter);
        var reader = new MsgBlockNotifyReader();
        reader.parseLongBlock(counter);
        eq("[8, 9]", reader.readCounter().getAttrStates().get(3));
        // an unknown object's states are passed over and the next object's are read
        reader.parseLongBlock(block(13, 1, 2, 0, b -> { b.writePair(999, 1); b.writeShortList(1, 5); b.writePair(93, 1); b.writeShortList(1, 60); }));
        // Reading with the listener stores object 93's element 1 state after skipping 999.
        reader.readStateEventValue(listener);
        eq("[1, 60]", (int[]) AppContext.getObjState(93).getElementState(1).getStatesNotNull().get(1));

        heard.clear();
        // An unsolicited gateway report sets element 2 of n-92 to [7, 1] under key 7, and the
        // listener hears exactly one attribute change.
        gateway.report((byte) 1, (byte) 8, b -> { b.writeHexString("0a"); b.writePair(92, 2); b.writeShortList(7, 1);
            b.writeBytesField((byte) 0, (byte) 0, (byte) 0); b.writeShortItem(92); b.writeIntArr(new int[]{2, 0, 7}); });
        assertTrue(MqttBroker.get().awaitIdle());
        eq("[7, 1]", (int[]) AppContext.getObjState(92).getElementState(2).getStatesNotNull().get(7));
        assertEquals(List.of("attr n-92 2 [7, 1]"), heard);
    }

    @Test
    void deviceNotifiesReachTheWaitingCallback() {
        Rec avail = waiting(false);
        // Unknown object 999 produces no event, so the single event is n-91 available, with
        // sub-status 0 because none was sent.
        send(13, -59, 1, avail.getAckId(), b -> { b.writeShortItem(999); b.writeSizedByte((byte) 1); b.writeSizedByte((byte) 3); });
        send(13, -59, 1, avail.getAckId(), b -> { b.writeShortItem(91); b.writeSizedByte((byte) 1); }); // no sub-status
        var event = (DeviceAvailableEvent) avail.got.get(0);
        assertEquals(List.of(1, "n-91", true, 0), List.of(avail.got.size(), event.getUuid(), event.isAvailable(), event.getSubStatus()));

        Rec learn = waiting(false);
        // Only the three-byte payload yields an IrLearnAck; bytes 2 and 3 combine as 2*256+3 =
        // 515, giving [1, 515].
        send(13, -59, 5, learn.getAckId(), b -> b.writeEncodedBytes(new byte[]{1, 2, 3}));
        send(13, -59, 5, learn.getAckId(), b -> b.writeEncodedBytes(new byte[]{1, 2}));
        assertEquals(1, learn.got.size());
        eq("[1, 515]", ((IrLearnAck) learn.got.get(0)).getIrds());

        Rec detect = waiting(false);
        // The trailing int field 77 appears both as the ack's irp and as the protocol info's irp,
        // beside device type 6 and manufacturer 9.
        send(13, -59, 4, detect.getAckId(), b -> { b.writeIntListH(0, 0, 6, 0, 9); b.writeIntListB(1, 2);
            b.writeIntListG(1, 10); b.writeIntListG(2, 20); b.writeIntField(77); });
        var ack = (IrLearnAck) detect.got.get(0);
        var protocol = ack.getProtocolInfo();
        assertEquals(List.of(77, 6, 9, 77), List.of(ack.getIrp(), protocol.getDeviceType(), protocol.getManufacturer(), protocol.getIrp()));
        eq("[2, 20]", protocol.getAttrInfos().get(1));
    }

    @Test
    void wifiDeviceAndSelfTestRepliesReachTheirCallbacks() {
        Rec wifi = new Rec(false);
        // Registered under the key in upper case while the payload carries it in lower case, and
        // the reply with sequence 0 still reaches it; the name comes back lower-cased as "ab01".
        service.getAckManager().register("AA:BB:CC", wifi);
        send(13, 4, 2, 0, b -> { b.writeHexString("AB01"); b.writeHexBlob("c0ffee"); b.writePlainString("aa:bb:cc"); });
        var info = (WifiDeviceInfo) wifi.got.get(0);
        assertEquals(List.of("ab01", "c0ffee", "aa:bb:cc"), List.of(info.getDevName(), info.getDeviceId(), info.getMac()));

        Rec test = waiting(false);
        // The self-test result for n-91 holds [6, 0] at attribute 1, index 1.
        send(13, 4, 113, test.getAckId(), b -> { b.writePair(91, 1); b.writeShortList(5, 1); b.writeShortList(6, 0); });
        eq("[6, 0]", ((SelfTestReply) test.got.get(0)).getResults().get("n-91").getAttrValues().get(1).get(1));
    }

    @Test
    void smartCheckSyncResendsTheRulesTheDeviceLacks() {
        // Stored rules, all under smart-1: the IR config for n-91, plus sensor rules for n-95
        // (rule 0, cfm 2) and n-93 (rule 4, cfm 9).
        IrCfmRecord ir = new IrCfmRecord();
        ir.setSmartId("smart-1");
        ir.setTargetId("n-91");
        ir.setCfm(1);
        ir.setFilter(3);
        IoTTargetCmd cmd = new IoTTargetCmd();
        cmd.setCmd(new int[]{10, 20});
        cmd.setDelay(7);
        cmd.setReversing(1);
        ir.setCmds(new HashMap<>(Map.of(5, cmd)));
        SensorCfmRecord trigger = sensor("n-93", 4, 9);
        trigger.setValue(new int[]{30});
        trigger.setElmExt(4);
        trigger.setValueExt(new int[]{31});
        trigger.setTimeCfg(new int[]{1, 2});
        trigger.setTimeJob(new int[]{8});
        for (Object record : new Object[]{ir, sensor("n-95", 0, 2), trigger}) AppContext.getDb().insertOrReplace(record);
        // IR 91 and sensor 93 confirm other values; 92 and 94 have none stored
        byte[] check = block(13, 11, -1, 0, b -> { b.writeIntListE(91, 2); b.writeIntListE(92, 1);
            b.writeIntListF(93, 1, 0, 8); b.writeIntListF(94, 1, 0, 8); });
        int rule = check.length; // the reader takes the rule id from bytes 3-4
        // The smid is set to the check block's length so it matches the rule id the reader takes.
        SmartDeviceRecord smart = new SmartDeviceRecord();
        smart.setUuid("smart-1");
        smart.setSmid(rule);
        smart.setIndex(6);
        AppContext.getDb().insertOrReplace(smart);
        // Cleared so request() finds only the resends this check triggers.
        gateway.requests().clear();
        publish(STATE, check);
        // The action-14 request carries n-91's IR rule with cfm 1 and filter 3, then its command
        // [10, 20] with reversing 1, delay 7 and key 5.
        MsgBlockNotifyReader r = request(14);
        eq("[" + rule + ", 91, 1, 1, 3, 1]", r.readIntArrayTagMinus127());
        eq("[10, 20, 1, 7, 5]", r.readIntArrayTagMinus126());
        // Devices 92 and 94 have nothing stored and are reported in the action-15 and action-7
        // requests.
        eq("[" + rule + ", 92]", request(15).readIntArrayTag82());
        eq("[" + rule + ", 94]", request(7).readIntArrayTag82());
        // The action-6 request carries n-93's rule 4 with its value, extended element and value,
        // time config and job, followed by n-95's rule.
        r = request(6);
        eq("[4, 0]", r.readIntArrayTag83());
        eq("[0, 6, 0, 0, 93, 3, 5, 9]", r.readIntArrayTagMinus125());
        eq("[30]", r.readIntArrayTagMinus113());
        eq("[4, 0]", r.readIntArrayTag101());
        eq("[31]", r.readIntArrayTagMinus113());
        eq("[95, 1, 3]", r.readIntArrayTag81());
        eq("[1, 2]", r.readIntArrayTag106());
        eq("[8]", r.readIntArrayTag112());
    }

    /**
     * Element 3 and condition 5 are fixed; the caller supplies device, rule index and cfm.
     */
    static SensorCfmRecord sensor(String devId, int ruleIndex, int cfm) {
        SensorCfmRecord s = new SensorCfmRecord();
        s.setSmartId("smart-1");
        s.setDevId(devId);
        s.setRuleIndex(ruleIndex);
        s.setElm(3);
        s.setCondition(5);
        s.setCfm(cfm);
        return s;
    }

    /**
     * Returns the first gateway request with sub 11 and the given action; orElseThrow fails the
     * test when none was sent.
     */
    static MsgBlockNotifyReader request(int action) {
        return gateway.requests().stream().filter(q -> q.sub == 11 && q.action == action).findFirst().orElseThrow().reader;
    }

    @Test
    void wileMeshAndMediaRepliesReachTheirListeners() {
        String uuid = "00112233-4455-6677-8899-aabbccddeeff";
        Rec version = waiting(false);
        send(13, 15, -3, version.getAckId(), b -> { b.writeUuidString(uuid); b.writeSizedByte((byte) 1); b.writeUtf8("1.2.3"); });
        assertEquals("1.2.3", ((WileVersionReply) version.got.get(0)).getVersion());
        List<String> ota = new CopyOnWriteArrayList<>();
        SmartSdk.setStatusListener(new ServiceStatusListener() {
            public void onConnectionChanged(boolean online) { }
            public void onSyncCompleted() { }
            public void onOtaProgress(String id, byte status, int progress) { ota.add(id + " " + status + " " + progress); }
        });
        // The OTA report reaches the status listener as uuid, status 2 and progress 55.
        gateway.report((byte) 15, (byte) -2, b -> { b.writeSizedByte((byte) 2); b.writeUuidString(uuid); b.writeShortField(55); });
        assertTrue(MqttBroker.get().awaitIdle());
        assertEquals(List.of(uuid + " 2 55"), ota);

        Rec mesh = waiting(false);
        // Two mesh replies under one ack id arrive in order: the gateway address with next address
        // 12, then status 4.
        send(13, -62, -64, mesh.getAckId(), b -> { b.writeIntField(12); b.writeShortItem(1); });
        send(13, -64, -64, mesh.getAckId(), b -> b.writeSizedByte((byte) 4));
        var address = (GatewayAddressReply) mesh.got.get(0);
        assertEquals(List.of("gw-1", 12, (byte) 4), List.of(address.getUuid(), address.getNextAddress(),
                ((MeshStatusReply) mesh.got.get(1)).getStatus()));

        Rec media = waiting(false);
        // The link reply's pairing id, account id and name read back as written.
        send(13, -16, -61, media.getAckId(), b -> { b.writeHexString("0102"); b.writeHexBlob("a1b2"); b.writePlainString("Me"); });
        var link = (SpotifyLinkReply) media.got.get(0);
        assertEquals(List.of("0102", "a1b2", "Me"), List.of(link.getPairingHexId(), link.getAccountId(), link.getName()));
    }

    @Test
    void cloudEventsForThisAppBringTheStoreUpToDate() {
        // The cloud copy of n-94 is relabelled, and an update event carrying this app's id pulls
        // the change into the store.
        cloud.put("device", cloud.get("device", "n-94").put("label", "Lamp"));
        event(service.getAppId(), "update", "n-94");
        assertEquals("Lamp", ((DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "uuid", "n-94")).getLabel());
        // An event from another app id is ignored and one without an appId is applied; n-95 is
        // then added back so all five devices exist again.
        event("other", "delete", "n-95");
        assertNotNull(AppContext.getDb().getItem(DeviceEntity.class, "uuid", "n-95"));
        event(null, "delete", "n-95");
        assertNull(AppContext.getDb().getItem(DeviceEntity.class, "uuid", "n-95"));
        addDevice("n-95", 95, "DQASUB01000101", 1, "gw-1");
    }

    static void event(String appId, String action, String uuid) {
        // putOpt skips a null value, so a null appId leaves the key out entirely.
        publish("iot/partner/usr/user-1/evt", new JSONObject().put("type", "device").put("action", action)
                .put("uuid", uuid).putOpt("appId", appId).toString().getBytes());
    }

    @Test
    void shortOrOverrunPayloadsAreDropped() {
        Rec rec = waiting(true);
        // A two-byte payload, a block cut to ten bytes, and a block with byte 10 set to 200 are
        // all dropped. The intact block afterwards still reaches the callback, showing it was not
        // used up.
        publish(app(), new byte[]{14, 0});
        publish(app(), Arrays.copyOf(block(14, 1, 1, rec.getAckId(), b -> { }), 10));
        byte[] overrun = block(14, 1, 1, rec.getAckId(), b -> b.writeIntField(0));
        overrun[10] = (byte) 200;
        publish(app(), overrun);
        assertEquals(List.of(), rec.got);
        send(14, 1, 1, rec.getAckId(), b -> b.writeIntField(0));
        assertEquals(List.of("RepliedStatusSuccess 0"), rec.got);
    }
}
