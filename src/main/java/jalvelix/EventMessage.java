package jalvelix;

/**
 * A JSON event from the cloud: type is "device", "group", "groupmember" or "location", action is
 * "add", "update" or "delete"; a null appId means the event is for every app.
 */
public class EventMessage {
    private String appId;
    private String type;
    private String action;
    private String uuid;

    public boolean isForApp(String appId) {
        // A null appId matches every app. Otherwise the ids must be equal, so a null argument
        // never matches.
        return this.appId == null || this.appId.equals(appId);
    }

    public String getAppId() {
        return appId;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getUuid() {
        return uuid;
    }
}
