/*
 * Finds nearby smart devices for the caller by combining two BLE scans with the devices
 * CoreService already knows over LAN. discovery() runs a full scan that reports unprovisioned
 * wile-direct advertisers and mesh products, replays the service's direct devices and hooks the
 * service's later finds and removals. discoveryBleWileDirectPassive() runs a separate scanner that
 * looks for wile-direct devices only. Both paths write into one map, which decides whether a
 * sighting is new or only refreshes its RSSI. Each scanner is created on first use and kept, so
 * repeated start calls reuse it; stop methods null the callback and stop the scanner, and
 * invalidateBleHandler() discards the main one.
 */
package jalvelix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.entity.IoTDirectDeviceInfo;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;

public class DiscoveryHandlerImpl implements DiscoverySmartDeviceHandler
{
    private CoreService service;
    /**
     * Devices seen so far, keyed by BLE address, or by MAC for LAN devices. The passive scan, the
     * full scan and the service callback all share it, and it is emptied only when discovery()
     * builds a fresh scanner.
     */
    private final HashMap<String, IoTDirectDeviceInfo> discoveredDevices;
    public DiscoveryHandlerImpl(CoreService service)
    {
        this.service = service;
        discoveredDevices = new HashMap<>();
    }
    private final String logTag = "DiscoverySmartDeviceHandler";

    /**
     * Created by the first passive call and reused afterwards; stopDiscoveryBleWileDirectPassive()
     * halts it but keeps it for the next call.
     */
    private IoTBleScanHandler passiveScanHandler;
    /**
     * Target of passive results. It is set on every start and nulled on stop, and read on each
     * advertisement, so a later start redirects results without adding a second scan callback.
     */
    private DiscoverySmartDeviceCallback passiveCallback;

