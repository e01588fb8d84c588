/*
 * The locally stored device: an IoTDevice that also carries event attributes, which stay null
 * until set. The one-argument constructor sets only the MAC.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

public class DeviceEntity extends IoTDevice {
    private EventAttributes eventAttributes;

    public DeviceEntity() {
    }

    public DeviceEntity(String mac) {
        setMac(mac);
    }

    public EventAttributes getEventAttributes() {
        return eventAttributes;
    }

    public void setEventAttributes(EventAttributes eventAttributes) {
        this.eventAttributes = eventAttributes;
    }
}
