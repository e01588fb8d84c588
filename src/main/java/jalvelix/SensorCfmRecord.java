/*
 * A mutable record of one sensor rule with plain getters and setters and no checks; the sync
 * checker deletes every stored record of this type and inserts the sensor command list the cloud
 * returns.
 */
package jalvelix;

public class SensorCfmRecord {
    /**
     * smartId and devId are taken as given; nothing checks them for null or empty values.
     */
    private String smartId;
    private String devId;
    private int otherType;
    private int type;
    /**
     * Numeric fields default to 0 until set, so an unset rule index cannot be told apart from a
     * rule index of 0.
     */
    private int ruleIndex;
    private int elm;
    private int elmExt;
    private int condition;
    private int conditionExt;
    private int cfm;
    /**
     * The four array fields start as null, and the setters keep the caller's arrays rather than
     * copies, so editing an array after setting it changes this record.
     */
    private int[] value;
    private int[] valueExt;
    private int[] timeCfg;
    private int[] timeJob;

    public String getSmartId() {
        return smartId;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getOtherType() {
        return otherType;
    }

    public void setOtherType(int otherType) {
        this.otherType = otherType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getElmExt() {
        return elmExt;
    }

    public void setElmExt(int elmExt) {
        this.elmExt = elmExt;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getConditionExt() {
        return conditionExt;
    }

    public void setConditionExt(int conditionExt) {
        this.conditionExt = conditionExt;
    }

    public int getCfm() {
        return cfm;
    }

    public void setCfm(int cfm) {
        this.cfm = cfm;
    }

    public int[] getValue() {
        return value;
    }

    public void setValue(int[] value) {
        this.value = value;
    }

    public int[] getValueExt() {
        return valueExt;
    }

    public void setValueExt(int[] valueExt) {
        this.valueExt = valueExt;
    }

    public int[] getTimeCfg() {
        return timeCfg;
    }

    public void setTimeCfg(int[] timeCfg) {
        this.timeCfg = timeCfg;
    }

    public int[] getTimeJob() {
        return timeJob;
    }

    public void setTimeJob(int[] timeJob) {
        this.timeJob = timeJob;
    }
}