    /**
     * Listens over BLE for unprovisioned wile-direct devices only (no mesh, no LAN), on a scanner
     * of its own so that stopping it leaves {@link #discovery} running.
     */
    @Override
    public void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback)
    {
        passiveCallback = callback;
        if (passiveScanHandler == null)
        {
            passiveScanHandler = IoTPlatform.facBleScanHandler();
            // Only the raw-advertisement overload does any work; the parsed overload and the stop
            // and error events are ignored here.
            passiveScanHandler.addCallback(new IoTBleScanCallback()
            {
                @Override
                public void onScanStop()
                {
                }

                @Override
                public void onError(int code, String message)
                {
                }

                @Override
                public void onBleDeviceFound(String address, byte addressType, String name, int rssi, List<UUID> services, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturer)
                {
                }

                @Override
                public void onBleDeviceFound(String address, byte addressType, String deviceName, int rssi, byte[] advData)
                {
                    // Read once into a local, so the null check and the call use the same value
                    // even if the stop method clears the field between them.
                    DiscoverySmartDeviceCallback callback = passiveCallback;
                    // A device qualifies only when its service UUIDs, parsed from the raw
                    // advertisement bytes, include the unprovisioned-active wile-direct service.
                    if (callback != null && advData != null && BleAdvParser.parseServiceUuids(advData).contains(BleUuids.WILEDIRECT_SERVICE_UNPROV_ACTIVE))
                    {
                        onWileDirectFound(address, deviceName, rssi, advData, callback);
                    }
                }
            });
        }
        passiveScanHandler.scan();
    }

    @Override
    public void stopDiscoveryBleWileDirectPassive()
    {
        passiveCallback = null;
        if (passiveScanHandler != null)
        {
            passiveScanHandler.stop();
        }
    }

    @Override
    public void discovery(DiscoverySmartDeviceCallback callback)
    {
        // The scan callback reads this field on each advertisement, so calling discovery() again
        // just redirects reports to the new callback.
        this.callback = callback;
        if (bleScanHandler == null)
        {
            // The map is cleared only when a new scanner is built, on the first call or after
            // invalidateBleHandler(). A stop and restart keeps earlier entries, so repeat
            // sightings only refresh RSSI.
            discoveredDevices.clear();
            bleScanHandler = IoTPlatform.facBleScanHandler();
            bleScanHandler.addCallback(new IoTBleScanCallback()
            {
                @Override
                public void onScanStop()
                {

                }

                @Override
                public void onError(int code, String message)
                {

                }

                @Override
                public void onBleDeviceFound(String address, byte addressType, String name, int rssi, List<UUID> services, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturer)
                {
                    ILogR.D(new Object[]{logTag, "onBleDeviceFound", address});
                }

                @Override
                public void onBleDeviceFound(String address, byte addressType, String deviceName, int rssi, byte[] advData)
                {
                    // Once stopDiscovery() has nulled the callback, late advertisements are only
                    // logged.
                    if(DiscoveryHandlerImpl.this.callback !=null && advData != null)
                    {
                        List<UUID> scanServiceUUIDs = BleAdvParser.parseServiceUuids(advData);
                        if (scanServiceUUIDs.contains(BleUuids.WILEDIRECT_SERVICE_UNPROV_ACTIVE))
                        {
                            onWileDirectFound(address, deviceName, rssi, advData, DiscoveryHandlerImpl.this.callback);
                        }
                        else
                        {
                            // Mesh path: the product id comes from the name and advertisement.
                            // With no id, or no product model for it, the advertisement is
                            // dropped.
                            String productId = BleAdvParser.parseMeshProductId(deviceName, advData, true);
                            if (productId != null) {
                                IoTProductModel ioTProductModel = AppContext.findProductModel(productId);
                                if(ioTProductModel == null) return;
                                ILogR.D(new Object[]{logTag, "Found Mesh device protocol", ioTProductModel.getProtocol()});
                                // Only product models whose protocol is 30 to 33 are reported; any
                                // other protocol falls out of the switch and is ignored.
                                switch (ioTProductModel.getProtocol()) {
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 33:
                                        // A first sighting stores a MESH entry labelled with the
                                        // product name, and later sightings update its RSSI in
                                        // place. Both cases report the stored entry.
                                        if (discoveredDevices.containsKey(address)) {
                                            discoveredDevices.get(address).setRssi(rssi);
                                        } else {
                                            IoTDirectDeviceInfo ioTDirectDeviceInfo = new IoTDirectDeviceInfo(address, productId, rssi, advData, IoTDirectDeviceInfo.TypeConnect.MESH);
                                            discoveredDevices.put(address, ioTDirectDeviceInfo.updateLabel(ioTProductModel.getName()));
                                        }
                                        DiscoveryHandlerImpl.this.callback.onSmartDeviceFound(discoveredDevices.get(address));
                                        break;
                                }
                            }
                        }
                    }
                    else
                    {
                        ILogR.D(new Object[]{logTag, "onBleDeviceFound : mDiscoverySmartDeviceCallback == null", address});
                    }
                }
            });
        }
        // Devices the service already holds are replayed through reportDevice, which reports only
        // those that are new to the map or were saved as WILEDIRECTLAN.
        for(IoTDirectDeviceInfo ioTDirectDeviceInfo: service.getDirectDevices().values())
        {
            reportDevice(ioTDirectDeviceInfo, this.callback);
        }
        // Later LAN finds go through the same reportDevice rule. A removal drops the map entry
        // first, so a device seen again afterwards counts as new.
        service.setDiscoveryCallback(new DiscoverySmartDeviceCallback()
        {
            @Override
            public void onSmartDeviceFound(IoTDirectDeviceInfo device)
            {
                reportDevice(device, DiscoveryHandlerImpl.this.callback);
            }

            @Override
            public void onSmartDeviceRemove(String address)
            {
                discoveredDevices.remove(address);
                if(DiscoveryHandlerImpl.this.callback!= null) DiscoveryHandlerImpl.this.callback.onSmartDeviceRemove(address);
            }
        });
        // scan() is called on every discovery() call, whether the scanner is new or reused.
        bleScanHandler.scan();
    }

    /**
     * Reports an unprovisioned wile-direct advertisement once its product is known; a repeat
     * sighting refreshes the RSSI of the saved entry.
     */
    private void onWileDirectFound(String address, String deviceName, int rssi, byte[] advData, DiscoverySmartDeviceCallback callback)
    {
        ILogR.D(new Object[]{logTag, "found UUID_WILEDIRECT_SERVICE_UNPROV_ACTIVE", address, deviceName});
        String productId = null;
        // Product id order: the whole device name when AppContext accepts it as a smart-config
        // name, else an id parsed from the name, else one parsed from the advertisement bytes.
        if(AppContext.isSmartConfigName(deviceName))
        {
            productId = deviceName;
        }
        else
        {
            productId = BleAdvParser.parseProductIdFromName(deviceName);
        }
        if(productId == null)
        {
            productId = BleAdvParser.parseProductIdFromAdv(advData,false);
        }
        if(productId!=null) {
            IoTProductModel ioTProductModel = AppContext.findProductModel(productId);
            // Two ids with no product model of their own are mapped to fixed model ids. Any other
            // unknown id, or a mapped model that is missing too, drops the advertisement.
            if(ioTProductModel == null)
            {
                if( productId.equals("00000000000000f0")) ioTProductModel = AppContext.findProductModel("PLHUANTV01201901");
                else if( productId.equals("00000000000000f1")) ioTProductModel = AppContext.findProductModel("PLHUANTVS01202201");
                if(ioTProductModel == null) {
                    return;
                }
            }
            // The switch has only a default branch, so every protocol takes the same path. A first
            // sighting stores a WILEDIRECTBLE_ACTIVE entry labelled with the product name, later
            // ones refresh its RSSI, and the stored entry is reported each time.
            switch (ioTProductModel.getProtocol()) {
                default:
                    if (discoveredDevices.containsKey(address)) {
                        discoveredDevices.get(address).setRssi(rssi);
                    } else {
                        discoveredDevices.put(address, new IoTDirectDeviceInfo(address, productId, rssi, advData, IoTDirectDeviceInfo.TypeConnect.WILEDIRECTBLE_ACTIVE).updateLabel(ioTProductModel.getName()));
                    }
                    ILogR.D(new Object[]{logTag, "onSmartConfigDeviceFound", deviceName});
                    callback.onSmartDeviceFound(discoveredDevices.get(address));
                    break;
            }
        }
        else
        {
            ILogR.D(new Object[]{logTag, "not found smart config for name ", deviceName});

        }
    }
    /**
     * Keyed by the device's MAC. A new device is stored and reported, while a known one is
     * reported again only when the saved entry is WILEDIRECTLAN, so a device first seen over BLE
     * is not re-reported here. The incoming object is reported but does not replace the saved
     * entry, and the callback is called without a null check.
     */
    private void reportDevice(IoTDirectDeviceInfo device, DiscoverySmartDeviceCallback callback)
    {
        ILogR.D(new Object[]{logTag, "smartConfigDevice over lan found", device.getProductId()});
        IoTDirectDeviceInfo saved = discoveredDevices.get(device.getMac());
        if(saved == null) {
            discoveredDevices.put(device.getMac(), device);
            callback.onSmartDeviceFound(device);
        }
        else if(saved.getTypeConnect() == IoTDirectDeviceInfo.TypeConnect.WILEDIRECTLAN)
        {
            callback.onSmartDeviceFound(device);
        }
    }
    /**
     * Package-visible target of full-scan and LAN reports; stopDiscovery() sets it to null.
     */
    DiscoverySmartDeviceCallback callback;
    private IoTBleScanHandler bleScanHandler;
    @Override
    public void stopDiscovery() {
        ILogR.D(logTag, "stopDiscovery");
        // Detaching from the service stops LAN reports. The scanner is stopped but kept, so the
        // next discovery() reuses it without clearing the map.
        callback = null;
        service.setDiscoveryCallback(null);
        if(bleScanHandler != null ) {
            bleScanHandler.stop();
        }

    }

    @Override
    public void invalidateBleHandler()
    {
        // Stops and discards the full-scan scanner so the next discovery() creates a new one and
        // clears the map; the passive scanner is left as it is.
        if(bleScanHandler != null ) {
            bleScanHandler.stop();
            bleScanHandler = null;
        }
    }
}
