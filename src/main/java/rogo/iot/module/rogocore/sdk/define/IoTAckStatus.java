/*
 * Outcome passed to AckStatusCallback.onStatus for one acknowledged request.
 */
package rogo.iot.module.rogocore.sdk.define;

public enum IoTAckStatus {
    Delivered,
    RepliedStatusSuccess,
    RepliedStatusFailure,
    Timeout
}
