/*
 * Holds a reply's hex id and whether it succeeded; both are fixed by the constructor.
 */
package jalvelix;

public class AckResultReply {
    private String hexId;
    private boolean success;

    public AckResultReply(String hexId, boolean success) {
        this.hexId = hexId;
        this.success = success;
    }

    public String getHexId() {
        return hexId;
    }

    public boolean isSuccess() {
        return success;
    }
}
