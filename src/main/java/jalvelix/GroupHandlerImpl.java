/*
 * Manages groups and group members for the current location, reading them from the AppContext
 * database and writing through CoreService's data service. Groups of type 100 act as control
 * groups: createGroupCtl() makes them, getGroupCtls() lists them and the member methods bind
 * devices to them, while getAll() and getGroupRooms() leave them out. Writes report back by
 * re-reading the stored group or member, so callers get the database view rather than the object
 * that was written. delete() refuses while any member's device still exists; otherwise it removes
 * the members one at a time, then deletes the group.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;

public class GroupHandlerImpl implements GroupHandler
{
    private final String logTag = "GroupHandler";
    public GroupHandlerImpl(CoreService service)
    {
        this.service = service;
    }
    private final CoreService service;
    @Override
    public void createGroup(String label, String desc, RequestCallback<IoTGroup> callback)
    {
        // The shorter overloads fill in type 0 and, when no location is given, the service's
        // current location. All of them land in the five-argument createGroup.
        createGroup(label, desc, 0, this.service.getCurrentLocationId(), callback);
    }
    @Override
    public void createGroup(String label, String desc, String locationId, RequestCallback<IoTGroup> callback)
    {
        createGroup(label, desc, 0, locationId, callback);
    }
    @Override
    public void createGroup(String label, String desc, int type, RequestCallback<IoTGroup> callback)
    {
        createGroup(label, desc, type,this.service.getCurrentLocationId(), callback);
    }
    @Override
    public void createGroup(String label, String desc, int type, String locationId, RequestCallback<IoTGroup> callback)
    {
        Group group = new Group();
        group.setLocationId(locationId);
        group.setLabel(label);
        group.setDesc(desc);
        group.setType(type);
        // On success the group is read back by its uuid, so the caller receives the stored
        // IoTGroup view.
        service.getDataService().addGroup(group, new DbCallback<Group>()
        {
            @Override
            public void onSuccess(Group g)
            {
                callback.onSuccess(getGroup(g.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);

            }
        });
    }

    @Override
    public void createGroupCtl(String groupName, RequestCallback<IoTGroup> callback) {
        // Control groups are ordinary groups of type 100, created with an empty description in the
        // current location.
        createGroup(groupName,"",100,this.service.getCurrentLocationId(), callback);
    }

    @Override
    public void updateGroup(String groupId, String groupName, String desc, RequestCallback<IoTGroup> callback)
    {
        // The data service's updateGroup takes ids and text rather than a record; as in
        // createGroup, the result is read back by uuid.
        service.getDataService().updateGroup(groupId, groupName, desc, new DbCallback<Group>()
        {
            @Override
            public void onSuccess(Group g)
            {
                callback.onSuccess(getGroup(g.getUuid()));
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                callback.onFailure(errorCode, errorMassage);

            }
        });
    }

    public IoTGroup getGroup(String uuid)
    {
        // Reads the Group row by uuid and returns it viewed as an IoTGroup.
        return (IoTGroup) AppContext.getDatabase().getItem(Group.class,IoTGroup.class,"uuid", uuid);
    }

    @Override
    public Collection<IoTGroup> getAll()
    {
        Collection<IoTGroup> result = new ArrayList<>();
        Collection<IoTGroup> all = AppContext.getDatabase().getItems(Group.class,IoTGroup.class,"locationId",this.service.getCurrentLocationId());

        // Only types below 100 are kept, so control groups (type 100) and any higher type are left
        // out of the location's group list.
        for(IoTGroup group: all) if(group.getType() < 100) result.add(group);

        return result;
    }

    @Override
    public Collection<IoTGroup> getGroupRooms()
    {
        Collection<IoTGroup> rooms = new ArrayList<>();
        Collection<IoTGroup> all = getAll();
        // Rooms are the groups from getAll() whose type is not 100.
        for(IoTGroup group: all) if(group.getType() != 100) rooms.add(group);
        return rooms;
    }

    @Override
    public Collection<IoTGroup> getGroupCtls() {
        // Selects by type and location together through a compound column key, here type 100 in
        // the current location.
        return AppContext.getDatabase().getItems(Group.class, IoTGroup.class,DbColumns.GROUP_BY_TYPE_AND_LOCATION,new Object[]{100,this.service.getCurrentLocationId()});
    }

    @Override
    public void delete(String groupId, RequestCallback<Boolean> callback) {
        // Members are looked up by group id alone, before any device check.
        Collection<IoTGroupMember> ioTGroupDevices = AppContext.getDatabase().getItems(GroupMember.class, IoTGroupMember.class,"groupId", groupId);
        // A group with no members is deleted straight away.
        if(ioTGroupDevices.isEmpty())
        {
            service.getDataService().deleteGroup(groupId, new DbCallback<Group>()
            {
                @Override
                public void onSuccess(Group g)
                {
                    callback.onSuccess(true);
                }

                @Override
                public void onFailure(int errorCode, String errorMassage)
                {
                    callback.onFailure(errorCode, errorMassage);
                }
            });
        }
        else
        {
            boolean notFound = true;
            // Every member is also copied into a list, so removeGroupMembers can walk it by index.
            ArrayList<IoTGroupMember> ioTGroupDeviceArrayList = new ArrayList<>();
            for(IoTGroupMember ioTGroupDevice: ioTGroupDevices)
            {
                // Any member whose device is still in the database keeps the group.
                notFound &= AppContext.getDatabase().getItem(DeviceEntity.class, IoTDevice.class, "uuid",ioTGroupDevice.getDeviceId()) ==null;
                ioTGroupDeviceArrayList.add(ioTGroupDevice);
            }
            if(!notFound)
            {
                // Failure code -99 is used both here and when a member removal fails.
                callback.onFailure(-99, "the group still has device(s)");
            }
            else
            {
                // Cleanup runs only when every member's device is gone from the database.
                // Members are removed one at a time, starting at index 0.
                removeGroupMembers(0, ioTGroupDeviceArrayList, (status) ->
                {
                    if (status)
                    {
                        // Runs only after every member row has been deleted, so a failure here
                        // leaves the group in place with no members.
                        service.getDataService().deleteGroup(groupId, new DbCallback<Group>()
                        {
                            @Override
                            public void onSuccess(Group g)
                            {
                                callback.onSuccess(true);
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMassage)
                            {
                                ILogR.D(logTag, "delete 2 failure");
                                callback.onFailure(errorCode, errorMassage);
                            }
                        });
                    } else {
                        callback.onFailure(-99, "the group still has device(s)");
                    }
                });
            }
        }
    }

    @Override
    public IoTGroupMember getGroupCtlMember(String memberId) {
        return (IoTGroupMember) AppContext.getDatabase().getItem(GroupMember.class,IoTGroupMember.class,"uuid",memberId);
    }

    @Override
    public IoTGroupMember getGroupCtlMember(String deviceId, String groupId)
    {
        return (IoTGroupMember) AppContext.getDatabase().getItem(GroupMember.class,IoTGroupMember.class,DbColumns.MEMBER_BY_GROUP_AND_DEVICE,new Object[]{groupId,deviceId});
    }

    @Override
    public Collection<IoTGroupMember> getGroupCtlMembersByDevice(String deviceId) {
        return AppContext.getDatabase().getItems(GroupMember.class,IoTGroupMember.class,"deviceId",deviceId);
    }

    @Override
    public Collection<IoTGroupMember> getGroupCtlMembers(String groupId) {
        return AppContext.getDatabase().getItems(GroupMember.class,IoTGroupMember.class,"groupId",groupId);
    }

    @Override
    public void bindGroupCtlMember(String groupId, String deviceId, int[] channel, RequestCallback<IoTGroupMember> callback)
    {
        DeviceEntity rogoDevice = (DeviceEntity) AppContext.getDatabase().getItem(DeviceEntity.class, "uuid", deviceId);
        Group rogoGroup = (Group) AppContext.getDatabase().getItem(Group.class,"uuid",groupId);
        if(rogoDevice != null && rogoGroup != null) {
            // Devices whose protocol is 239, 240 or 241 go to updateGroupMember, with the group
            // first; all other devices go to bindGroupMember, with the device first. Either way,
            // success reads the member back by device and group.
            if(rogoDevice.getProtocol() == 239 ||
                    rogoDevice.getProtocol() == 241 ||
                    rogoDevice.getProtocol() == 240)
            {
                service.updateGroupMember(rogoGroup, rogoDevice, channel, (status) -> {
                    ILogR.D(new Object[]{"bindGroupCtlMember ", "service.updateGroupMember ", status,
                            rogoDevice.getLabel(),Arrays.toString(channel), rogoGroup.getLabel()});
                    if(status)
                    {
                        callback.onSuccess(getGroupCtlMember(deviceId, groupId));
                    }
                    else
                    {
                        callback.onFailure(-1,"failure by reason unknown");
                    }
                });
                return;
            }
            else
            {
                service.bindGroupMember(rogoDevice, channel, rogoGroup, (status) -> {
                    ILogR.D(new Object[]{"bindGroupCtlMember ", "service.bindGroupMember ", status,
                            rogoDevice.getLabel(), Arrays.toString(channel), rogoGroup.getLabel()});
                    if(status)
                    {
                        callback.onSuccess(getGroupCtlMember(deviceId, groupId));
                    }
                    else
                    {
                        callback.onFailure(-1,"failure by reason unknown");
                    }
                });
            }
        }
        else
        {
            ILogR.D(new Object[]{logTag,"unboundGroupCtlMember failure by reason","rogoDevice == null",rogoDevice == null, "rogoGroup == null", rogoGroup == null});
            // If either lookup misses, the call fails with -1 before the service is called.
            callback.onFailure(-1,"not found group or device in database");
        }
    }

    @Override
    public void unboundGroupCtlMember(String groupId, String deviceId, SuccessStatus status)
    {
        DeviceEntity rogoDevice = (DeviceEntity) AppContext.getDatabase().getItem(DeviceEntity.class, "uuid", deviceId);
        Group rogoGroup = (Group) AppContext.getDatabase().getItem(Group.class,"uuid",groupId);
        if(rogoDevice != null && rogoGroup != null)
        {
            // The service's boolean result is passed straight to the caller's status.
            service.unbindGroupMember(rogoDevice, rogoGroup, (op) -> status.onStatus(op));
        }
        else
        {
            ILogR.D(new Object[]{logTag,"unboundGroupCtlMember failure by reason","rogoDevice == null",rogoDevice == null, "rogoGroup == null", rogoGroup == null});
            // A missing device or group reports false without calling the service.
            status.onStatus(false);
        }
    }

    /**
     * Deletes the members one after another in the database callbacks, so a failure stops the
     * chain and reports false. When it reaches the end it reports true, and the delete that
     * follows runs.
     */
    public void removeGroupMembers(int index, ArrayList<IoTGroupMember> ioTGroupDevices, SuccessStatus status) {
        if(index>= ioTGroupDevices.size())
        {
            ILogR.D(logTag, "removeLinkedDevice: success ");
            status.onStatus(true);
            return;
        }
        IoTGroupMember groupMember = ioTGroupDevices.get(index);
        // The list holds IoTGroupMember views, so the stored GroupMember row is looked up again by
        // group and device id to give deleteGroupMember the record it takes.
        GroupMember item = (GroupMember) AppContext.getDatabase().getItem(GroupMember.class,  DbColumns.MEMBER_BY_GROUP_AND_DEVICE, new Object[]{groupMember.getGroupId(), groupMember.getDeviceId()});
        service.getDataService().deleteGroupMember(item, new DbCallback<GroupMember>()
        {
            @Override
            public void onSuccess(GroupMember g)
            {
                removeGroupMembers(index + 1, ioTGroupDevices, status);
            }

            @Override
            public void onFailure(int errorCode, String errorMassage)
            {
                // A failed delete stops the chain, and members already deleted stay deleted.
                status.onStatus(false);
            }
        });
    }

    @Override
    public Collection<IoTGroup> getCtlGroupByDevice(String deviceId)
    {
        // Groups are found through the device's member links. A link whose group no longer exists
        // is skipped, and a null link collection gives an empty list.
        Collection<IoTGroupMember> links = getGroupCtlMembersByDevice(deviceId);
        Collection<IoTGroup> groups = new ArrayList<>();
        if(links != null) {
            for(IoTGroupMember link : links)
            {
                IoTGroup rogoGroup = getGroup(link.getGroupId());
                if(rogoGroup != null) groups.add(rogoGroup);
            }
        }
        return groups;
    }

    @Override
    public Object get(String uuid)
    {
        // Generic lookup by uuid, answered by getGroup().
        return getGroup(uuid);
    }

}
