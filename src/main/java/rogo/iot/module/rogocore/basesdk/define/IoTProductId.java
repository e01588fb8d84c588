/*
 * Maps a model id string to a constant by exact, case-sensitive name match, so "DQMTZB01000102"
 * gives that constant; null, a lower-case form or no match gives UNKNOWN.
 */
package rogo.iot.module.rogocore.basesdk.define;

public enum IoTProductId {
    DQASUB01000101,
    DQMTZB01000101,
    DQMTZB01000102,
    UNKNOWN;

    public static IoTProductId fromModelId(String modelId) {
        if (modelId != null) {
            for (IoTProductId id : values()) {
                if (id != UNKNOWN && id.name().equals(modelId)) {
                    return id;
                }
            }
        }
        return UNKNOWN;
    }
}
