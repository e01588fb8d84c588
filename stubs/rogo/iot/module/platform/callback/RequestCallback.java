// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.callback;

public interface RequestCallback<T> {
    void onSuccess(T t);

    void onFailure(int errorCode, String message);
}
