/*
 * A feature entry as stored locally, keyed in LocalStore by devId together with id; it adds the
 * owning device id and a state string to the platform's feature info.
 */
package jalvelix;

import rogo.iot.module.platform.entity.IoTFeatureInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTFeatureEntity;

public class FeatureRecord extends IoTFeatureInfo implements IoTFeatureEntity {
    private String devId;
    private String state;

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
