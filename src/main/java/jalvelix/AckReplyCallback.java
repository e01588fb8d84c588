package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;

/**
 * An ack callback that also awaits the device's reply, which arrives as a notify after the ack.
 */
public abstract class AckReplyCallback<T> extends AckStatusCallback {

    public AckReplyCallback(long timeoutMillis, int retries) {
        super(timeoutMillis, retries);
    }

    public abstract void handleEvent(T event);

    @SuppressWarnings("unchecked")
    public void onReply(Object reply) {
        handleEvent((T) reply);
    }

    @Override
    public boolean isClear() {
        return false;
    }
}
