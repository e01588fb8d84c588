/*
 * Decodes a byte buffer inherited from MsgBlockBase as a stream of tagged items, moving a cursor
 * (readPos) and a count of unread bytes (remaining) forward together. Each public readXxxTagN
 * method checks that the byte under the cursor equals its tag. Only then does it call a private
 * layout reader, such as a one-byte-length hex string, a two-byte-length byte array or a
 * length-prefixed array of unsigned shorts; on a mismatch it returns null, 0, false or -1 without
 * moving. Two synchronized entry points walk repeated name/value pairs whose names are tag-40
 * strings: fillFieldsFrom writes the values into annotated fields by reflection, and
 * dispatchParams hands them to a ParamSink chosen by value tag. Feature descriptors under tag 41
 * are decoded into IoTFeatureInfo.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTFeatureInfo;
import rogo.iot.module.platform.invoking.IoTInvokingProperty;
import rogo.iot.module.platform.invoking.IoTInvokingValue;
import rogo.iot.module.utils.ByteUtil;
import rogo.iot.module.utils.StringUtil;

/**
 * Reads tagged values from the data buffer of a message block.
 */
public abstract class MsgBlockReader2 extends MsgBlockBase{

    /**
     * Receiver for dispatchParams, with one callback per decoded value, named by the tag-40
     * parameter name read just before it. Tags 5 and 6 both arrive through onInt, and a boolean is
     * true only for a value byte of 1. onIntMap is only called with keyType 0, for a map of
     * unsigned-short keys to int arrays. String and array arguments can be null when a declared
     * length exceeds the unread bytes.
     */
    public interface ParamSink {
        void onBoolean(String paramName, boolean value);
        void onInt(String paramName, int value);
        void onLong(String paramName, long value);
        void onString(String paramName, String value);
        void onStringArray(String paramName, String[] value);
        void onBytes(String paramName, byte[] value);
        void onIntArray(String paramName, int[] value);
        void onLongArray(String paramName, long[] value);
        void onIntMap(String paramName, int keyType, Map<?,?> value);
    }


    /**
     * Number of unread bytes from readPos onward; every read lowers it by exactly as much as
     * readPos grows, and every tag check tests it before indexing data. The skip methods do not
     * check it, so it can go negative, after which every guarded read returns its empty result.
     */
    protected int remaining;
    /**
     * Index in data of the next byte to read; tag checks inspect data[readPos] without consuming
     * it.
     */
    protected int readPos;

    public MsgBlockReader2(){
    }

