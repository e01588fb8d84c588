package jalvelix;

import com.google.gson.Gson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import standin.MqttBroker;

class FoundationTest extends SdkTestBase {

    /**
     * Turns the callback-style ack status into a future; the first onStatus completes it, and any
     * later call is ignored because a CompletableFuture completes only once.
     */
    static class Waiter extends AckStatusCallback {
        final CompletableFuture<IoTAckStatus> status = new CompletableFuture<>();

        /**
         * Timeout and retry count go straight to AckStatusCallback; the second test relies on them
         * to decide how long the ack manager waits and how often it resends.
         */
        Waiter(long timeout, int retries) {
            super(timeout, retries);
        }

        @Override
        public void onStatus(int ackId, IoTAckStatus ackStatus, int code) {
            status.complete(ackStatus);
        }

        /**
         * Waits at most five seconds, so a status that never arrives throws TimeoutException and
         * fails the test.
         */
        IoTAckStatus get() throws Exception {
            return status.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void startConnectsSubscribesTheThreeTopicsAndSyncs() throws Exception {
        // The base class has already started the service, so readiness and the gw-1 device row
        // from the first sync must already be present.
        assertTrue(service.isMqttReady());
        assertNotNull(AppContext.getDb().getItem(DeviceEntity.class, "uuid", "gw-1"));
        // A separate client publishes as the device on each of the three topics the service should
        // be subscribed to.
        IoTMqttHandler device = MqttBroker.get().newClient();
        device.connect("dev", "local", "", "", "");
        String[] topics = {"iot/partner/app/user-1/" + service.getAppId() + "/gw-1", "iot/partner/usr/user-1/rpt/state",
                "iot/partner/usr/user-1/gw-1"};
        for (String topic : topics) {
            Waiter waiter = new Waiter(3000, 0);
            // A fresh sequence per topic ties each reply to its own Waiter; registering before
            // publishing means the reply cannot arrive with nobody waiting.
            int seq = service.nextSeq();
            service.registerCallback(seq, waiter);
            // A type-14 block with a zero int field is read as a successful reply, which can only
            // reach the Waiter if the service receives that topic.
            device.publishMsg(topic, new CommandBuilder().begin((byte) 14, (byte) 1, (byte) 1, seq).writeIntField(0).build(), false);
            assertEquals(IoTAckStatus.RepliedStatusSuccess, waiter.get(), topic);
        }
    }

    @Test
    void ackManagerMatchesBySequenceRetriesThenTimesOutAndCancels() throws Exception {
        Waiter acked = new Waiter(3000, 0);
        assertTrue(service.sendRequest(1, 1, 2, acked, b -> b.writeShortItem(1)));
        assertEquals(IoTAckStatus.RepliedStatusSuccess, acked.get());

        // With answering off every later request goes unanswered; the finally block turns it back
        // on so other tests on the same gateway are unaffected.
        gateway.setAnswering(false);
        try {
            int before = gateway.requests().size();
            Waiter silent = new Waiter(150, 2);
            service.sendRequest(1, 1, 2, silent, b -> b.writeShortItem(1));
            assertEquals(IoTAckStatus.Timeout, silent.get());
            // Two retries mean one first send plus two resends, so exactly three new requests
            // reach the gateway before the Timeout status.
            assertEquals(3, gateway.requests().size() - before);

            Waiter removed = new Waiter(100, 0);
            service.sendRequest(1, 1, 2, removed, b -> b.writeShortItem(1));
            // Removing the callback right after sending cancels it; sleeping three times its 100
            // ms timeout then shows that no status was ever delivered.
            service.removeAckCallback(removed);
            Thread.sleep(300);
            assertFalse(removed.status.isDone());
        } finally {
            gateway.setAnswering(true);
        }
    }

    @Test
    void localStoreLooksUpByColumnAndKeepsOneCopy() {
        // A fresh store, so lookups see only the rows inserted here.
        LocalStore store = new LocalStore();
        GroupMember member = new GroupMember();
        member.setUuid("m-1");
        member.setGroupId("g-1");
        member.setDeviceId("d-1");
        store.insertOrReplace(member);
        assertEquals(member, store.getItem(GroupMember.class, "deviceId", "d-1"));
        // A composite lookup matches values to columns in order, so swapping group and device ids
        // finds nothing.
        assertEquals(member, store.getItem(GroupMember.class, DbColumns.MEMBER_BY_GROUP_AND_DEVICE, new Object[]{"g-1", "d-1"}));
        assertNull(store.getItem(GroupMember.class, DbColumns.MEMBER_BY_GROUP_AND_DEVICE, new Object[]{"d-1", "g-1"}));
        // The Gson round trip gives a separate object with the same uuid; inserting it replaces
        // the first row, leaving one row that holds d-2.
        GroupMember copy = new Gson().fromJson(new Gson().toJson(member), GroupMember.class);
        copy.setDeviceId("d-2");
        store.insertOrReplace(copy);
        assertEquals(1, store.getAll(GroupMember.class, GroupMember.class).size());
        assertEquals("d-2", ((GroupMember) store.getItem(GroupMember.class, "uuid", "m-1")).getDeviceId());
    }

    @Test
    void cloudRequestsParseAnswersAndReportFailures() throws Exception {
        cloud.put("group", new JSONObject().put("uuid", "g-9").put("label", "Kitchen").put("type", 0));
        // Every anonymous request below completes its future from either onSuccess or onFailure,
        // so an unexpected failure surfaces as an error code in the assertion instead of a hang.
        CompletableFuture<Object> list = new CompletableFuture<>();
        new GetGroupListRequest() {
            @Override
            public void onSuccess(ArrayList<Group> result) {
                // Picks out the seeded group by uuid; any other groups the cloud returns are
                // ignored.
                list.complete(result.stream().filter(g -> "g-9".equals(g.getUuid())).findFirst().get().getLabel());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                list.complete(errorCode);
            }
        }.request();
        assertEquals("Kitchen", list.get());

        CompletableFuture<Object> single = new CompletableFuture<>();
        new GetDeviceRequest("gw-1") {
            @Override
            public void onSuccess(DeviceEntity result) {
                single.complete(result.getProductId());
            }

            @Override
            public void onFailure(int errorCode, String message) {
                single.complete(errorCode);
            }
        }.request();
        assertEquals("DQASUB01000101", single.get());

        CompletableFuture<Object> raw = new CompletableFuture<>();
        // DeleteGroupRequest reports through onResult with the raw response text, parsed here for
        // the deleted uuid.
        new DeleteGroupRequest("g-9") {
            @Override
            public void onResult(String result) {
                raw.complete(new JSONObject(result).getString("uuid"));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                raw.complete(errorCode);
            }
        }.request();
        assertEquals("g-9", raw.get());
        assertNull(cloud.get("group", "g-9"));

        CompletableFuture<Object> failed = new CompletableFuture<>();
        // Fetching the group just deleted fails, and the 404 arrives through onFailure.
        new GetGroupRequest("g-9") {
            @Override
            public void onSuccess(Group result) {
                failed.complete(result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                failed.complete(errorCode);
            }
        }.request();
        assertEquals(404, failed.get());
    }
}
