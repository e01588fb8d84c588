/*
 * Returns a version string on success, or an error code and message.
 */
package rogo.iot.module.rogocore.sdk.callback;

public interface WileDirectDeviceCallback {

    void onVersion(String version);

    void onFailure(int errorCode, String message);
}
