/*
 * Fills the local store from cloud list requests and keeps it current from change events, while
 * holding a session token and a synced flag for the service. checkSync issues one list request per
 * record type, and each success wipes and refills that type's table through replaceAll.
 * handleEvent maps an event's type to a stored class and then either deletes or refetches one
 * record by uuid. onSyncCompleted sets the flag and passes the news on to the service's status
 * listener. All reads and writes go through the database returned by AppContext.getDb().
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;

/**
 * Brings the store up to date with the cloud: the device, group, member, smart record, smart
 * command and IR remote lists after connect, and single records when the cloud announces a change.
 */
public class SyncChecker {
    /**
     * Receives checkSync's outcome: completion when no list request failed, otherwise the number
     * of failures and their joined labels.
     */
    public interface CheckSyncListener {
        void onCheckSyncCompleted(boolean isCompleted);

        void onCheckSyncError(int totalErr, String info);
    }

    /**
     * Holds the token of one session; only this package can create one, and setSession installs it
     * on the checker.
     */
    public static class Session {
        private final String token;

        Session(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private final BaseSmartService service;
    private Session session;
    /**
     * Volatile so that isSynced called from another thread sees the true written by
     * onSyncCompleted; nothing here sets it back to false.
     */
    private volatile boolean synced;

    SyncChecker(BaseSmartService service) {
        this.service = service;
    }

    public Session getSession() {
        return session;
    }

    void setSession(Session session) {
        this.session = session;
    }

    public boolean isSynced() {
        return synced;
    }

    /**
     * Makes the stored table for cls match records: every stored row of that class is deleted
     * first, then each record is inserted or replaced, so an empty list leaves the table empty. It
     * is called only from success callbacks, so a failed request leaves the old rows in place.
     */
    private <T> void replaceAll(Class<T> cls, Collection<? extends T> records) {
        for (T record : AppContext.getDb().getAll(cls, cls)) {
            AppContext.getDb().delete(record);
        }
        for (T record : records) {
            AppContext.getDb().insertOrReplace(record);
        }
    }

    public void checkSync(CheckSyncListener listener, boolean force, boolean notify) {
        // Collects one label per failed list request, such as "groups 500", naming the list and
        // its error code.
        ArrayList<String> errors = new ArrayList<>();
        new GetDeviceListRequest() {
            @Override
            public void onSuccess(ArrayList<DeviceEntity> result) {
                replaceAll(DeviceEntity.class, result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                errors.add("devices " + errorCode);
            }
        }.request();
        new GetGroupListRequest() {
            @Override
            public void onSuccess(ArrayList<Group> result) {
                replaceAll(Group.class, result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                errors.add("groups " + errorCode);
            }
        }.request();
        new GetGroupMemberListRequest() {
            @Override
            public void onSuccess(ArrayList<GroupMember> result) {
                replaceAll(GroupMember.class, result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                errors.add("members " + errorCode);
            }
        }.request();
        new GetSmartListRequest() {
            @Override
            public void onSuccess(ArrayList<SmartDeviceRecord> result) {
                replaceAll(SmartDeviceRecord.class, result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                errors.add("smart records " + errorCode);
            }
        }.request();
        new GetIrCfmListRequest() {
            @Override
            public void onSuccess(ArrayList<IrCfmRecord> result) {
                replaceAll(IrCfmRecord.class, result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                errors.add("IR commands " + errorCode);
            }
        }.request();
        new GetSensorCfmListRequest() {
            @Override
            public void onSuccess(ArrayList<SensorCfmRecord> result) {
                replaceAll(SensorCfmRecord.class, result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                errors.add("sensor commands " + errorCode);
            }
        }.request();
        new GetIrRemoteListRequest() {
            @Override
            public void onSuccess(ArrayList<IrRemote> result) {
                replaceAll(IrRemote.class, result);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                errors.add("IR remotes " + errorCode);
            }
        }.request();
        // Decided once all seven request calls have returned: with devices failing on 401 and
        // groups on 500, the listener gets onCheckSyncError(2, "devices 401, groups 500"); with no
        // failures it gets onCheckSyncCompleted(true).
        if (errors.isEmpty()) {
            listener.onCheckSyncCompleted(true);
        } else {
            listener.onCheckSyncError(errors.size(), String.join(", ", errors));
        }
    }

    /**
     * The flag is set before the listener runs, so a listener that calls isSynced already reads
     * true.
     */
    public void onSyncCompleted() {
        synced = true;
        service.statusListener.onSyncCompleted();
    }

    /**
     * A deleted record leaves the store; an added or updated one is fetched again from the cloud.
     */
    public void handleEvent(EventMessage event) {
        // Every event is logged, including those whose type is then ignored.
        ILogR.D("SyncChecker", "handleEvent", event.getType(), event.getAction(), event.getUuid());
        // Type matching is exact and case-sensitive, and the literal-first equals also accepts a
        // null type; any type other than device, group or groupmember yields null.
        Class<?> cls = "device".equals(event.getType()) ? DeviceEntity.class
                : "group".equals(event.getType()) ? Group.class
                : "groupmember".equals(event.getType()) ? GroupMember.class : null;
        // Events of any other type end here without touching the store.
        if (cls == null) {
            return;
        }
        // A delete removes every stored row of that class whose uuid column equals the event's
        // uuid, with no cloud request; any other action, including a null one, falls through to a
        // refetch.
        if ("delete".equals(event.getAction())) {
            AppContext.getDb().deleteItems(cls, "uuid", event.getUuid());
            return;
        }
        // The single record is fetched by uuid and written with insertOrReplace, so a group event
        // with action update for uuid u1 builds a GetGroupRequest for u1, and a repeated event for
        // the same uuid just overwrites the row.
        ApiResultRequest<?> request;
        if (cls == DeviceEntity.class) {
            request = new GetDeviceRequest(event.getUuid()) {
                @Override
                public void onSuccess(DeviceEntity result) {
                    AppContext.getDb().insertOrReplace(result);
                }

                // Failures are only logged; the stored row stays as it was until a later event or
                // checkSync.
                @Override
                public void onFailure(int errorCode, String message) {
                    ILogR.D("SyncChecker", "device fetch failed", errorCode);
                }
            };
        } else if (cls == Group.class) {
            request = new GetGroupRequest(event.getUuid()) {
                @Override
                public void onSuccess(Group result) {
                    AppContext.getDb().insertOrReplace(result);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    ILogR.D("SyncChecker", "group fetch failed", errorCode);
                }
            };
        } else {
            request = new GetGroupMemberRequest(event.getUuid()) {
                @Override
                public void onSuccess(GroupMember result) {
                    AppContext.getDb().insertOrReplace(result);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    ILogR.D("SyncChecker", "member fetch failed", errorCode);
                }
            };
        }
        request.request();
    }
}
