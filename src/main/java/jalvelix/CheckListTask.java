package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Checks which devices answer an availability ping; after the timeout it reports those that did not.
 */
public abstract class CheckListTask extends AckStatusCallback {
    /**
     * Devices with no reply yet, by uuid; a device expected twice counts once.
     */
    private final Map<String, IoTDevice> noResponse = new ConcurrentHashMap<>();

    public CheckListTask(long timeoutMillis, int retries) {
        super(timeoutMillis, retries);
    }

    protected abstract void onDevicesChecked(Collection<IoTDevice> noResponseDevices);

    /** Counts the device as not answering until the returned callback gets its availability reply. */
    AckReplyCallback<DeviceAvailableEvent> expect(IoTDevice device) {
        noResponse.put(device.getUuid(), device);
        // Has no retries and the task's timeout. Its own Timeout is ignored, so only the task
        // reports.
        return new AckReplyCallback<DeviceAvailableEvent>(getTimeoutMillis(), 0) {
            @Override
            public void handleEvent(DeviceAvailableEvent event) {
                // Removes by the event's uuid, so a reply from a device that was never expected
                // changes nothing.
                noResponse.remove(event.getUuid());
            }

            @Override
            public void onStatus(int ackId, IoTAckStatus status, int code) {
                // only the reply counts; the task's own timeout reports
            }
        };
    }

    @Override
    public void onStatus(int ackId, IoTAckStatus status, int code) {
        // Other statuses are ignored, so the report always waits the full timeout.
        if (status == IoTAckStatus.Timeout) {
            // Passes a copy, so replies that arrive after the report do not change the collection
            // handed out.
            onDevicesChecked(new ArrayList<>(noResponse.values()));
        }
    }
}
