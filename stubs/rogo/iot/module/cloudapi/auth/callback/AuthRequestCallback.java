// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.cloudapi.auth.callback;

public interface AuthRequestCallback {
    void onSuccess(String token);

    void onFailure(int errorCode, String message);
}