    /**
     * Looks at the next tag without consuming it; 0 comes back both for an empty stream and for a
     * stored 0 byte.
     */
    public byte peekTag() {
        if (remaining > 0) {
            return data[readPos];
        }
        return 0;
    }
    /**
     * Tag 9, a one-byte length, then that many raw bytes; for example 09 03 aa bb cc gives a
     * three-byte array and advances five bytes.
     */
    public byte[] readBytesTag9() {
        if (remaining > 0 && data[readPos] == 9) {
            return readBytesByteLen();
        }
        return null;
    }
    /**
     * Requires at least two bytes because the layout after the tag begins with a two-byte length.
     */
    public byte[] readBytesTagMinus32() {
        if (remaining > 1 && data[readPos] == -32) {
            return readBytesPrefixedAlt();
        }
        return null;
    }
    /**
     * Tags -57, -56 and -31 share one layout: tag, unsigned two-byte length, then that many bytes
     * turned into a String with the platform default charset.
     */
    public String readStringTagMinus57() {
        if (remaining > 1 && data[readPos] == -57) {
            return readLenString();
        }
        return null;
    }
    public String readStringTagMinus56() {
        if (remaining > 1 && data[readPos] == -56) {
            return readLenString();
        }
        return null;
    }
    public String readStringTagMinus31() {
        if (remaining > 1 && data[readPos] == -31) {
            return readLenString();
        }
        return null;
    }
    /**
     * Tag -30 with a two-byte length; the bytes come back as lowercase hex, two characters per
     * byte.
     */
    public String readHexStringTagMinus30() {
        if (remaining > 1 && data[readPos] == -30) {
            return readHexStringShortLen();
        }
        return null;
    }
    public String readHexStringTag1() {
        if (remaining > 0 && data[readPos] == 1) {
            return readHexStringByteLen();
        }
        return null;
    }
    public String readRawStringTag2() {
        if (remaining > 0 && data[readPos] == 2) {
            return readRawString();
        }
        return null;
    }
    /**
     * Tag 4 can be read either as a string here or as bytes by readBytesTag4, with the same
     * one-byte-length layout, so the caller picks the interpretation.
     */
    public String readRawStringTag4() {
        if (remaining > 0 && data[readPos] == 4) {
            return readRawString();
        }
        return null;
    }
    public byte[] readBytesTag4() {
        if (remaining > 0 && data[readPos] == 4) {
            return readBytesByteLen();
        }
        return null;
    }
    /**
     * Reads the same tag-3 layout as readHexStringTag3 and passes the hex text to
     * StringUtil.getUuidFromStringWithoutDash.
     */
    public String readUuidTag3() {
        if (remaining > 0 && data[readPos] == 3) {
            return StringUtil.getUuidFromStringWithoutDash(readHexStringByteLen());
        }
        return null;
    }
    public String readHexStringTag3() {
        if (remaining > 0 && data[readPos] == 3) {
            return readHexStringByteLen();
        }
        return null;
    }
    /**
     * Consumes the tag, one skipped byte and a single value byte, three bytes in all.
     * readShortTag5 reads the same tag as a two-byte value instead, so the caller must know which
     * form is present.
     */
    public boolean readBooleanTag5() {
        if (remaining > 0 && data[readPos] == 5) {
            skipTwoBytes();
            byte b = readByte();
            return b == 1;
        }
        return false;
    }
    /**
     * Returns -1 when the tag matches but fewer than two bytes follow the skipped pair, because
     * readUShort reports short data that way; a tag mismatch gives 0.
     */
    public int readShortTag5() {
        if (remaining > 0 && data[readPos] == 5) {
            skipTwoBytes();
            return readUShort();
        }
        return 0;
    }
    /**
     * Tag, one skipped byte and a four-byte big-endian int, six bytes in all; too few bytes after
     * the skip give 0, with the skip already applied.
     */
    public int readIntTag6() {
        if (remaining > 0 && data[readPos] == 6) {
            skipTwoBytes();
            return readInt();
        }
        return 0;
    }
    /**
     * Tag, one skipped byte and an eight-byte big-endian long; short data gives -1.
     */
    public long readLongTag7() {
        if (remaining > 0 && data[readPos] == 7) {
            skipTwoBytes();
            return readLong();
        }
        return 0;
    }
    /**
     * Chooses the layout from the tag itself: 32 is hex, 33 is a UUID built from hex and 34 is a
     * raw string; any other tag returns null without moving.
     */
    public String readStringByTag() {
        if (remaining > 0) {
            byte typeB = data[readPos];
            if (typeB == 32) {
                return readHexStringByteLen();
            } else if (typeB == 33) {
                return StringUtil.getUuidFromStringWithoutDash(readHexStringByteLen());
            } else if (typeB == 34) {
                return readRawString();
            }
            return null;
        }
        return null;
    }
    public String readHexStringTag37() {
        if (remaining > 0 && data[readPos] == 37) {
            return readHexStringByteLen();
        }
        return null;
    }
    /**
     * Tags 64, 80 and 5 share the layout of tag, skipped byte and unsigned short.
     */
    public int readShortTag64() {
        if (remaining > 0 && data[readPos] == 64) {
            skipTwoBytes();
            return readUShort();
        }
        return 0;
    }
    public int readIntTag65() {
        if (remaining > 0 && data[readPos] == 65) {
            skipTwoBytes();
            return readInt();
        }
        return 0;
    }
    /**
     * Tag 65 is also read as an int by readIntTag65; this variant treats it as a one-byte byte
     * count followed by unsigned shorts.
     */
    public int[] readIntArrayTag65() {
        if (remaining > 0 && data[readPos] == 65) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag66() {
        if (remaining > 0 && data[readPos] == 66) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag68() {
        if (remaining > 0 && data[readPos] == 68) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Reads tag 68, a one-byte byte count len, then len/2 two-byte entries. The first two entries
     * are plain unsigned shorts, and every later entry reuses the first entry's two bytes as its
     * high half. A len of 1 to 3, or too few bytes, returns null after the tag and length are
     * consumed; a len of 0 still reads up to four more bytes and returns null.
     */
    public int[] readIntArrayTag68Packed() {
        if (remaining > 0 && data[readPos] == 68) {
            skipLengthByte();
            int len = readUnsignedByte();
            // (len/2)*2 bytes is exactly what the first two entries plus the loop consume, so the
            // loop can index data directly without its own bounds test.
            if (len > 0 && (len < 4 || remaining < (len / 2) * 2)) {
                return null;
            }
            //special packing method
            byte b1 = readByte();
            byte b2 = readByte();
            int value1 = ByteUtil.getUShort(b1,b2);
            int value2 = readUShort();
            int[] val = null;
            if(len>0){
                val = new int[len/2];
                val[0] = value1;
                val[1] = value2;
                for(int i = 2;i<len/2;i++){
                    byte b5 = data[readPos];
                    readPos++;
                    remaining--;
                    byte b6 = data[readPos];
                    readPos++;
                    remaining--;
                    // With len 8 and bytes 00 01 00 02 00 03 00 04, the third entry is 0x00010003
                    // = 65539 and the fourth 65540, both taking 00 01 as high bytes. b1 goes into
                    // the top byte unmasked, so its sign carries into the entry.
                    val[i] = ((b1) << 24) | ((b2 & 0xff) << 16) | ((b5 & 0xff) << 8) | (b6 & 0xff);
                }
            }
            return val;
        }
        return null;
    }
    public int[] readIntArrayTag69() {
        if (remaining > 0 && data[readPos] == 69) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag70() {
        if (remaining > 0 && data[readPos] == 70) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus115() {
        if (remaining > 0 && data[readPos] == -115) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag67() {
        if (remaining > 0 && data[readPos] == 67) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Accepts the same tag and decodes in the same way as readIntArrayTag70.
     */
    public int[] readIntArrayTag70Second() {
        if (remaining > 0 && data[readPos] == 70) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus124() {
        if (remaining > 0 && data[readPos] == -124) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus123() {
        if (remaining > 0 && data[readPos] == -123) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int readShortTag80() {
        if (remaining > 0 && data[readPos] == 80) {
            skipTwoBytes();
            return  readUShort();
        }
        return 0;
    }
    public int[] readIntArrayTag84() {
        if (remaining > 0 && data[readPos] == 84) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag94() {
        if (remaining > 0 && data[readPos] == 94) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag93() {
        if (remaining > 0 && data[readPos] == 93) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag95() {
        if (remaining > 0 && data[readPos] == 95) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus122() {
        if (remaining > 0 && data[readPos] == -122) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Tags -121, -114, 113 and 98 all use the tag, one-byte length, raw bytes layout.
     */
    public byte[] readBytesTagMinus121() {
        if (remaining > 0 && data[readPos] == -121) {
            return readBytesByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus118() {
        if (remaining > 0 && data[readPos] == -118) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag81() {
        if (remaining > 0 && data[readPos] == 81) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag82() {
        if (remaining > 0 && data[readPos] == 82) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag83() {
        if (remaining > 0 && data[readPos] == 83) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag71() {
        if (remaining > 0 && data[readPos] == 71) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag72() {
        if (remaining > 0 && data[readPos] == 72) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag100() {
        if (remaining > 0 && data[readPos] == 100) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag101() {
        if (remaining > 0 && data[readPos] == 101) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag106() {
        if (remaining > 0 && data[readPos] == 106) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag112() {
        if (remaining > 0 && data[readPos] == 112) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public byte[] readBytesTag113() {
        if (remaining > 0 && data[readPos] == 113) {
            return readBytesByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag114() {
        if (remaining > 0 && data[readPos] == 114) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag115() {
        if (remaining > 0 && data[readPos] == 115) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag122() {
        if (remaining > 0 && data[readPos] == 122) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag123() {
        if (remaining > 0 && data[readPos] == 123) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Same layout as readLongTag7, under tag 124.
     */
    public long readLongTag124() {
        if (remaining > 0 && data[readPos] == 124) {
            skipTwoBytes();
            return readLong();
        }
        return 0;
    }
    public byte[] readBytesTagMinus114() {
        if (remaining > 0 && data[readPos] == -114) {
            return readBytesByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag125() {
        if (remaining > 0 && data[readPos] == 125) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag126() {
        if (remaining > 0 && data[readPos] == 126) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus113() {
        if (remaining > 0 && data[readPos] == -113) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Tags -112 and -111 use the same one-byte-length string layout as tag 2.
     */
    public String readStringTagMinus112() {
        if (remaining > 0 && data[readPos] == -112) {
            return readRawString();
        }
        return null;
    }
    public String readStringTagMinus111() {
        if (remaining > 0 && data[readPos] == -111) {
            return readRawString();
        }
        return null;
    }
    public int[] readIntArrayTagMinus109() {
        if (remaining > 0 && data[readPos] == -109) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus106() {
        if (remaining > 0 && data[readPos] == -106) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus105() {
        if (remaining > 0 && data[readPos] == -105) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Skips the tag and the two bytes after it, reads a sub-type byte and decodes only sub-type
     * 10; other sub-types return null after four bytes have been consumed. The first list row
     * holds a two-byte count of unsigned shorts, written as decimal strings. Each following row is
     * {index1, index2, text}, where text joins ByteUtil.getBinary of index2 - index1 + 1 bytes.
     */
    public ArrayList<String[]> readTableTagMinus64() {
        if (remaining > 0 && data[readPos] == -64) {
            //skip the 0xC0 tag and the two bytes after it
            skipBytes(3);
            byte subType = readByte();
            ArrayList<String[]> list = new ArrayList<>();
            if(subType == 10){
                int num = readUShort();
                String[] row = new String[num];
                for(int i = 0;i<num;i++){
                    int val = readUShort();
                    row[i] = (val+"");
                }
                list.add(row);

                int rows = readUnsignedByte();
                for(int i = 0;i<rows;i++){
                    String[] row1 = new String[3];
                    int index1 = readUShort();
                    int index2 = readUShort();
                    int diff = index2 - index1;
                    String value = "";
                    // For index1 3 and index2 5, diff is 2 and three bytes are read; when index2
                    // is below index1, no bytes are read and the text stays empty.
                    for(int j = 0;j<=diff;j++){
                        byte b = readByte();
                        String valueB = ByteUtil.getBinary(b);
                        value = value+valueB;
                    }
                    row1[0] = String.valueOf(index1);
                    row1[1] = String.valueOf(index2);
                    row1[2] = value;
                    list.add(row1);
                }
                return list;
            }
        }
        return null;
    }
    /**
     * Tag -63 is stepped over by skipLengthByte, then a two-byte length is read; len is negative
     * only when readUShort found fewer than two bytes.
     */
    public byte[] readBytesTagMinus63() {
        if (remaining > 0 && data[readPos] == -63) {
            skipLengthByte();
            int len = readUShort();
            if (len < 0 || remaining < len) {
                return null;
            }
            byte[] val = new byte[len];
            for(int i = 0;i<len;i++){
                val[i] = readByte();
            }
            return val;
        }
        return null;
    }
    public int[] readIntArrayTag90() {
        if (remaining > 0 && data[readPos] == 90) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag91() {
        if (remaining > 0 && data[readPos] == 91) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag87() {
        if (remaining > 0 && data[readPos] == 87) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag96() {
        if (remaining > 0 && data[readPos] == 96) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag97() {
        if (remaining > 0 && data[readPos] == 97) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public byte[] readBytesTag98() {
        if (remaining > 0 && data[readPos] == 98) {
            return readBytesByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus126() {
        if (remaining > 0 && data[readPos] == -126) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus125() {
        if (remaining > 0 && data[readPos] == -125) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTagMinus127() {
        if (remaining > 0 && data[readPos] == -127) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Tags -48, -47 and -46 all decode as tag, two-byte length and raw bytes, so the returned
     * array does not tell which tag was present.
     */
    public byte[] readBytesTagMinus48Group() {
        if (remaining <= 0) {
            return null;
        }
        //-48,-47,-46
        switch (data[readPos]) {
            case -48:
            case -47:
            case -46:
                return readBytesPrefixedAlt();
            default:
                return null;
        }
    }
    public int[] readIntArrayTagMinus128() {
        if (remaining > 0 && data[readPos] == -128) {
            return readIntArrayByteLen();
        }
        return null;
    }
    public int[] readIntArrayTag127() {
        if (remaining > 0 && data[readPos] == 127) {
            return readIntArrayByteLen();
        }
        return null;
    }
    /**
     * Unlike the other fixed-width readers, this one returns -1 on a tag mismatch, the same value
     * readUShort gives for short data.
     */
    public int readIntTag38() {
        if (remaining > 0 && data[readPos] == 38) {
            skipTwoBytes();
            return readUShort();
        }
        return -1;
    }
    public String readStringTag39() {
        if (remaining > 0 && data[readPos] == 39) {
            return readRawString();
        }
        return null;
    }
    /**
     * A parameter name is tag 40 with a one-byte length; a null here is what ends the name/value
     * loops in fillFieldsFrom and dispatchParams.
     */
    public String readParamName() {
        if (remaining > 0 && data[readPos] == 40) {
            return readRawString();
        }
        return null;
    }
    
    /**
     * Maps each field declared on the value's own class that carries IoTInvokingProperty to the
     * annotation's value, then reads name/value pairs until no tag-40 name is next. Each value's
     * tag must suit the Java type of the named field. An unknown name, a mismatched tag or any
     * exception returns false, with the cursor left where it stopped and earlier fields already
     * set. A null argument returns true without reading.
     */
    public synchronized boolean fillFieldsFrom(IoTInvokingValue invokingParams) {
        if (invokingParams == null) {
            return true;
        }
        // fieldsByName is shared across calls, so it is cleared first; synchronized keeps
        // concurrent calls from mixing mappings or cursor moves.
        fieldsByName.clear();
        Field[] declaredFields = invokingParams.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            // getDeclaredFields leaves out inherited fields. If two fields share an annotation
            // value, the one enumerated later wins, and the reflection API does not fix that
            // order.
            IoTInvokingProperty ip = field.getDeclaredAnnotation(propertyType);
            if (ip != null) {
                fieldsByName.put(ip.value(), field);
            }
        }

        String key = readParamName();
        while (key != null) {
            ILogR.D(logTag, "FeatureAddonMethodParams", key);
            try {
                // A name with nothing after it is accepted: the loop just asks for the next name,
                // which is null at the end.
                if (remaining > 0) {
                    Field field = fieldsByName.get(key);
                    if (field == null) {
                        ILogR.D(logTag, "FeatureAddonMethodParams:notfound", key);
                        return false;
                    }

                    // Lets private annotated fields be written; otherwise setInt and set would
                    // throw IllegalAccessException, which the catch turns into false.
                    field.setAccessible(true);
                    Class<?> clazz = field.getType();
                    // int fields take tag 6 (four-byte value) or tag 5 (two-byte unsigned value),
                    // each after a skipped byte pair that includes the tag.
                    if (clazz == intType) {
                        if (data[readPos] == 6) {
                            skipTwoBytes();
                            field.setInt(invokingParams, readInt());
                        } else if (data[readPos] == 5) {
                            skipTwoBytes();
                            field.setInt(invokingParams, readUShort());
                        } else {
                            return false;
                        }
                    } else if (clazz == longType) {
                        if (data[readPos] == 7) {
                            skipTwoBytes();
                            field.setLong(invokingParams, readLong());
                        } else {
                            return false;
                        }
                    } else if (clazz == booleanType) {
                        if (data[readPos] == 8) {
                            skipTwoBytes();
                            field.setBoolean(invokingParams, readByte() == 1);
                        } else {
                            return false;
                        }
                    } else if (clazz == stringType) {
                        if (data[readPos] == -31) {
                            field.set(invokingParams, readLenString());
                        } else if (data[readPos] == -30) {
                            field.set(invokingParams, readHexStringTagMinus30());
                        } else {
                            return false;
                        }
                    } else if (clazz == byteArrayType) {
                        if (data[readPos] == -26) {
                            field.set(invokingParams, readBytesPrefixed());
                        } else {
                            return false;
                        }
                    } else if (clazz == intArrayType) {
                        // Tag -24 gives four-byte ints and tag -25 two-byte unsigned values, both
                        // after a two-byte byte count.
                        if (data[readPos] == -24) {
                            field.set(invokingParams, readIntArrayIntLen());
                        } else if (data[readPos] == -25) {
                            field.set(invokingParams, readIntArrayShortLen());
                        } else {
                            return false;
                        }
                    } else if (clazz == longArrayType) {
                        if (data[readPos] == -23) {
                            field.set(invokingParams, readLongArrayLen());
                        } else {
                            return false;
                        }
                    } else if (clazz == stringArrayType) {
                        // Layout is tag, skipped byte, one-byte element count, then each element
                        // as its own tag -31 item (or tag -30 hex item below). An element with
                        // another tag is stored as null and not consumed, so every later element
                        // also comes back null.
                        if (data[readPos] == -69) {
                            skipTwoBytes();
                            int len = readUnsignedByte();
                            String[] val = new String[len];
                            for (int i = 0; i < len; i++) {
                                val[i] = readStringTagMinus31();
                            }
                            field.set(invokingParams, val);
                        } else if (data[readPos] == -68) {
                            skipTwoBytes();
                            int len = readUnsignedByte();
                            String[] val = new String[len];
                            for (int i = 0; i < len; i++) {
                                val[i] = readHexStringTagMinus30();
                            }
                            field.set(invokingParams, val);
                        } else  {
                            return false;
                        }
                    } else {
                        // Any other field type is tried as a map: tag -67, skipped byte, one-byte
                        // entry count and one-byte map type, of which only 0x13 is understood.
                        ILogR.D(logTag, "FeatureAddonMethodParams:clazz", clazz, String.format("%02x", data[readPos]));
                        if (data[readPos] == -67) {
                            skipTwoBytes();
                            int totalNum = readUnsignedByte();
                            int type = readUnsignedByte();
                            switch (type) {
                                case 0x13:
                                    Map<Integer,int[]> m0x13 = new HashMap<>();
                                    for (int loop = 0; loop < totalNum; loop++) {
                                        // Each 0x13 entry is a tag-5 unsigned-short key followed
                                        // by a two-byte-length array of unsigned shorts; a key
                                        // whose tag is not 5 becomes 0. field.set throws
                                        // IllegalArgumentException when the field cannot hold a
                                        // HashMap, and that ends in false.
                                        int _intKey = readShortTag5();
                                        int[] ints = readIntArrayShortLen();
                                        m0x13.put(_intKey, ints);
                                    }
                                    field.set(invokingParams, m0x13);
                                    ILogR.D(logTag, "FeatureAddonMethodParams:read MAP__SHORT_SHORTARRAY success");
                                    break;
                                default:
                                    return false;
                            }
                        } else {
                            return false;
                        }
                    }

                }
                key = readParamName();
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tag passed to every ILogR.D call in this class.
     */
    private final String logTag = "MsgBlockReader";
    /**
     * These type tokens are compared by identity with Field.getType, so only exact types match; an
     * Integer or List field falls through to the map branch.
     */
    private final static Class<?> intType = int.class;
    private final static Class<?> longType = long.class;
    private final static Class<?> booleanType = boolean.class;
    private final static Class<?> stringType = String.class;
    private final static Class<?> intArrayType = (new int[0]).getClass();
    private final static Class<?> longArrayType = (new long[0]).getClass();
    private final static Class<?> stringArrayType = (new String[0]).getClass();
    private final static Class<?> byteArrayType = (new byte[0]).getClass();
    private final static Class<?> mapType = Map.class;
    private final static Class<?> hashMapType = HashMap.class;
    
    private final static Class<IoTInvokingProperty> propertyType = IoTInvokingProperty.class;
    
    /**
     * Maps annotation value to field for the object being filled; it is rebuilt at the start of
     * each fillFieldsFrom call.
     */
    private final HashMap<String, Field> fieldsByName = new HashMap<>();

    /**
     * Runs the same name/value loop as fillFieldsFrom, but chooses the decoder from the value tag
     * alone, so any name is accepted and nothing is checked against a target type. An unknown tag,
     * or an exception from a decoder or the sink, logs and returns false after the earlier
     * callbacks have already run.
     */
    public synchronized boolean dispatchParams(ParamSink sink) {
        String key = readParamName();
        while (key != null) {
            ILogR.D(logTag, "FeatureAddonMethodParams", key);
            try {
                if (remaining > 0) {
                    ILogR.D(logTag, "FeatureAddonMethodParams", String.format("%02x", data[readPos]));
                    switch (data[readPos]) {
                        case 5:
                            skipTwoBytes();
                            sink.onInt(key, readUShort());
                            break;
                        case 6:
                            skipTwoBytes();
                            sink.onInt(key, readInt());
                            break;
                        case 7:
                            skipTwoBytes();
                            sink.onLong(key, readLong());
                            break;
                        // Tag 8 is the boolean form: tag, skipped byte and one value byte, true
                        // only for 1.
                        case 8:
                            skipTwoBytes();
                            sink.onBoolean(key, readByte() == 1);
                            break;
                        case -26:
                            sink.onBytes(key, readBytesPrefixed());
                            break;
                        case -31:
                            sink.onString(key, readLenString());
                            break;
                        case -30:
                            sink.onString(key, readHexStringTagMinus30());
                            break;
                        case -25:
                            sink.onIntArray(key, readIntArrayShortLen());
                            break;
                        case -24:
                            sink.onIntArray(key, readIntArrayIntLen());
                            break;
                        case -23:
                            sink.onLongArray(key, readLongArrayLen());
                            break;
                        case -69:
                            skipTwoBytes();
                            int len = readUnsignedByte();
                            String[] val = new String[len];
                            for (int i = 0; i < len; i++) {
                                val[i] = readStringTagMinus31();
                            }
                            sink.onStringArray(key, val);
                            break;
                        case -68:
                            skipTwoBytes();
                            len = readUnsignedByte();
                            val = new String[len];
                            for (int i = 0; i < len; i++) {
                                val[i] = readHexStringTagMinus30();
                            }
                            sink.onStringArray(key, val);
                            break;
                        default:
                            // Same 0x13 map layout as in fillFieldsFrom, delivered with keyType 0;
                            // any other map type or tag stops the loop with false.
                            if (data[readPos] == -67) {
                                skipTwoBytes();
                                int totalNum = readUnsignedByte();
                                int type = readUnsignedByte();
                                switch (type) {
                                    case 0x13:
                                        Map<?, ?> m0x13 = new HashMap<>();
                                        for (int loop = 0; loop < totalNum; loop++) {
                                            int _intKey = readShortTag5();
                                            int[] ints = readIntArrayShortLen();
                                            ((HashMap) m0x13).put(_intKey, ints);
                                        }
                                        sink.onIntMap(key, 0, m0x13);
                                        break;
                                    default:
                                        return false;
                                }
                            } else {
                                return false;
                            }
                    }
                }
                key = readParamName();
            } catch (Exception e) {
                ILogR.D(logTag, "readCheckBlock_FeatureParamValues__To_ReadingCallback", e.getMessage());
                return false;
            }
        }
        return true;
    }
    /**
     * Tag 41, then a one-byte count covering a two-byte id, two status bytes and the name, then an
     * optional tag-4 description. For count 9 the name takes 5 bytes. A count below 4, or beyond
     * the unread bytes, returns false after the tag and count were consumed and leaves info
     * untouched.
     */
    public boolean readFeatureInfoInto(IoTFeatureInfo info) {
        if (remaining > 0 && data[readPos] == 41) {
            skipTag();
            int appBlockBytesCount = readUnsignedByte();
            int featureBlockBytesCount = appBlockBytesCount - 4;
            if (featureBlockBytesCount < 0 || remaining < appBlockBytesCount) {
                return false;
            }

            int id = readUShort();
            int loadStatus = readUnsignedByte();
            int activeStatus = readUnsignedByte();
            byte[] nameBytes = new byte[featureBlockBytesCount];
            for (int i = 0; i < featureBlockBytesCount; ++i) {
                nameBytes[i] = readByte();
            }
            // Decoded with the platform default charset, as in readRawString.
            String name = new String(nameBytes);
            info.setId(id);
            info.setLoadStatus(loadStatus);
            info.setActiveStatus(activeStatus);
            info.setName(name);

            // A missing tag-4 description sets desc to null.
            String desc = readRawStringTag4();
            info.setDesc(desc);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Same layout and checks as readFeatureInfoInto, but builds a new IoTFeatureInfo and returns
     * null where that method returns false.
     */
    public IoTFeatureInfo readFeatureInfo() {
        if (remaining > 0 && data[readPos] == 41) {
            skipTag();
            int appBlockBytesCount = readUnsignedByte();
            int featureBlockBytesCount = appBlockBytesCount - 4;
            if (featureBlockBytesCount < 0 || remaining < appBlockBytesCount) {
                return null;
            }

            int id = readUShort();
            int loadStatus = readUnsignedByte();
            int activeStatus = readUnsignedByte();
            byte[] nameBytes = new byte[featureBlockBytesCount];
            for (int i = 0; i < featureBlockBytesCount; ++i) {
                nameBytes[i] = readByte();
            }
            String name = new String(nameBytes);
            IoTFeatureInfo info = new IoTFeatureInfo(id, name, loadStatus, activeStatus);

            String desc = readRawStringTag4();
            info.setDesc(desc);

            return info;
        } else {
            return null;
        }
    }

    //readBytes
    public byte readByte() {
        // At the end of the data this returns 0 without moving, which callers cannot tell apart
        // from a stored 0 byte.
        if (remaining > 0) {
            byte result = data[readPos];
            readPos++;
            remaining--;
            return result;
        }
        return 0;
    }
    /**
     * Masks the byte into 0..255, so lengths read through it are never negative; at the end of the
     * data it gives 0.
     */
    public int readUnsignedByte() {
        return toUnsigned(readByte());
    }
    /**
     * Returns -1 and leaves the cursor unchanged when fewer than two bytes remain; the
     * two-byte-length readers use that -1 to return null.
     */
    public int readUShort() {
        int result = 0;
        if (remaining > 1) {
            result = readUShortAt(readPos);
            readPos += 2;
            remaining = remaining - 2;
        } else {
            result = -1;
        }
        return result;
    }
    /**
     * Two bytes as lowercase hex, so 12 ab gives "12ab"; an empty string comes back when fewer
     * than two bytes remain.
     */
    public String readStringShort() {
        String result = "";
        if (remaining > 1) {
            result = hexStringAt(readPos, 2);
            readPos += 2;
            remaining -= 2;
        }
        return result;
    }
    public byte[] readBytesShort() {
        byte[] result = null;
        if (remaining > 1) {
            result = copyBytes(readPos, 2);
            readPos += 2;
            remaining -= 2;
        }
        return result;
    }
    /**
     * Big-endian through toInt; 0 when fewer than four bytes remain, the same as a stored 0.
     */
    public int readInt() {
        int result = 0;
        if (remaining > 3) {
            result = toInt(data[readPos], data[readPos + 1], data[readPos + 2],
                    data[readPos + 3]);
            readPos += 4;
            remaining -= 4;
        }
        return result;
    }
    /**
     * Big-endian through bytesToLong; -1 when fewer than eight bytes remain.
     */
    public long readLong() {
        long result = 0;
        if (remaining > 7) {
            byte[] r = copyBytes(readPos, 8);
            readPos += 8;
            remaining -= 8;
            result = bytesToLong(r);
        } else {
            result = -1;
        }
        return result;
    }

    public int remainingCount() {
        return remaining;
    }
    /**
     * Reads num unsigned shorts with no tag or length prefix; returns null, consuming nothing, for
     * num of 0 or less or when 2*num bytes are not available.
     */
    public int[] readIntArrayOfCount(int num) {
        if (num <= 0) {
            return null;
        }
        if (remaining < num * 2) {
            return null;
        }

        int[] val = new int[num];
        for (int i = 0; i < val.length; i++) {
            val[i] = readUShort();
        }
        return val;
    }

    //readBytesPrefixedX
    private String readRawString() {
        // Steps over the tag the caller already checked, reads a one-byte length, then returns the
        // bytes as a String. Returns null when the length exceeds the unread bytes, after the tag
        // and length were consumed.
        skipTag();
        int len = readUnsignedByte();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            String val = new String(copyBytes(readPos, len));
            readPos += len;
            remaining -= len;
            return val;
        } else {
            return null;
        }
    }
    /**
     * Like readRawString but with a two-byte length, so up to 65535 bytes; -1 from readUShort
     * means the length itself was missing.
     */
    private String readLenString() {
        skipTag();
        int len = readUShort();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            String val = readStringAt(readPos, len);
            readPos += len;
            remaining = remaining - len;
            return val;
        } else {
            return null;
        }
    }
    private String readHexStringShortLen() {
        skipTag();
        int len = readUShort();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            // Builds the text byte by byte, so 0a ff gives "0aff"; a zero length gives an empty
            // string.
            String val = "";
            byte[] bytes = copyBytes(readPos, len);
            for (byte b : bytes) {
                val = val + String.format("%02x", b);
            }
            readPos += len;
            remaining -= len;
            return val;
        } else {
            return null;
        }
    }
    private String readHexStringByteLen() {
        skipTag();
        int len = readUnsignedByte();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            String val = "";
            byte[] bytes = copyBytes(readPos, len);
            for (byte b : bytes) {
                val = val + String.format("%02x", b);
            }
            readPos += len;
            remaining -= len;
            return val;
        } else {
            return null;
        }
    }
    private byte[] readBytesByteLen() {
        skipTag();
        int len = readUnsignedByte();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            byte[] val = new byte[len];
            for (int i = 0; i < val.length; i++) {
                val[i] = data[readPos];
                readPos += 1;
                remaining -= 1;
            }
            return val;
        } else {
            return null;
        }
    }
    /**
     * Decodes a one-byte byte count as count/2 unsigned shorts: count 6 gives three values, while
     * count 5 gives two and leaves its last byte for the next item.
     */
    private int[] readIntArrayByteLen() {
        skipTag();
        int len = readUnsignedByte();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            int[] r = new int[len / 2];
            for (int i = 0; i < len / 2; ++i) {
                int bytes = readUShortAt(readPos);
                readPos += 2;
                remaining -= 2;
                r[i] = bytes;
            }
            return r;
        } else {
            return null;
        }
    }
    /**
     * readBytesPrefixed and readBytesPrefixedAlt read the same layout: tag, two-byte length, raw
     * bytes.
     */
    private byte[] readBytesPrefixed() {
        skipTag();
        int len = readUShort();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            byte[] val = new byte[len];
            for (int i = 0; i < val.length; i++) {
                val[i] = data[readPos];
                readPos += 1;
                remaining = remaining - 1;
            }
            return val;
        } else {
            return null;
        }
    }
    private byte[] readBytesPrefixedAlt() {
        skipTag();
        int len = readUShort();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            byte[] byteArray = new byte[len];
            for (int i = 0; i < byteArray.length; i++) {
                byteArray[i] = data[readPos];
                readPos += 1;
                remaining = remaining - 1;
            }
            return byteArray;
        } else {
            return null;
        }
    }
    /**
     * Decodes a two-byte byte count as count/2 unsigned shorts; an odd last byte stays unread, as
     * in readIntArrayByteLen.
     */
    private int[] readIntArrayShortLen() {
        skipTag();
        int len = readUShort();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            int[] val = new int[len / 2];
            for (int i = 0; i < len / 2; ++i) {
                int h = readUShortAt(readPos);
                readPos += 2;
                remaining -= 2;
                val[i] = h;
            }
            return val;
        } else {
            return null;
        }
    }
    /**
     * Decodes a two-byte byte count as count/4 ints through ByteUtil.bytesToInt; bytes beyond a
     * multiple of four stay unread.
     */
    private int[] readIntArrayIntLen() {
        skipTag();
        int len = readUShort();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            int[] val = new int[len / 4];
            for (int i = 0; i < len / 4; ++i) {
                int h = readIntAt(readPos);
                readPos += 4;
                remaining -= 4;
                val[i] = h;
            }
            return val;
        } else {
            return null;
        }
    }
    /**
     * Decodes a two-byte byte count as count/8 longs through ByteUtil.bytesToULong.
     */
    private long[] readLongArrayLen() {
        skipTag();
        int len = readUShort();
        if (len == -1) {
            return null;
        }
        if (remaining >= len) {
            long[] val = new long[len / 8];
            for (int i = 0; i < len / 8; ++i) {
                long h = readULongAt(readPos);
                readPos += 8;
                remaining -= 8;
                val[i] = h;
            }
            return val;
        } else {
            return null;
        }
    }

    //bytesToX
    private int readUShortAt(int pos) {
        // The absolute readers below neither move the cursor nor check bounds; callers test
        // remaining first and advance readPos themselves.
        return ByteUtil.getUShort(data[pos], data[pos + 1]);
    }
    /**
     * Formats len bytes from start as lowercase hex, two characters per byte.
     */
    private String hexStringAt(int start, int len) {
        String val = String.format("%02x", data[start++]);
        for (int i = 1; i < len; i++) {
            val = val + String.format("%02x", data[start++]);
        }
        return val;
    }
    private int readIntAt(int start) {
        return ByteUtil.bytesToInt(copyBytes(start, 4));
    }
    private long readULongAt(int start) {
        return ByteUtil.bytesToULong(copyBytes(start, 8));
    }
    private String readStringAt(int start, int len) {
        return new String(copyBytes(start, len));
    }
    /**
     * Indexing past the end of data throws ArrayIndexOutOfBoundsException, so callers compare len
     * with remaining first.
     */
    private byte[] copyBytes(int start, int len) {
        byte[] val = new byte[len];
        for (int i = 0; i < val.length; i++) {
            val[i] = data[i + start];
        }
        return val;
    }

    //skipBytesX
    public void skipTag() {
        // The skip methods move the cursor without checking remaining; skipLengthByte does the
        // same as skipTag and is also used to step over a tag byte.
        readPos += 1;
        remaining -= 1;
    }
    public void skipLengthByte() {
        readPos += 1;
        remaining -= 1;
    }
    public void skipTwoBytes() {
        readPos += 2;
        remaining -= 2;
    }
    public void skipBytes(int numOfBytes) {
        readPos += numOfBytes;
        remaining -= numOfBytes;
    }

    // big-endian int from four bytes
    private int toInt(byte b0, byte b1, byte b2, byte b3) {
        // b0 can stay unmasked because shifting by 24 drops its sign-extended bits; ff ff ff fe
        // gives -2.
        return (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    // big-endian long from the first eight bytes
    private long bytesToLong(byte... bytes) {
        // Folds the first eight bytes most significant first, so seven 00 bytes then 01 give 1;
        // any further bytes are ignored.
        if (bytes == null) {
            return -1L;
        }
        long result = 0L;
        for (int i = 0; i < 8; i++) {
            result = (result << 8) | (bytes[i] & 0xff);
        }
        return result;
    }

    private static int toUnsigned(byte b) {
        // Turns a signed byte into 0..255, for example -1 into 255.
        return b & 0xff;
    }

}
