/*
 * Immutable reply that pairs a gateway uuid with the next address it reports; both values are
 * fixed at construction.
 */
package jalvelix;

public class GatewayAddressReply {
    private String uuid;
    private int nextAddress;

    public GatewayAddressReply(String uuid, int nextAddress) {
        this.uuid = uuid;
        this.nextAddress = nextAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public int getNextAddress() {
        return nextAddress;
    }
}
