/*
 * An IoTLocation subclass whose toIoTLocation returns this same object, not a copy.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

public class LocationRecord extends IoTLocation {

    public IoTLocation toIoTLocation() {
        return this;
    }
}
