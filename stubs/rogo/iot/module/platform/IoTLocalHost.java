// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rogo.iot.module.platform.entity.IoTDeviceSpecs;

public class IoTLocalHost {
    private final String uuid;
    private final String mac;
    private final DeviceConfiguration configuration;
    private final Map<String, IoTDeviceSpecs> extSpecs = new HashMap<>();
    private final List<AddedDevice> addedDevices = new ArrayList<>();
    private int statusChecks;
    private int bleDirectConfigRequests;

    public IoTLocalHost(String uuid, String mac, int osType) {
        this.uuid = uuid;
        this.mac = mac;
        this.configuration = new DeviceConfiguration(osType);
    }

    public String getLocalDevUuid() {
        return uuid;
    }

    public String getLocalDevMac() {
        return mac;
    }

    public DeviceConfiguration getDeviceConfiguration() {
        return configuration;
    }

    public synchronized void checkDeviceStatus() {
        statusChecks++;
    }

    public synchronized int getStatusCheckCount() {
        return statusChecks;
    }

    public synchronized void putExtDeviceSpecInfo(String eid, IoTDeviceSpecs specs) {
        extSpecs.put(eid, specs);
    }

    public synchronized IoTDeviceSpecs getExtDeviceSpecInfo(String eid) {
        return extSpecs.get(eid);
    }

    public synchronized void onExtDeviceAdded(String mac, String uuid, int eid, boolean success) {
        addedDevices.add(new AddedDevice(mac, uuid, eid, success));
    }

    public synchronized List<AddedDevice> getAddedDevices() {
        return new ArrayList<>(addedDevices);
    }

    public synchronized void requestBleDirectConfig() {
        bleDirectConfigRequests++;
    }

    public synchronized int getBleDirectConfigRequestCount() {
        return bleDirectConfigRequests;
    }

    public static class DeviceConfiguration {
        private final int osType;

        public DeviceConfiguration(int osType) {
            this.osType = osType;
        }

        public int getOsType() {
            return osType;
        }
    }

    public static class AddedDevice {
        public final String mac;
        public final String uuid;
        public final int eid;
        public final boolean success;

        AddedDevice(String mac, String uuid, int eid, boolean success) {
            this.mac = mac;
            this.uuid = uuid;
            this.eid = eid;
            this.success = success;
        }
    }
}
