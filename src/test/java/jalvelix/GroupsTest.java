package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTGroupMember;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;

class GroupsTest extends SdkTestBase {
    /**
     * One handler taken from the SDK facade for each test instance.
     */
    private final GroupHandler groups = SmartSdk.groupHandler();

    /**
     * Uses the full overload with label, description "d", type and location, and blocks on the
     * result; the cast fails the test if the outcome is a failure string.
     */
    private IoTGroup create(String label, int type, String locationId) throws Exception {
        Outcome<IoTGroup> out = new Outcome<>();
        groups.createGroup(label, "d", type, locationId, out);
        return (IoTGroup) out.get();
    }

    /**
     * Passes the future's complete method as the SuccessStatus, so the boolean the handler reports
     * becomes the return value; waits at most five seconds.
     */
    private static boolean status(Consumer<SuccessStatus> call) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        call.accept(done::complete);
        return done.get(5, TimeUnit.SECONDS);
    }

    @Test
    void locationsCreateUpdateChooseCurrentAndDelete() throws Exception {
        LocationHandler locations = SmartSdk.locationHandler();
        Outcome<IoTLocation> created = new Outcome<>();
        locations.createLocation("Flat", "2nd floor", created);
        IoTLocation flat = (IoTLocation) created.get();
        assertEquals("Flat", ((IoTLocation) locations.get(flat.getUuid())).getLabel());
        assertTrue(locations.getAll().stream().anyMatch(l -> l.getUuid().equals(flat.getUuid())));

        Outcome<IoTLocation> updated = new Outcome<>();
        locations.updateLocation(flat.getUuid(), "Loft", "top", updated);
        assertEquals("Loft", ((IoTLocation) updated.get()).getLabel());

        // The service's default location is "home"; the current location is moved to the new one
        // and restored to "home" in finally, even if the assertion fails.
        assertEquals("home", service.getDefaultLocationId());
        SmartSdk.setCurrentLocation(flat.getUuid());
        try {
            assertEquals("Loft", locations.getCurrentLocation().getLabel());
        } finally {
            SmartSdk.setCurrentLocation("home");
        }
        // Once "home" is current again, getCurrentLocation gives null here.
        assertNull(locations.getCurrentLocation());

        Outcome<Boolean> deleted = new Outcome<>();
        locations.delete(flat.getUuid(), deleted);
        assertEquals(true, deleted.get());
        assertNull(locations.get(flat.getUuid()));

        // Updating or deleting an unknown uuid ends in onFailure with code -1 rather than an
        // exception.
        Outcome<IoTLocation> missingUpdate = new Outcome<>();
        locations.updateLocation("nope", "x", "y", missingUpdate);
        assertEquals("failure -1", missingUpdate.get());
        Outcome<Boolean> missingDelete = new Outcome<>();
        locations.delete("nope", missingDelete);
        assertEquals("failure -1", missingDelete.get());
    }

    @Test
    void groupsCreateListUpdateAndDelete() throws Exception {
        Outcome<IoTGroup> a = new Outcome<>(), b = new Outcome<>(), c = new Outcome<>(), ctl = new Outcome<>();
        // Four creation overloads: without a location the group lands in "home", an explicit type
        // is kept, and createGroupCtl gives type 100.
        groups.createGroup("Kitchen", "k", a);
        groups.createGroup("Bed", "b", "elsewhere", b);
        groups.createGroup("Hall", "h", 2, c);
        groups.createGroupCtl("Lights", ctl);
        IoTGroup kitchen = (IoTGroup) a.get(), bed = (IoTGroup) b.get(), hall = (IoTGroup) c.get(), lights = (IoTGroup) ctl.get();
        assertEquals("home", kitchen.getLocationId());
        assertEquals("elsewhere", bed.getLocationId());
        assertEquals(2, hall.getType());
        assertEquals(100, lights.getType());
        assertEquals("Lights", cloud.get("group", lights.getUuid()).getString("label"));

        // getAll leaves out both the group placed in "elsewhere" and the type-100 control group,
        // and getGroupRooms returns the same number of groups.
        List<String> all = groups.getAll().stream().map(IoTGroup::getUuid).toList();
        assertTrue(all.contains(kitchen.getUuid()) && all.contains(hall.getUuid()));
        assertFalse(all.contains(bed.getUuid()) || all.contains(lights.getUuid()));
        assertEquals(all.size(), groups.getGroupRooms().size());
        // getGroupCtls returns only type-100 groups, and these include the one just made.
        assertTrue(groups.getGroupCtls().stream().allMatch(g -> g.getType() == 100));
        assertTrue(groups.getGroupCtls().stream().anyMatch(g -> g.getUuid().equals(lights.getUuid())));

        Outcome<IoTGroup> updated = new Outcome<>();
        groups.updateGroup(hall.getUuid(), "Hallway", "long", updated);
        assertEquals("Hallway", ((IoTGroup) updated.get()).getLabel());
        assertEquals("Hallway", cloud.get("group", hall.getUuid()).getString("label"));

        Outcome<Boolean> deleted = new Outcome<>();
        groups.delete(kitchen.getUuid(), deleted);
        assertEquals(true, deleted.get());
        assertNull(groups.get(kitchen.getUuid()));
        assertNull(cloud.get("group", kitchen.getUuid()));

        // failNext makes the next "group/add" call answer 500, and that status reaches the
        // callback as the failure code.
        cloud.failNext("group/add", 500);
        Outcome<IoTGroup> failed = new Outcome<>();
        groups.createGroup("Nope", "", failed);
        assertEquals("failure 500", failed.get());
    }

    @Test
    void bindAndUnbindControlGroupMembers() throws Exception {
        // create blocks until the group exists, so the binds below find it.
        IoTGroup lights = create("Lights", 100, "home");
        // wifi-1 is added with protocol 240 and no root, while the lamp is built by hand with root
        // gw-1 and protocol 1. The lamp is added through the data service, which also writes it to
        // the cloud.
        DeviceEntity wifi = addDevice("wifi-1", 21, "DQASUB01000101", 240, null);
        DeviceEntity lamp = new DeviceEntity("mac-lamp-1");
        lamp.setUuid("lamp-1");
        lamp.setEid(22);
        lamp.setRootUuid("gw-1");
        lamp.setProtocol(1);
        CompletableFuture<DeviceEntity> added = new CompletableFuture<>();
        service.getDataService().addDevice(lamp, new DbCallback<DeviceEntity>() {
            public void onSuccess(DeviceEntity d) { added.complete(d); }
            public void onFailure(int code, String msg) { added.completeExceptionally(new AssertionError(code)); }
        });
        assertEquals(22, added.get(5, TimeUnit.SECONDS).getEid());
        assertNotNull(cloud.get("device", "lamp-1"));

        // Protocol 240 updates membership in place: no command to the device.
        Outcome<IoTGroupMember> inPlace = new Outcome<>();
        groups.bindGroupCtlMember(lights.getUuid(), wifi.getUuid(), new int[]{1}, inPlace);
        assertEquals("wifi-1", ((IoTGroupMember) inPlace.get()).getDeviceId());
        // No gateway request names wifi-1, so its membership was recorded without any command.
        assertTrue(gateway.requests().stream().noneMatch(r -> r.deviceId.equals("wifi-1")));

        Outcome<IoTGroupMember> bound = new Outcome<>();
        // lamp-1 uses protocol 1, so binding it goes through the gateway as a bind-group request
        // on the group-member sub.
        groups.bindGroupCtlMember(lights.getUuid(), "lamp-1", new int[]{2, 3}, bound);
        IoTGroupMember member = (IoTGroupMember) bound.get();
        assertTrue(gateway.requests().stream().anyMatch(r -> r.deviceId.equals("lamp-1")
                && r.sub == CoreService.SUB_GROUP_MEMBER && r.action == CoreService.ACTION_BIND_GROUP));
        assertEquals(lights.getUuid(), cloud.get("groupmember", member.getUuid()).getString("groupId"));
        assertEquals(member.getUuid(), groups.getGroupCtlMember(member.getUuid()).getUuid());
        assertEquals(member.getUuid(), groups.getGroupCtlMember("lamp-1", lights.getUuid()).getUuid());
        // Two members now exist, wifi-1 and lamp-1; the lookups by member uuid, by device and
        // group, by group, and by device all find lamp-1's member.
        assertEquals(2, groups.getGroupCtlMembers(lights.getUuid()).size());
        assertEquals(1, groups.getGroupCtlMembersByDevice("lamp-1").size());
        assertEquals(lights.getUuid(), groups.getCtlGroupByDevice("lamp-1").iterator().next().getUuid());

        // Unbinding sends the unbind action, removes the member from both store and cloud, and
        // reports true through the status.
        assertTrue(status(s -> groups.unboundGroupCtlMember(lights.getUuid(), "lamp-1", s)));
        assertTrue(gateway.requests().stream().anyMatch(r -> r.deviceId.equals("lamp-1") && r.action == CoreService.ACTION_UNBIND_GROUP));
        assertNull(groups.getGroupCtlMember("lamp-1", lights.getUuid()));
        assertNull(cloud.get("groupmember", member.getUuid()));

        // The device refuses the bind; unknown group or device.
        gateway.failNextAck(3);
        Outcome<IoTGroupMember> refused = new Outcome<>();
        groups.bindGroupCtlMember(lights.getUuid(), "lamp-1", new int[]{2}, refused);
        // The refused bind is reported with code -1 and leaves no member behind.
        assertEquals("failure -1", refused.get());
        assertNull(groups.getGroupCtlMember("lamp-1", lights.getUuid()));
        Outcome<IoTGroupMember> unknown = new Outcome<>();
        // An unknown group gives the same -1 failure, and unbinding an unknown device reports
        // false through the status.
        groups.bindGroupCtlMember("nope", "lamp-1", new int[]{2}, unknown);
        assertEquals("failure -1", unknown.get());
        assertFalse(status(s -> groups.unboundGroupCtlMember(lights.getUuid(), "nope", s)));
    }

    @Test
    void deletingAGroupWithMembers() throws Exception {
        // Two protocol-241 plugs are bound to one control group before the delete is tried twice.
        IoTGroup kept = create("Kept", 100, "home");
        addDevice("plug-1", 31, "DQASUB01000101", 241, null);
        addDevice("plug-2", 32, "DQASUB01000101", 241, null);
        for (String plug : List.of("plug-1", "plug-2")) {
            Outcome<IoTGroupMember> bound = new Outcome<>();
            groups.bindGroupCtlMember(kept.getUuid(), plug, new int[]{1}, bound);
            assertNotNull(bound.get());
        }
        // Only the last member's device is gone: one failure, nothing removed.
        AppContext.getDb().deleteItems(DeviceEntity.class, "uuid", "plug-2");
        // deleteAnswers collects every callback within one second, so the one-element list also
        // shows the handler answered once, not once per member.
        assertEquals(List.of(-99), deleteAnswers(kept.getUuid()));
        assertNotNull(groups.get(kept.getUuid()));
        assertEquals(2, groups.getGroupCtlMembers(kept.getUuid()).size());

        // Every member's device is gone: the members and then the group are removed, with one answer.
        AppContext.getDb().deleteItems(DeviceEntity.class, "uuid", "plug-1");
        // With neither device present the same delete goes through, ending in a single true.
        assertEquals(List.of(true), deleteAnswers(kept.getUuid()));
        assertNull(groups.get(kept.getUuid()));
        assertNull(cloud.get("group", kept.getUuid()));
        assertTrue(groups.getGroupCtlMembers(kept.getUuid()).isEmpty());
        // The cloud members are checked too, so the cleanup reached the cloud and not only the
        // store.
        assertTrue(cloud.all("groupmember").stream().noneMatch(m -> m.getString("groupId").equals(kept.getUuid())));
    }

    /**
     * Collects answers over a fixed second instead of awaiting one, so extra or missing callbacks
     * show in the list; CopyOnWriteArrayList because callbacks may come from another thread.
     */
    private List<Object> deleteAnswers(String groupId) throws Exception {
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        groups.delete(groupId, new RequestCallback<Boolean>() {
            public void onSuccess(Boolean ok) { outcomes.add(ok); }
            public void onFailure(int code, String msg) { outcomes.add(code); }
        });
        // The sleep bounds the wait, and any answer later than one second is missed.
        Thread.sleep(1000);
        return outcomes;
    }
}
