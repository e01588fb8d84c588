/*
 * Keeps callbacks that await a device's answer under an Integer sequence or a String key, and
 * pairs each with a timeout runnable posted on the runnable handler. When a timeout fires, a
 * callback that holds a payload and has a retry left gets the payload sent again through the
 * service, and the same runnable is re-posted. Otherwise the callback is dropped and told Timeout.
 * Lookups can leave a callback in place or remove it, and removal also cancels its pending
 * timeout.
 */
package jalvelix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * Callbacks waiting for a device's answer, by request sequence or by string key. Each one times
 * out on the runnable handler; a timed-out request with retries left is sent again.
 */
public class AckManager {
    private final BaseSmartService service;
    private final IoTRunnableHandler handler;
    private final Map<Object, AckStatusCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<AckStatusCallback, Runnable> timeouts = new ConcurrentHashMap<>();

    AckManager(BaseSmartService service, IoTRunnableHandler handler) {
        this.service = service;
        this.handler = handler;
    }

    public void register(Object key, AckStatusCallback callback) {
        // Only sequence keys become the ack id that the timeout report carries; string keys leave
        // it as it was.
        if (key instanceof Integer) {
            callback.setAckId((Integer) key);
        }
        callbacks.put(key, callback);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (callback.getPayload() != null && callback.takeRetry()) {
                    // Not retained; the target eid is the one sendPayload stamped on the callback
                    // at the first send.
                    service.sendPayload(callback.getTargetEid(), callback.getPayload(), false);
                    handler.postDelayed(this, callback.getTimeoutMillis());
                } else if (timeouts.remove(callback, this)) {
                    // Still pending, even when a newer callback took its key.
                    callbacks.remove(key, callback);
                    callback.onStatus(callback.getAckId(), IoTAckStatus.Timeout, 0);
                }
            }
        };
        timeouts.put(callback, timeout);
        handler.postDelayed(timeout, callback.getTimeoutMillis());
    }

    AckStatusCallback peek(Object key) {
        return callbacks.get(key);
    }

    private <T> T take(Object key, Class<T> cls, boolean remove) {
        // A missing key gives null, which isInstance rejects, so the result is null both when
        // there is no callback and when it is of another class; only a match is ever removed.
        AckStatusCallback callback = callbacks.get(key);
        if (!cls.isInstance(callback)) {
            return null;
        }
        if (remove) {
            removeCallback(callback);
        }
        return cls.cast(callback);
    }

    public <T> T getCallback(int seq, Class<T> cls, boolean remove) {
        return take(seq, cls, remove);
    }

    public <T> T getCallback(String key, Class<T> cls, boolean remove) {
        return take(key, cls, remove);
    }

    public <T> T getCallback(String key, Class<T> cls) {
        return take(key, cls, true);
    }

    public void removeCallback(int ackId) {
        AckStatusCallback callback = callbacks.get(ackId);
        if (callback != null) {
            removeCallback(callback);
        }
    }

    public void removeCallback(AckStatusCallback callback) {
        // Matched by identity, so every key still holding this callback is dropped; its timeout
        // entry goes too, and the runnable is taken off the handler.
        callbacks.values().removeIf(c -> c == callback);
        Runnable timeout = timeouts.remove(callback);
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
    }

    public void clear() {
        // No callback is told anything here, so pending requests end silently.
        for (AckStatusCallback callback : callbacks.values()) {
            removeCallback(callback);
        }
    }
}
