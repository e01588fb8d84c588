package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.FeatureMethodRequestCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * Waits for the reply to one feature method call of one app session.
 */
public class FeatureMethodHolder extends AckStatusCallback {
    private final int methodId;
    private final String method;
    private final FeatureMethodRequestCallback callback;
    private final String sessionId;

    /**
     * timeoutMillis bounds the wait before onStatus reports failure.
     */
    public FeatureMethodHolder(long timeoutMillis, int methodId, String method, FeatureMethodRequestCallback callback, String sessionId) {
        super(timeoutMillis, 0);
        this.methodId = methodId;
        this.method = method;
        this.callback = callback;
        this.sessionId = sessionId;
    }

    public int getMethodId() {
        return methodId;
    }

    public FeatureMethodRequestCallback getCallback() {
        return callback;
    }

    public boolean matchesSession(String sessionId) {
        // The holder's sessionId must not be null; a null argument simply does not match.
        return this.sessionId.equals(sessionId);
    }

    @Override
    public void onStatus(int ackId, IoTAckStatus status, int code) {
        // Only the timeout reaches a holder; the reply takes it from the ack manager.
        callback.onFailure(methodId, method);
    }
}
