// Stand-in for the platform module the SDK is built on (not served by any registry).
package rogo.iot.module.platform.invoking;

public enum IoTInvokingPropertyType { DEFAULT, SHORT, HEX, MAP__SHORT_SHORTARRAY }
