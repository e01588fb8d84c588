package jalvelix;

import com.google.gson.Gson;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import rogo.iot.module.cloudapi.http.IoTHttpRequest;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import standin.CloudServer;
import standin.Gateway;
import standin.MqttBroker;

/**
 * Starts the stand-ins and the SDK once per test class, as the app would, and waits for the
 * check-sync.
 */
public abstract class SdkTestBase {
    protected static CloudServer cloud;
    protected static Gateway gateway;
    protected static CoreService service;

    @BeforeAll
    static void startSdk() throws Exception {
        ILogR.setEnabled(false);
        // Broker and app context are reset first so that state left by an earlier test class
        // cannot reach this one.
        MqttBroker.reset();
        AppContext.clear();
        cloud = new CloudServer();
        SmartSdk.Config config = new SmartSdk.Config();
        config.apiBase = cloud.start();
        IoTHttpRequest.setHostRedirect("device.vendor.example", cloud.getRootUrl());
        gateway = new Gateway("partner", "user-1");
        // The gateway gw-1 with eid 1 is put in the cloud before start so that the first sync
        // finds it; ZigbeeTest uses it as the root of every device it pairs.
        cloud.put("device", new JSONObject().put("uuid", "gw-1").put("eid", 1).put("label", "Gateway")
                .put("productId", "DQASUB01000101").put("protocol", 200).put("locationId", "home"));
        config.mqttHost = "broker";
        config.mqttDomain = "local";
        config.mqttPort = 8883;
        config.partnerId = "partner";
        config.userId = "user-1";
        config.homeId = "home";
        config.token = "token-1";
        config.defaultLocationId = "home";
        // The listener must be set before start(), otherwise a sync that finishes quickly would
        // count down nothing and the await would time out.
        CountDownLatch synced = new CountDownLatch(1);
        SmartSdk.setStatusListener(new ServiceStatusListener() {
            @Override
            public void onConnectionChanged(boolean online) {
            }

            @Override
            public void onSyncCompleted() {
                synced.countDown();
            }

            @Override
            public void onOtaProgress(String deviceId, byte status, int progress) {
            }
        });
        SmartSdk.start(config);
        // If no sync completes within 10 seconds, the whole class setup fails.
        assertTrue(synced.await(10, TimeUnit.SECONDS), "check-sync");
        // field.get(null) only works while service is a static field of SmartSdk with exactly this
        // name.
        java.lang.reflect.Field field = SmartSdk.class.getDeclaredField("service");
        field.setAccessible(true);
        service = (CoreService) field.get(null);
    }

    @AfterAll
    static void stopSdk() {
        SmartSdk.stop();
        SmartSdk.setStatusListener(null);
        SmartSdk.setDeviceListener(null);
        cloud.stop();
    }

    /** A device known to the cloud and the store, behind the gateway when rootUuid is set. */
    protected static DeviceEntity addDevice(String uuid, int eid, String productId, int protocol, String rootUuid) {
        // The MAC is derived from the uuid: "gw-2" gives "mac-gw-2".
        DeviceEntity device = new DeviceEntity("mac-" + uuid);
        device.setUuid(uuid);
        device.setEid(eid);
        device.setProductId(productId);
        device.setProtocol(protocol);
        device.setRootUuid(rootUuid);
        device.setLocationId("home");
        // The cloud copy is the entity as Gson serialises it, so its keys follow DeviceEntity's
        // field names.
        cloud.put("device", new JSONObject(new Gson().toJson(device)));
        AppContext.getDb().insertOrReplace(device);
        return device;
    }

    /** A RequestCallback whose outcome a test waits for: the value, or "failure CODE". */
    protected static class Outcome<T> implements RequestCallback<T> {
        /**
         * Only the first callback counts, because a CompletableFuture ignores later completions. A
         * failure becomes a string such as "failure -1", which tests compare with assertEquals.
         */
        final CompletableFuture<Object> result = new CompletableFuture<>();

        @Override
        public void onSuccess(T value) {
            result.complete(value);
        }

        @Override
        public void onFailure(int errorCode, String message) {
            result.complete("failure " + errorCode);
        }

        public Object get() throws Exception {
            // Throws TimeoutException if neither callback arrives within 10 seconds.
            return result.get(10, TimeUnit.SECONDS);
        }
    }
}
