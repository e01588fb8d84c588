package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;

/**
 * LocalStore tables records by exact class, so lookups must name IrRemote.
 */
public class IrRemote extends IoTIrRemote {
}
