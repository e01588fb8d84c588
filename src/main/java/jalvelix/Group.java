/*
 * Record type for groups; it adds nothing to the SDK's IoTGroup.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTGroup;

public class Group extends IoTGroup {
}
