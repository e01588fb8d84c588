package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.invoking.IoTInvokingValue;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZ2mDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import standin.GatewayFeatures;
import standin.GatewayZigbee;

class ZigbeeTest extends SdkTestBase {
    /**
     * Model id of the Zigbee 3 product the tests join; the paired device must report it back
     * unchanged.
     */
    static final String Z3_MODEL = "00000c0a00010001";

    /** Every callback of the pairing listener and the quick-setup listener, in order. */
    static class Events implements PairZigbeeDeviceCallback, QuickSetupDeviceCallback {
        /**
         * Each callback adds exactly one entry: an Integer status, a paired device, an "unknown
         * ..." string, "none", a synced device or "failure CODE".
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        public void onPairingStatus(int status) { queue.add(status); }
        public void onPairedDevice(IoTPairedZigbeeDevice device) { queue.add(device); }
        public void onPairedDevice(IoTPairedZ2mDevice device) { queue.add(device); }
        public void onPairedUnknownDevice(String ieeeAddr, String name, String manufacturer) {
            queue.add("unknown " + ieeeAddr + " " + name + " " + manufacturer);
        }
        public void onNotDevicePaired() { queue.add("none"); }
        public void onDeviceSynced(IoTDevice device) { queue.add(device); }
        public void onFailure(int errorCode, String message) { queue.add("failure " + errorCode); }

        Object next() throws InterruptedException {
            // Returns null after 3 seconds, so a missing callback fails the assertEquals instead
            // of hanging the test.
            return queue.poll(3, TimeUnit.SECONDS);
        }
    }

    static ConfigZigbeeDeviceHandler zigbee() {
        return SmartSdk.configZigbeeDeviceHandler();
    }

    static GatewayZigbee device() {
        return GatewayZigbee.of(gateway);
    }

    /** The synced device is in the store and the cloud stand-in. */
    static DeviceEntity assertSynced(Object synced, String mac, int protocol) {
        // The cast throws if the callback delivered something else, such as the string "failure
        // -1".
        DeviceEntity device = (DeviceEntity) synced;
        assertEquals(mac, device.getMac());
        assertEquals(protocol, device.getProtocol());
        assertEquals("gw-1", device.getRootUuid());
        assertNotNull(AppContext.getDb().getItem(DeviceEntity.class, "uuid", device.getUuid()));
        assertEquals(mac, cloud.get("device", device.getUuid()).getString("mac"));
        // The cloud gives each synced device its own eid, by which commands find it.
        assertEquals(device.getUuid(), ((DeviceEntity) AppContext.getDb().getItem(DeviceEntity.class, "eid", device.getEid())).getUuid());
        return device;
    }

    @Test
    void gatewayAvailability() throws Exception {
        // A thread-safe list, because the availability callback may run on another thread while
        // the test reads it.
        List<Boolean> answered = new CopyOnWriteArrayList<>();
        CompletableFuture<Boolean> ping = new CompletableFuture<>();
        zigbee().checkZigbeeGatewayAvailable(available -> { answered.add(available); ping.complete(available); });
        assertTrue(ping.get(3, TimeUnit.SECONDS));
        // A silent gateway is reported as not available once the wait ends; the earlier reply stays the only answer.
        device().setOnline("gw-1", false);
        CompletableFuture<Boolean> silentPing = new CompletableFuture<>();
        zigbee().checkZigbeeGatewayAvailable(silentPing::complete);
        // The 7-second wait leaves room for the SDK's own wait to run out before get gives up.
        assertFalse(silentPing.get(7, TimeUnit.SECONDS));
        device().setOnline("gw-1", true);
        // answered is filled only by the first call, so this proves the silent check did not fire
        // the earlier callback a second time.
        assertEquals(List.of(true), answered);
        // List.copyOf keeps the returned order, so both the product types and their order are
        // checked. An unknown gateway gives an empty collection, not null.
        assertEquals(List.of(21, 31, 33, 3, 4, 19, 6), List.copyOf(zigbee().getListIotProductSupport("gw-1")));
        assertTrue(zigbee().getListIotProductSupport("nobody").isEmpty());

        // A second gateway with no root, kept offline, so checkGatewayAvailable gives back a
        // collection holding only gw-2, the one that stays silent.
        addDevice("gw-2", 2, "DQASUB01000101", 200, null);
        device().setOnline("gw-2", false);
        CompletableFuture<Collection<IoTDevice>> silent = new CompletableFuture<>();
        zigbee().checkGatewayAvailable(1, silent::complete);
        Collection<IoTDevice> noAnswer = silent.get(3, TimeUnit.SECONDS);
        assertEquals(1, noAnswer.size());
        assertEquals("gw-2", noAnswer.iterator().next().getUuid());

        CompletableFuture<Collection<IoTDevice>> cancelled = new CompletableFuture<>();
        zigbee().checkGatewayAvailable(1, cancelled::complete);
        // Cancelling right after the start means the callback must still be unfired 1.3 seconds
        // later.
        zigbee().cancelCheckZigbeeGatewayAvailable();
        Thread.sleep(1300);
        assertTrue(!cancelled.isDone());
        AppContext.getDb().deleteItems(DeviceEntity.class, "uuid", "gw-2");
    }

