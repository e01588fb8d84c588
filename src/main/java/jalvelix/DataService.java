/*
 * Writes groups, group members and devices through cloud request objects. Each method sends the
 * record as Gson JSON, and on the cloud's success updates the local store from AppContext.getDb()
 * before calling the DbCallback. Cloud failures pass their code and message to the callback
 * unchanged. Location methods skip the cloud, write the store directly and then always call
 * onSuccess.
 */
package jalvelix;

import com.google.gson.Gson;

import java.util.UUID;

/**
 * Writes records through the cloud request class for the record, stores what the cloud returned,
 * then calls back. Locations have no request class and are kept in the local store only.
 */
public class DataService {
    /**
     * One Gson instance serves every method, both to build request bodies and to deep-copy stored
     * groups.
     */
    private final Gson gson = new Gson();

    public void addLocation(LocationRecord location, DbCallback<LocationRecord> callback) {
        // A location without a uuid gets a fresh random UUID before it is stored; an existing uuid
        // is kept.
        if (location.getUuid() == null) {
            location.setUuid(UUID.randomUUID().toString());
        }
        AppContext.getDb().insertOrReplace(location);
        callback.onSuccess(location);
    }

    public void updateLocation(LocationRecord location, DbCallback<LocationRecord> callback) {
        AppContext.getDb().insertOrReplace(location);
        callback.onSuccess(location);
    }

    public void deleteLocation(LocationRecord location, DbCallback<LocationRecord> callback) {
        AppContext.getDb().delete(location);
        callback.onSuccess(location);
    }

    public void addGroup(Group group, DbCallback<Group> callback) {
        new AddGroupRequest(gson.toJson(group)) {
            @Override
            public void onSuccess(Group result) {
                // The cloud's returned group, not the one sent, is stored and handed to the
                // callback.
                AppContext.getDb().insertOrReplace(result);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }

    public void updateGroup(String groupId, String label, String desc, DbCallback<Group> callback) {
        Group stored = (Group) AppContext.getDb().getItem(Group.class, "uuid", groupId);
        // An unknown group id fails with -1 before any request is sent.
        if (stored == null) {
            callback.onFailure(-1, "not found group in database");
            return;
        }
        // The JSON round trip makes a separate copy, so the stored group keeps its old label and
        // desc until the cloud accepts the update.
        Group group = gson.fromJson(gson.toJson(stored), Group.class);
        group.setLabel(label);
        group.setDesc(desc);
        new UpdateGroupRequest(gson.toJson(group)) {
            @Override
            public void onResult(String result) {
                // The result string is not read; the edited copy is stored and passed on.
                AppContext.getDb().insertOrReplace(group);
                callback.onSuccess(group);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }

    public void deleteGroup(String groupId, DbCallback<Group> callback) {
        // Looked up before the request so the callback still gets the record after its rows are
        // deleted. It is null for an unknown id, yet the request is still sent.
        Group group = (Group) AppContext.getDb().getItem(Group.class, "uuid", groupId);
        new DeleteGroupRequest(groupId) {
            @Override
            public void onResult(String result) {
                AppContext.getDb().deleteItems(Group.class, "uuid", groupId);
                callback.onSuccess(group);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }

    public void updateGroupMember(GroupMember member, DbCallback<GroupMember> callback) {
        new UpdateGroupMemberRequest(gson.toJson(member)) {
            @Override
            public void onSuccess(GroupMember result) {
                AppContext.getDb().insertOrReplace(result);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }

    public void deleteGroupMember(GroupMember member, DbCallback<GroupMember> callback) {
        // A null member, as unbindGroupMember passes when no stored row matches, fails with -1 and
        // sends nothing.
        if (member == null) {
            callback.onFailure(-1, "not found member in database");
            return;
        }
        new DeleteGroupMemberRequest(member.getUuid()) {
            @Override
            public void onResult(String result) {
                // The local row goes only after the cloud confirms the delete.
                AppContext.getDb().delete(member);
                callback.onSuccess(member);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }

    public void addDevice(DeviceEntity device, DbCallback<DeviceEntity> callback) {
        new AddDeviceRequest(gson.toJson(device)) {
            @Override
            public void onSuccess(DeviceEntity result) {
                // As with groups, the cloud's returned device replaces any stored one before the
                // callback.
                AppContext.getDb().insertOrReplace(result);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onFailure(errorCode, message);
            }
        }.request();
    }
}
