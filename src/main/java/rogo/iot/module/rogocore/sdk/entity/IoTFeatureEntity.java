/*
 * Read-only view of one device feature: owning device id, numeric id, name and state text.
 */
package rogo.iot.module.rogocore.sdk.entity;

public interface IoTFeatureEntity {

    String getDevId();

    int getId();

    String getName();

    String getState();
}
