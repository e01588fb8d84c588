/*
 * Feeds fake BLE advertisements and LAN reports into the SDK's discovery handler and checks which
 * devices reach the app callback, in what order and with what product id, label and connection
 * type. The adv, manufacturer and mesh helpers build advertising bytes from small int arrays.
 * BleRadio.advertise delivers them, and IoTPlatform.reportLanDevice delivers LAN finds. Found
 * records every callback in arrival order, and most assertions use its distinct mac list. After
 * each test, every discovery mode is stopped, the handler cache is dropped and the radio and
 * direct-device map are cleared. The last test covers the local hub handler and the first MQTT
 * connection parameter built in local mode.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.platform.IoTLocalHost;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo.TypeConnect;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import standin.BleRadio;

class DiscoveryTest extends SdkTestBase {
    /**
     * Two-element structure, type first as in every array passed to adv. A7 carries only this,
     * showing that a device without the service is not reported.
     */
    private static final int[] FLAGS = {0x01, 0x06};
    /** The wile-direct service as a 16-bit UUID list. */
    private static final int[] WILE16 = {0x03, 0x0F, 0x18, 0x01, 0xA1};
    /** The same service as a 128-bit UUID (little-endian). */
    private static final int[] WILE128 = {0x07, 0xfb, 0x34, 0x9b, 0x5f, 0x80, 0, 0, 0x80, 0, 0x10, 0, 0, 0x01, 0xa1, 0, 0};

    /**
     * The restart test shows this handler keeps a device cache between discovery runs until
     * invalidateBleHandler is called.
     */
    private final DiscoverySmartDeviceHandler discovery = SmartSdk.discoveryHandler();

    /**
     * Resets all three discovery modes, the handler cache, the shared radio and the service's
     * direct-device map, so no device found here carries into the next test.
     */
    @AfterEach
    void quiet() {
        discovery.stopDiscovery();
        discovery.invalidateBleHandler();
        discovery.stopDiscoveryBleWileDirectPassive();
        BleRadio.clear();
        service.getDirectDevices().clear();
    }

    /**
     * The local host is static platform state set by the hub test, so it is cleared once the class
     * is done.
     */
    @AfterAll
    static void noHub() {
        IoTPlatform.setLocalHost(null);
    }

    @Test
    void discoveryFindsWileDirectByEachProductIdSource() {
        Found found = new Found();
        discovery.discovery(found);
        BleRadio.advertise("A1", "PLHUANTV01201901", -60, adv(FLAGS, WILE16));
        BleRadio.advertise("A2", "TVBox_PLHUANTVS01202201", -61, adv(WILE16));
        BleRadio.advertise("A3", null, -62, adv(FLAGS, WILE16, manufacturer(0, 0xf0), new int[0]));
        BleRadio.advertise("A4", "Box", -63, adv(WILE128, manufacturer(0, 0xf1)));
        BleRadio.advertise("A5", "Box", -64, adv(WILE16, manufacturer(0, 0x99)));
        BleRadio.advertise("A6", "Box", -65, adv(WILE16, manufacturer(1, 0xf0)));
        BleRadio.advertise("A7", "PLHUANTV01201901", -66, adv(FLAGS));
        assertEquals(List.of("A1", "A2", "A3", "A4"), found.macs());
        assertEquals("PLHUANTVS01202201", found.devices.get(1).getProductId());
        // Manufacturer product ids read as the eight bytes in lowercase hex, here ending in f0,
        // and the label is chosen by that id: f0 gives "Smart TV Box", f1 "Smart TV Box S".
        assertEquals("00000000000000f0", found.devices.get(2).getProductId());
        assertEquals("Smart TV Box", found.devices.get(2).getLabel());
        assertEquals("Smart TV Box S", found.devices.get(3).getLabel());
        assertEquals(TypeConnect.WILEDIRECTBLE_ACTIVE, found.devices.get(0).getTypeConnect());

        // A repeated advertisement is reported again as the same object with the new RSSI. macs
        // stays four long because it drops repeats.
        BleRadio.advertise("A1", "PLHUANTV01201901", -40, adv(WILE16));
        assertSame(found.devices.get(0), found.devices.get(4));
        assertEquals(-40, found.devices.get(0).getRssi());
    }

    @Test
    void discoveryReportsMeshProtocols30To33Only() {
        Found found = new Found();
        discovery.discovery(found);
        BleRadio.advertise("M1", "mesh", -70, adv(FLAGS, mesh(0x1827, 0x1E)));
        BleRadio.advertise("M2", "mesh", -70, adv(FLAGS, mesh(0x1827, 0x32)));
        BleRadio.advertise("M3", "mesh", -70, adv(FLAGS, mesh(0x1828, 0x1E)));
        assertEquals(List.of("M1"), found.macs());
        // The product id is the first eight device-uuid bytes as hex: "00000A", the protocol byte,
        // then "00010001".
        assertEquals("00000A1E00010001", found.devices.get(0).getProductId());
        assertEquals(TypeConnect.MESH, found.devices.get(0).getTypeConnect());
        assertEquals("Mesh Light", found.devices.get(0).getLabel());
    }

    @Test
    void discoveryReplaysKnownLanDevicesAndReportsNewOnes() {
        // A LAN report made before discovery starts is still kept in the service's direct-device
        // map.
        IoTPlatform.reportLanDevice(lan("L1"));
        assertTrue(service.getDirectDevices().containsKey("L1"));
        Found found = new Found();
        // B1 is advertised before discovery starts and is replayed on start, after the known LAN
        // device L1.
        BleRadio.advertise("B1", "PLHUANTV01201901", -50, adv(WILE16));
        discovery.discovery(found);
        // The repeated L2 report and B1's LAN report add no callbacks (the size check below finds
        // three), and B1 keeps its BLE connection type.
        IoTPlatform.reportLanDevice(lan("L2"));
        IoTPlatform.reportLanDevice(lan("L2"));
        IoTPlatform.reportLanDevice(lan("B1"));
        assertEquals(List.of("L1", "B1", "L2"), found.macs());
        assertEquals(TypeConnect.WILEDIRECTBLE_ACTIVE, found.devices.get(1).getTypeConnect());

        // Stopped: neither BLE nor LAN reach the app; the LAN device is still kept.
        discovery.stopDiscovery();
        BleRadio.advertise("B2", "PLHUANTV01201901", -50, adv(WILE16));
        IoTPlatform.reportLanDevice(lan("L3"));
        assertEquals(3, found.devices.size());
        assertTrue(service.getDirectDevices().containsKey("L3"));

        // Restarted with the same handler: cached entries come back as the same objects; after
        // invalidateBleHandler the cache is rebuilt.
        Found again = new Found();
        discovery.discovery(again);
        assertSame(found.devices.get(1), again.find("B1"));
        discovery.invalidateBleHandler();
        Found fresh = new Found();
        discovery.discovery(fresh);
        assertNotSame(found.devices.get(1), fresh.find("B1"));
        // After invalidateBleHandler the fresh run replays every LAN device, stored ones included,
        // and both BLE devices.
        assertTrue(fresh.macs().containsAll(List.of("L1", "L2", "L3", "B1", "B2")));
    }

    @Test
    void passiveDiscoveryReportsWileDirectOnlyUntilStopped() {
        Found found = new Found();
        // In passive mode the LAN report and the mesh advertisement are ignored; after the stop,
        // P3 is not reported.
        discovery.discoveryBleWileDirectPassive(found);
        IoTPlatform.reportLanDevice(lan("L9"));
        BleRadio.advertise("P1", "mesh", -70, adv(mesh(0x1827, 0x1E)));
        BleRadio.advertise("P2", "PLHUANTV01201901", -50, adv(WILE16));
        discovery.stopDiscoveryBleWileDirectPassive();
        BleRadio.advertise("P3", "PLHUANTV01201901", -50, adv(WILE16));
        assertEquals(List.of("P2"), found.macs());
    }

    @Test
    void localHubAnswersTheLocalDeviceHandler() throws Exception {
        // The third argument is the OS value that the MQTT check below turns into 0x70.
        IoTLocalHost hub = new IoTLocalHost("hub-1", "AABBCCDDEEFF", 128);
        IoTPlatform.setLocalHost(hub);
        hub.putExtDeviceSpecInfo("12", new IoTDeviceSpecs("ext-mac", "DQMTZB01000101", 12, "USB switch"));
        LocalDevHandler local = SmartSdk.localDevHandler();
        // In local mode the local device and the local host are the same object.
        assertSame(service.getLocalHost(), service.getLocalDevice());
        assertEquals("hub-1", local.getDeviceId());
        local.checkHostStatus();
        local.requestBleDirectConfig();
        // Each request is counted once by the hub.
        assertEquals(1, hub.getStatusCheckCount());
        assertEquals(1, hub.getBleDirectConfigRequestCount());
        AuthRequestCallback auth = new AuthRequestCallback() {
            @Override
            public void onSuccess(String token) {
            }

            @Override
            public void onFailure(int errorCode, String message) {
            }
        };
        local.registerAuthenticateCallback(auth);
        assertSame(auth, local.getAuthenticateCallback());

        Outcome<IoTDevice> added = new Outcome<>();
        // The key "12" matches the spec stored above. The new device takes its label from that
        // spec, and the hub records its uuid with eid 12.
        local.requestAddZbExternalDevice("12", added);
        IoTDevice device = (IoTDevice) added.get();
        assertEquals("USB switch", device.getLabel());
        assertEquals("home", device.getLocationId());
        assertEquals("0001", device.getNwkAddr());
        assertEquals(device.getUuid(), hub.getAddedDevices().get(0).uuid);
        assertEquals(12, hub.getAddedDevices().get(0).eid);
        assertTrue(cloud.get("device", device.getUuid()) != null);

        Outcome<IoTDevice> unknown = new Outcome<>();
        // An unknown key fails with -1, and nothing more is added on the hub.
        local.requestAddZbExternalDevice("99", unknown);
        assertEquals("failure -1", unknown.get());
        assertEquals(1, hub.getAddedDevices().size());

        // connectMqtt in local mode: OS 128 -> 0x70, the hub MAC, app version, SDK version.
        service.connectMqtt();
        // Reads the MQTT handler's private params field by reflection, so renaming that field
        // breaks this check.
        java.lang.reflect.Field params = service.getMqttHandler().getClass().getDeclaredField("params");
        params.setAccessible(true);
        assertEquals("_70_AABBCCDDEEFF_01000100", ((String[]) params.get(service.getMqttHandler()))[0]);
    }

    /**
     * Every LAN device here uses the TV product id and the WILEDIRECTLAN connection type.
     */
    private static IoTDirectDeviceInfo lan(String mac) {
        return new IoTDirectDeviceInfo(mac, "PLHUANTV01201901", 0, null, TypeConnect.WILEDIRECTLAN);
    }

    /** Manufacturer data: company id, flags (bit 0 provisioned), 8-byte product id ending in last. */
    private static int[] manufacturer(int flags, int last) {
        // manufacturer(0, 0xf0) gives FF 34 12 00, then seven zeros and F0: twelve values, so adv
        // writes length 12.
        return new int[] {0xFF, 0x34, 0x12, flags, 0, 0, 0, 0, 0, 0, 0, last};
    }

    /** Mesh service data: service UUID, device UUID 00000A<protocol>00010001 + 8 bytes, OOB info. */
    private static int[] mesh(int service, int protocol) {
        // 21 values: type, two service bytes, a 16-byte device uuid from s[3] to s[18], then two
        // zero OOB bytes. s[5], s[6], s[8] and s[10] make its first eight bytes 00 00 0A protocol
        // 00 01 00 01.
        int[] s = new int[21];
        s[0] = 0x16;
        s[1] = service & 0xff;
        s[2] = service >> 8;
        s[5] = 0x0A;
        s[6] = protocol;
        s[8] = 1;
        s[10] = 1;
        return s;
    }

    /** Advertising data from structures given as {type, data...}; an empty one is a zero length. */
    private static byte[] adv(int[]... structures) {
        // Each structure becomes its length byte (type included), then its values; write(int)
        // keeps the low 8 bits. adv(FLAGS) gives 02 01 06.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] s : structures) {
            out.write(s.length);
            for (int b : s) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * Keeps every found callback in arrival order in a copy-on-write list; removals are ignored.
     */
    private static class Found implements DiscoverySmartDeviceCallback {
        final List<IoTDirectDeviceInfo> devices = new CopyOnWriteArrayList<>();

        @Override
        public void onSmartDeviceFound(IoTDirectDeviceInfo device) {
            devices.add(device);
        }

        @Override
        public void onSmartDeviceRemove(String address) {
        }

        /**
         * distinct keeps each mac at its first position, so the list shows first-report order.
         */
        List<String> macs() {
            return devices.stream().map(IoTDirectDeviceInfo::getMac).distinct().toList();
        }

        /**
         * Returns the first entry for mac, or null if none was reported.
         */
        IoTDirectDeviceInfo find(String mac) {
            return devices.stream().filter(d -> d.getMac().equals(mac)).findFirst().orElse(null);
        }
    }
}
