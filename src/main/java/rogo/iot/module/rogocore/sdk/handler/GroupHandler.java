/*
 * Group management on top of BaseItemHandler. The four createGroup overloads add an optional
 * integer type and location id, createGroupCtl makes a control group from a name alone, and
 * updateGroup changes name and description. getGroupRooms and getGroupCtls return two separate
 * group collections. Control-group membership can be read by member id, by device and group
 * together, by device, or by group, and is changed through bind and unbound.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;

public interface GroupHandler extends BaseItemHandler<IoTGroup> {

    void createGroup(String label, String desc, RequestCallback<IoTGroup> callback);

    void createGroup(String label, String desc, String locationId, RequestCallback<IoTGroup> callback);

    void createGroup(String label, String desc, int type, RequestCallback<IoTGroup> callback);

    void createGroup(String label, String desc, int type, String locationId, RequestCallback<IoTGroup> callback);

    void createGroupCtl(String groupName, RequestCallback<IoTGroup> callback);

    void updateGroup(String groupId, String groupName, String desc, RequestCallback<IoTGroup> callback);

    Collection<IoTGroup> getGroupRooms();

    Collection<IoTGroup> getGroupCtls();

    IoTGroupMember getGroupCtlMember(String memberId);

    IoTGroupMember getGroupCtlMember(String deviceId, String groupId);

    Collection<IoTGroupMember> getGroupCtlMembersByDevice(String deviceId);

    Collection<IoTGroupMember> getGroupCtlMembers(String groupId);

    /**
     * The channel array lists the device's elements that join the group, and the created member
     * comes back through the callback.
     */
    void bindGroupCtlMember(String groupId, String deviceId, int[] channel, RequestCallback<IoTGroupMember> callback);

    /**
     * Unlike binding, the result is only a SuccessStatus, with no member object.
     */
    void unboundGroupCtlMember(String groupId, String deviceId, SuccessStatus status);

    Collection<IoTGroup> getCtlGroupByDevice(String deviceId);
}
