/*
 * Receives the result of the sync check that SmartMqttService's checkSyncTask starts. On
 * completion it logs the flag and tells the service's sync manager the sync is done, whatever the
 * flag is; errors are only logged.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

class MqttCheckSyncListener implements SyncChecker.CheckSyncListener {
    final SmartMqttService service;

    MqttCheckSyncListener(SmartMqttService service) {
        this.service = service;
    }

    @Override
    public void onCheckSyncCompleted(boolean isCompleted) {
        ILogR.D(new Object[] { "RogoSmartMqttService", "onCheckSyncCompleted from MQTT status change", isCompleted });
        service.getSyncManager().onSyncCompleted();
    }

    @Override
    public void onCheckSyncError(int totalErr, String info) {
        ILogR.D(new Object[] { "RogoSmartMqttService", "checkSync", totalErr, info });
    }
}
