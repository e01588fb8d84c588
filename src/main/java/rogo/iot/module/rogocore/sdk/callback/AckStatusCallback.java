package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * Waits for a device's acknowledgement of one request: its ack id is the request's sequence (or a
 * string key), and after the timeout the request is resent until the retries run out.
 */
public abstract class AckStatusCallback {
    /**
     * The ack id is zero until setAckId runs.
     */
    private int ackId;
    private final long timeoutMillis;
    private int retries;
    private byte[] payload;
    private int targetEid;

    public AckStatusCallback() {
        // Defaults to a 5000 ms timeout with no retries.
        this(5000L, 0);
    }

    public AckStatusCallback(long timeoutMillis, int retries) {
        this.timeoutMillis = timeoutMillis;
        this.retries = retries;
    }

    public abstract void onStatus(int ackId, IoTAckStatus status, int code);

    /**
     * True when the first ack ends the wait; callbacks that await a later reply keep waiting.
     */
    public boolean isClear() {
        return true;
    }

    public int getAckId() {
        return ackId;
    }

    public void setAckId(int ackId) {
        this.ackId = ackId;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Uses up one retry; false when none is left.
     */
    public boolean takeRetry() {
        // Post-decrement: with retries at 2, calls return true, true, then false from then on,
        // while the counter keeps falling below zero.
        return retries-- > 0;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getTargetEid() {
        return targetEid;
    }

    public void setTargetEid(int targetEid) {
        this.targetEid = targetEid;
    }
}
