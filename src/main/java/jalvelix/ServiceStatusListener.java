package jalvelix;

/**
 * The app's status listener: the MQTT connection, the end of a check-sync and OTA progress.
 */
public interface ServiceStatusListener {
    void onConnectionChanged(boolean online);

    /**
     * Called by SyncChecker.onSyncCompleted after it has set the synced flag.
     */
    void onSyncCompleted();

    void onOtaProgress(String deviceId, byte status, int progress);
}
