/*
 * Reply to an IR learning request. The two-argument constructor sets smid and the irds array,
 * which have no setters; irp and protocol info are filled in later. The no-argument constructor
 * leaves every field zero or null.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTIrProtocolInfo;

public class IrLearnAck {
    private int smid;
    private int[] irds;
    private int irp;
    private IoTIrProtocolInfo protocolInfo;

    public IrLearnAck() {
    }

    public IrLearnAck(int smid, int[] irds) {
        this.smid = smid;
        this.irds = irds;
    }

    public int getSmid() {
        return smid;
    }

    public int[] getIrds() {
        return irds;
    }

    public int getIrp() {
        return irp;
    }

    public void setIrp(int irp) {
        this.irp = irp;
    }

    public IoTIrProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    public void setProtocolInfo(IoTIrProtocolInfo protocolInfo) {
        this.protocolInfo = protocolInfo;
    }
}
