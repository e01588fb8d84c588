/*
 * Record type for group members; it adds nothing to IoTGroupMember.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;

public class GroupMember extends IoTGroupMember {
}
