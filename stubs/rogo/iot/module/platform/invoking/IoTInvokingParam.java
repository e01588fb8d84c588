// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.invoking;

/** Marker for feature method parameters. */
public interface IoTInvokingParam extends IoTInvokingValue {
}
