package jalvelix;

import java.util.List;

/**
 * The app's device listener: state changes and feature add-on news of its devices.
 */
public interface StateEventListener {
    /**
     * Reports one element at a time, picked by elementId, with that element's attribute values.
     */
    void onAttrStateChanged(String deviceId, int elementId, int[] attrState);

    void onObjStateChanged(String deviceId);

    void onFeatureList(String deviceId, List<FeatureRecord> features);

    void onFeatureInstalling(String deviceId, int featureId, boolean installing, String sku, int progress);
}
