// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.invoking;

/** Marker: fields annotated with IoTInvokingProperty are filled from a feature method reply. */
public interface IoTInvokingValue {
}
