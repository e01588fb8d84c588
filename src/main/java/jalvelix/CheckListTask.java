package jalvelix;

import java.util.Collection;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Checks which devices answer an availability ping; after the timeout it reports those that did not.
 */
public abstract class CheckListTask extends AckStatusCallback {

    public CheckListTask(long timeoutMillis, int retries) {
        super(timeoutMillis, retries);
    }

    protected abstract void onDevicesChecked(Collection<IoTDevice> noResponseDevices);

    @Override
    public void onStatus(int ackId, IoTAckStatus status, int code) {
        throw new UnsupportedOperationException(CoreService.ISSUE_ZIGBEE);
    }
}
