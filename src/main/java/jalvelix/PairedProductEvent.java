/*
 * A pairing event that carries a paired product's four identifiers, all final and fixed at
 * construction, with getters named differently from the fields.
 */
package jalvelix;

public class PairedProductEvent extends PairingEvent {
    private final int productId;
    private final String hexDeviceId;
    private final String ieeeAddr;
    private final int nwkAddr;

    public PairedProductEvent(int productId, String hexDeviceId, String ieeeAddr, int nwkAddr) {
        this.productId = productId;
        this.hexDeviceId = hexDeviceId;
        this.ieeeAddr = ieeeAddr;
        this.nwkAddr = nwkAddr;
    }

    /**
     * Returns hexDeviceId, so the model id is the hex device id passed as the constructor's second
     * argument.
     */
    public String getModelId() {
        return hexDeviceId;
    }

    public String getMac() {
        return ieeeAddr;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }

    /**
     * Returns productId, so the constructor's first argument is what callers read as the version
     * code.
     */
    public int getVersionCode() {
        return productId;
    }
}
