/*
 * Starts a local cloud server seeded with one device record and one group record, creates a
 * gateway for the same partner and user, then starts the SDK against that server. Two latches,
 * released by the status listener, let the main thread wait for the first connection change and
 * then for the end of the check-sync. It then prints the devices and groups the SDK holds, stops
 * the SDK and the server, and exits with 0 only when both waits succeeded.
 */
package example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import jalvelix.ServiceStatusListener;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import standin.CloudServer;
import standin.Gateway;

/**
 * The app's part, against the stand-ins: it starts the cloud and the devices, starts the SDK with
 * settings that point at them, and prints the connection and the records the check-sync brought.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ILogR.setEnabled(false);
        CloudServer cloud = new CloudServer();
        // The returned base address becomes config.apiBase below, so the SDK's requests reach this
        // server.
        String apiBase = cloud.start();
        cloud.put("device", new JSONObject().put("uuid", "5f0c1a2b3c4d5e6f708192a3b4c5d6e7").put("eid", 1)
                .put("label", "Home gateway").put("productId", "DQASUB01000101").put("locationId", "home"));
        cloud.put("group", new JSONObject().put("uuid", "g-living").put("label", "Living room").put("type", 0)
                .put("locationId", "home"));
        new Gateway("partner", "user-1");

        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch synced = new CountDownLatch(1);
        // Set before SmartSdk.start so the first connection and sync events already have a
        // listener to reach.
        SmartSdk.setStatusListener(new ServiceStatusListener() {
            @Override
            public void onConnectionChanged(boolean online) {
                System.out.println("MQTT connected: " + online);
                // Released on any change, online or offline, so the first wait ends either way.
                connected.countDown();
            }

            @Override
            public void onSyncCompleted() {
                synced.countDown();
            }

            @Override
            public void onOtaProgress(String deviceId, byte status, int progress) {
            }
        });
        SmartSdk.Config config = new SmartSdk.Config();
        config.apiBase = apiBase;
        config.mqttHost = "broker";
        config.mqttDomain = "local";
        config.mqttPort = 8883;
        config.partnerId = "partner";
        config.userId = "user-1";
        config.homeId = "home";
        config.token = "token-1";
        config.defaultLocationId = "home";
        SmartSdk.start(config);

        // The && skips the sync wait when no connection change came within 5 seconds; together the
        // two waits take at most 15 seconds.
        boolean ok = connected.await(5, TimeUnit.SECONDS) && synced.await(10, TimeUnit.SECONDS);
        System.out.println("Check-sync completed: " + ok);
        for (IoTDevice device : SmartSdk.deviceHandler().getUserDevices()) {
            System.out.println("  device " + device.getLabel() + " (" + device.getProductId() + ")");
        }
        for (IoTGroup group : SmartSdk.groupHandler().getAll()) {
            System.out.println("  group  " + group.getLabel());
        }
        SmartSdk.stop();
        cloud.stop();
        System.exit(ok ? 0 : 1);
    }
}
