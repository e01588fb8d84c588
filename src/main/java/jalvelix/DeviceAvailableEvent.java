/*
 * Immutable report of whether the device with this uuid is reachable, with a sub-status. The
 * one-argument constructor means available with sub-status 0. The other constructor treats any
 * nonzero status byte as available.
 */
package jalvelix;

public class DeviceAvailableEvent {
    private final String uuid;
    private final boolean available;
    private final int subStatus;

    public DeviceAvailableEvent(String uuid) {
        this.uuid = uuid;
        this.available = true;
        this.subStatus = 0;
    }

    public DeviceAvailableEvent(String uuid, byte status, int subStatus) {
        this.uuid = uuid;
        this.available = status != 0;
        this.subStatus = subStatus;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isAvailable() {
        return available;
    }

    public int getSubStatus() {
        return subStatus;
    }
}
