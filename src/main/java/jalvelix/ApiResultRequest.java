package jalvelix;

import rogo.iot.module.cloudapi.http.IoTApiRequest;

/**
 * A cloud request whose answer is parsed into a record and handed to {@link #onSuccess}.
 */
public abstract class ApiResultRequest<T> extends IoTApiRequest {

    /**
     * Subclasses call this once the answer is parsed; it only forwards the result to onSuccess.
     */
    protected void deliverResult(T result) {
        onSuccess(result);
    }

    public abstract void onSuccess(T result);
}
