/*
 * Named byte tag values; several match tags MsgBlockBuilderBase writes as literals, such as 1, 3
 * and 4 for its hex, UUID and UTF-8 string records, 32 for blobs, -68 for hex string lists, -64
 * and -63 for raw hex and -57 for raw strings.
 */
package jalvelix;

/**
 * Tag codes of the message's TLV records.
 */
public class MsgTagCodes {
    public static final byte TAG_HEX_STRING = 1;
    public static final byte TAG_UUID_PREFIX = 3;
    public static final byte TAG_STRING = 4;
    public static final byte TAG_11 = 11;
    public static final byte TAG_15 = 15;
    public static final byte TAG_32 = 32;
    public static final byte TAG_NEG_68 = -68;
    public static final byte TAG_NEG_64 = -64;
    public static final byte TAG_NEG_63 = -63;
    public static final byte TAG_NEG_62 = -62;
    public static final byte TAG_NEG_61 = -61;
    public static final byte TAG_NEG_60 = -60;
    public static final byte TAG_NEG_59 = -59;
    public static final byte TAG_NEG_58 = -58;
    public static final byte TAG_NEG_57 = -57;
    public static final byte TAG_NEG_16 = -16;
    public static final byte TAG_NEG_3 = -3;
    public static final byte TAG_NEG_1 = -1;
}
