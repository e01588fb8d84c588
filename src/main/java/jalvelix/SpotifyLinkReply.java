/*
 * Holds three strings from an account link reply, a pairing hex id, an account id and a name, all
 * set once by the constructor with no checks.
 */
package jalvelix;

public class SpotifyLinkReply {
    private String pairingHexId;
    private String accountId;
    private String name;

    public SpotifyLinkReply(String pairingHexId, String accountId, String name) {
        this.pairingHexId = pairingHexId;
        this.accountId = accountId;
        this.name = name;
    }

    public String getPairingHexId() {
        return pairingHexId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }
}
