/*
 * An IoTSmart subclass with no members of its own, which the sync checker stores and replaces.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;

public class SmartDeviceRecord extends IoTSmart {
}
