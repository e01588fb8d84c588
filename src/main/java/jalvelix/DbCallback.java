package jalvelix;

/**
 * Result of a write through the data service: the stored record, or the cloud's failure.
 */
public interface DbCallback<T> {
    /**
     * Gets the record as the store holds it after the write.
     */
    void onSuccess(T record);

    /**
     * Called instead of onSuccess when the write fails, with the cloud's code and message.
     */
    void onFailure(int errorCode, String errorMessage);
}