    @Test
    void pairsZigbee3ProductAndSyncsIt() throws Exception {
        device().setPairingStatus(2);
        device().joinProduct(Z3_MODEL, "00124b0001a2b3c4", 0x1a2b, 5);
        Events events = new Events();
        // With 0 as the third argument the device comes back as IoTPairedZigbeeDevice; the Z2M
        // tests pass 1 and get IoTPairedZ2mDevice.
        zigbee().startPairZigbeeDevice("gw-1", 5, 0, events);
        assertEquals(2, events.next());
        IoTPairedZigbeeDevice paired = (IoTPairedZigbeeDevice) events.next();
        assertEquals("00124b0001a2b3c4", paired.getMac());
        assertEquals(0x1a2b, paired.getNwkAddr());
        assertEquals(Z3_MODEL, paired.getIoTProductModel().getModelId());

        Outcome<IoTDevice> synced = new Outcome<>();
        zigbee().syncDeviceToCloud("gw-1", paired, "g-living", "Hall switch", 7, synced);
        // Zigbee 3 devices are stored with protocol 201; the Z2M sync below gives 203.
        DeviceEntity device = assertSynced(synced.get(), "00124b0001a2b3c4", 201);
        assertEquals("Hall switch", device.getLabel());
        assertEquals("g-living", device.getGroupId());
        assertEquals("g-living", cloud.get("device", device.getUuid()).getString("groupId"));
        // The network address 0x1a2b is stored as the lowercase hex string "1a2b", without a
        // prefix.
        assertEquals("1a2b", device.getNwkAddr());
        // Only the first three product-info entries are compared.
        assertEquals(List.of(1, 3, 1), List.of(device.getProductInfos()[0], device.getProductInfos()[1], device.getProductInfos()[2]));
    }

    @Test
    void pairsZ2mDevicesByModelIdOrSuggestedType() throws Exception {
        device().setPairingStatus(3);
        // The reported model id is in the catalogue, so it is used as the product model unchanged.
        device().joinZ2m("00158d0000aa0001", "0a0b", 99, "0000080c5002006b", 1, 2);
        Events events = new Events();
        zigbee().startPairZigbeeDevice("gw-1", 5, 1, events);
        assertEquals(3, events.next());
        IoTPairedZ2mDevice byModel = (IoTPairedZ2mDevice) events.next();
        assertEquals("0000080c5002006b", byModel.getProductModel().getModelId());

        // No model id is reported, so the model follows from the value 21 alone. The nwk address
        // given as the string "0a0c" comes back as the number 0x0a0c.
        device().joinZ2m("00158d0000aa0002", "0a0c", 21, null, 1);
        zigbee().startPairZigbeeDevice("gw-1", 5, 1, events);
        assertEquals(3, events.next());
        IoTPairedZ2mDevice byType = (IoTPairedZ2mDevice) events.next();
        assertEquals("0000080C2A02006B", byType.getProductModel().getModelId());
        assertEquals(0x0a0c, byType.getNwkAddr());
        // A reported model id the catalogue does not hold falls back to the suggested type's model.
        device().joinZ2m("00158d0000aa0005", "0a0f", 37, "0000080C4A02006E", 1);
        zigbee().startPairZigbeeDevice("gw-1", 5, 1, events);
        assertEquals(3, events.next());
        assertEquals("0000080C4A02006E", ((IoTPairedZ2mDevice) events.next()).getProductModel().getModelId());

        Outcome<IoTDevice> synced = new Outcome<>();
        zigbee().syncDeviceToCloud("gw-1", byType, "group-1", "Plug", 4, synced);
        DeviceEntity device = assertSynced(synced.get(), "00158d0000aa0002", 203);
        assertEquals(DeviceCategory.ZIGBEE_Z2M, device.getCdev());
        assertEquals(List.of(1), List.of(device.getElementIds()[0]));

        // a missing model: the Z2M sync and the USB dongle both refuse
        Outcome<IoTDevice> noModel = new Outcome<>();
        // The device carries no usable model, so the sync fails with code -1, which Outcome
        // records as "failure -1".
        zigbee().syncDeviceToCloud("gw-1", new IoTPairedZ2mDevice("u", "0a0d", 5, "", "ieee", 1, new java.util.HashMap<>()),
                "group-1", "X", 1, noModel);
        assertEquals("failure -1", noModel.get());
        Outcome<IoTDevice> dongle = new Outcome<>();
        // An accessory with a product id the SDK does not know is refused in the same way.
        zigbee().addUsbDongleZigbeeDevice("gw-1", new IoTAccessoryUsbDevice("NOPE"), dongle);
        assertEquals("failure -1", dongle.get());
    }

