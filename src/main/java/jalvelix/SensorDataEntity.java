/*
 * A sample record for one device that the constructor opens with a device id and start time; every
 * other field is filled in by setters afterwards.
 */
package jalvelix;

public class SensorDataEntity {
    private String devId;
    private long startTime;
    private int elm;
    private int attr;
    private int cp;
    private int pp;
    private int year;
    private int day;
    /**
     * Null until setData; the array passed in is kept itself rather than copied, so later edits to
     * it show here.
     */
    private int[] data;

    /**
     * Only devId and startTime are set here; elm, attr, cp, pp, year and day stay 0 until their
     * setters run.
     */
    public SensorDataEntity(String devId, long startTime) {
        this.devId = devId;
        this.startTime = startTime;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getElm() {
        return elm;
    }

    public void setElm(int elm) {
        this.elm = elm;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public int getCp() {
        return cp;
    }

    public void setCp(int cp) {
        this.cp = cp;
    }

    public int getPp() {
        return pp;
    }

    public void setPp(int pp) {
        this.pp = pp;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int[] getData() {
        return data;
    }

    public void setData(int[] data) {
        this.data = data;
    }
}
