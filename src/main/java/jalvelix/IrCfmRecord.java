/*
 * Plain record of one IR command entry, tied to a smart record by smartId and to a target by
 * targetId. It carries cfm and filter integers and commands keyed by integer. Its fields are set
 * only through the setters, or by Gson when GetIrCfmListRequest parses a reply.
 */
package jalvelix;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;

public class IrCfmRecord {
    /**
     * LocalStore reads smartId and targetId by field name for the smartId,targetId lookup, so
     * renaming either field breaks those lookups.
     */
    private String smartId;
    private String targetId;
    private int cfm;
    private int filter;
    private HashMap<Integer, IoTTargetCmd> cmds;

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getCfm() {
        return cfm;
    }

    public void setCfm(int cfm) {
        this.cfm = cfm;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public HashMap<Integer, IoTTargetCmd> getCmds() {
        return cmds;
    }

    public void setCmds(HashMap<Integer, IoTTargetCmd> cmds) {
        this.cmds = cmds;
    }
}
