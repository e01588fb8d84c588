/*
 * Byte constants for element codes, one for each value from 9 to 22 with no gaps. Each matches the
 * number in its name and fits the signed byte range, so it compares with a raw message byte
 * without a cast.
 */
package jalvelix;

public class ElementCode {
    public static final byte elementCode9 = 9;
    public static final byte elementCode10 = 10;
    public static final byte elementCode11 = 11;
    public static final byte elementCode12 = 12;
    public static final byte elementCode13 = 13;
    public static final byte elementCode14 = 14;
    public static final byte elementCode15 = 15;
    public static final byte elementCode16 = 16;
    public static final byte elementCode17 = 17;
    public static final byte elementCode18 = 18;
    public static final byte elementCode19 = 19;
    public static final byte elementCode20 = 20;
    public static final byte elementCode21 = 21;
    public static final byte elementCode22 = 22;
}
