/*
 * Carries one version string, set once in the constructor.
 */
package jalvelix;

public class WileVersionReply {
    private String version;

    public WileVersionReply(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