    @Test
    void z2mDeviceOfNoModelGetsTheConverter() throws Exception {
        // An empty result lets the gateway call succeed; the test only inspects the parameters the
        // SDK sent.
        GatewayFeatures.of(gateway).setMethodResult("set_model_converter", new IoTInvokingValue() {
        });
        // Character count of the converter script bundled as an SDK resource, read as UTF-8, to
        // compare with what the gateway received.
        int converterLength = new String(SmartSdk.class.getResourceAsStream("/z2m_converter.js").readAllBytes(), "UTF-8").length();
        device().setPairingStatus(1);
        // Every such device in one run is sent the whole converter.
        for (String ieee : List.of("00158d0000aa0003", "00158d0000aa0004")) {
            // Neither a model id nor the value 99 yields a model here, so getProductModel is null
            // and the converter is sent.
            device().joinZ2m(ieee, "0a0e", 99, null, 1);
            Events events = new Events();
            zigbee().startPairZigbeeDevice("gw-1", 5, 1, events);
            assertEquals(1, events.next());
            IoTPairedZ2mDevice paired = (IoTPairedZ2mDevice) events.next();
            assertEquals(ieee, paired.getIeeeAddr());
            assertNull(paired.getProductModel());
            // The length is checked for the second device as well, so a converter sent only once
            // per run would fail here.
            assertEquals(converterLength, GatewayFeatures.of(gateway).lastParams("set_model_converter").getString("converter").length());
        }
    }

    @Test
    void unknownDeviceTimeoutReplacingAndStopping() throws Exception {
        device().setPairingStatus(1);
        // A device the SDK cannot match is reported through onPairedUnknownDevice with its
        // address, name and manufacturer.
        device().joinUnknown("00124b00ffee0001", "lumi.sensor", "LUMI");
        Events events = new Events();
        zigbee().startPairZigbeeDevice("gw-1", 5, 0, events);
        assertEquals(1, events.next());
        assertEquals("unknown 00124b00ffee0001 lumi.sensor LUMI", events.next());

        device().joinNothing();
        Events first = new Events();
        // The second start replaces the first: the first listener gets nothing at all, not even a
        // status, while the second gets the status and then "none".
        zigbee().startPairZigbeeDevice("gw-1", 1, 0, first);
        Events second = new Events();
        zigbee().startPairZigbeeDevice("gw-1", 1, 0, second);
        assertEquals(1, second.next());
        assertEquals("none", second.next());
        // This is checked only after "none" has reached the second listener, which gives the first
        // one time to have received anything.
        assertTrue(first.queue.isEmpty());

        Events stopped = new Events();
        zigbee().startPairZigbeeDevice("gw-1", 1, 0, stopped);
        assertEquals(1, stopped.next());
        // After the stop nothing more may arrive within 1.3 seconds, and the stop must also have
        // reached the gateway as a request with these sub and action values.
        zigbee().stopPairZigbeeDevice("gw-1");
        assertNull(stopped.queue.poll(1300, TimeUnit.MILLISECONDS));
        assertTrue(gateway.requests().stream().anyMatch(r -> r.sub == -61 && r.action == -62));
    }

    @Test
    void quickPairSyncsThePairedDevice() throws Exception {
        device().setPairingStatus(1);
        device().joinProduct(Z3_MODEL, "00124b0001a2b3c5", 0x2b3c, 5);
        Events events = new Events();
        zigbee().quickPairZigbeeAndSyncDeviceToCloud("gw-1", 5, 7, "group-1", "Quick", 3, events);
        assertEquals(1, events.next());
        // Quick pairing passes the paired device straight on to the sync, so the second event is
        // already the stored device with the given label.
        assertEquals("Quick", assertSynced(events.next(), "00124b0001a2b3c5", 201).getLabel());

        // the overall timeout runs out before the pairing does; a cancelled setup reports nothing
        device().joinNothing();
        Events late = new Events();
        zigbee().quickPairZigbeeAndSyncDeviceToCloud("gw-1", 5, 7, "group-1", "Late", 1, late);
        assertEquals(1, late.next());
        // The status still arrives first; the timeout then ends the setup with code -1.
        assertEquals("failure -1", late.next());
        Events cancelled = new Events();
        zigbee().quickPairZigbeeAndSyncDeviceToCloud("gw-1", 1, 7, "group-1", "Cancelled", 1, cancelled);
        assertEquals(1, cancelled.next());
        // Cancelling after the status event must suppress every later callback, including failure.
        zigbee().cancelSetupDevice();
        assertNull(cancelled.queue.poll(1300, TimeUnit.MILLISECONDS));
    }

    @Test
    void usbDongleIsSyncedBehindItsHost() throws Exception {
        Outcome<IoTDevice> dongle = new Outcome<>();
        // A known product id is synced with gw-1 as root. Unlike in assertSynced, only its
        // presence in the store and the cloud is checked.
        zigbee().addUsbDongleZigbeeDevice("gw-1", new IoTAccessoryUsbDevice("DQMTZB01000101"), dongle);
        DeviceEntity device = (DeviceEntity) dongle.get();
        assertEquals("DQMTZB01000101", device.getProductId());
        assertEquals("gw-1", device.getRootUuid());
        assertNotNull(AppContext.getDb().getItem(DeviceEntity.class, "uuid", device.getUuid()));
        assertNotNull(cloud.get("device", device.getUuid()));
    }
}
