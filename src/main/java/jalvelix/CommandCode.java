/*
 * Byte constants for the command code that MsgBlockReader reads from byte 9 of a long block;
 * matchesCommandCode accepts only 13, 15 and 16 from this set.
 */
package jalvelix;

public class CommandCode {
    public static final byte commandCode0 = 0;
    public static final byte commandCode1 = 1;
    public static final byte commandCode13 = 13;
    /**
     * Same value as commandCode14, so a switch on the code can list only one of the two as a case
     * label.
     */
    public static final byte commandCode14Alt = 14;
    public static final byte commandCode14 = 14;
    public static final byte commandCode15 = 15;
    public static final byte commandCode16 = 16;
    public static final byte commandCode17 = 17;
    public static final byte commandCode18 = 18;
    public static final byte commandCode19 = 19;
    public static final byte commandCode20 = 20;
    public static final byte commandCode21 = 21;
    public static final byte commandCode22 = 22;
    public static final byte commandCode23 = 23;
    public static final byte commandCode32 = 32;
    public static final byte commandCode33 = 33;
    public static final byte commandCode34 = 34;
}
