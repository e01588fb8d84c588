/*
 * Holds one status byte, set once by the constructor and read back unchanged.
 */
package jalvelix;

public class MeshStatusReply {
    private byte status;

    public MeshStatusReply(byte status) {
        this.status = status;
    }

    public byte getStatus() {
        return status;
    }
}
