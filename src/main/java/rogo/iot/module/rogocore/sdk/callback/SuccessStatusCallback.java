/*
 * A success call with no data, or a failure with a code and message.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface SuccessStatusCallback {

    void onSuccess();

    void onFailure(int errorCode, String message);
}
