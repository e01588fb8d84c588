/*
 * One command for a target: an int array command, a delay and an integer reversing value. No units
 * or ranges are enforced, and the array is kept by reference.
 */
package rogo.iot.module.rogocore.sdk.entity.smart;

public class IoTTargetCmd {
    private int[] cmd;
    private int delay;
    private int reversing;

    public int[] getCmd() {
        return cmd;
    }

    public void setCmd(int[] cmd) {
        this.cmd = cmd;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getReversing() {
        return reversing;
    }

    public void setReversing(int reversing) {
        this.reversing = reversing;
    }
}
