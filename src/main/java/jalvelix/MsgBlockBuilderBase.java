/*
 * Builds a byte message as a sequence of tag-length-value records in the inherited buffer,
 * advancing writeOffset after every write. Most public writers pick a fixed tag byte and hand a
 * payload to writeTaggedBytes or writeTaggedShorts. Those call writeHeader, which grows the buffer
 * by exactly the header plus payload size and writes the tag and a one- or two-byte length. The
 * payload is then filled at writeOffset. The plain writeBytes, writeShort and writeByte never grow
 * the buffer, so they only fit space already reserved by a header or growBuffer.
 * writeInvokingValue walks annotated fields by reflection and emits a name record followed by a
 * typed value record for each one.
 */
package jalvelix;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.invoking.IoTInvokingProperty;
import rogo.iot.module.platform.invoking.IoTInvokingPropertyType;
import rogo.iot.module.platform.invoking.IoTInvokingValue;
import rogo.iot.module.utils.ByteUtil;

/**
 * Base class of the message block builders; wraps the basic write operations.
 */
public abstract class MsgBlockBuilderBase extends MsgBlockBase {
    private final String builderName = "MsgBlockBuilderBase";
    /**
     * Next free index in buffer; every write starts here and moves it past the bytes written, so
     * the buffer must never be replaced without keeping this in step.
     */
    protected int writeOffset;
    /**
     * Writes into space that must already exist; if fewer than b.length bytes remain past
     * writeOffset, putBytesAt runs past the end of the array and throws.
     */
    public MsgBlockBuilderBase writeBytes(byte[] b) {
        int offset = writeOffset;
        putBytesAt(offset, b);
        writeOffset = offset + b.length;
        return this;
    }
    /**
     * Takes two bytes at writeOffset without growing, like writeBytes.
     */
    public MsgBlockBuilderBase writeShort(int v) {
        putShortAt(writeOffset, v);
        writeOffset += 2;
        return this;
    }
    public MsgBlockBuilderBase writeByte(byte b) {
        int offset = writeOffset;
        putByteAt(offset, b);
        writeOffset++;
        return this;
    }
    /**
     * Grows the buffer by b.length first, so it appends to a buffer of any size; with writeOffset
     * at the end, the offset ends at the new end.
     */
    public MsgBlockBuilderBase writeSizedBytes(byte[] b) {
        growBuffer(b.length);
        writeBytes(b);
        return this;
    }
    /**
     * One-byte version of writeSizedBytes: reserve one byte, then store it.
     */
    public MsgBlockBuilderBase writeSizedByte(byte b) {
        growBuffer(1);
        int offset = writeOffset;
        putByteAt(offset, b);
        writeOffset++;
        return this;
    }
    /**
     * A null string writes nothing and returns this; other strings are hex-decoded into a tag 1
     * record with a one-byte length.
     */
    public MsgBlockBuilderBase writeHexString(String s) {
        if (s == null) return this;
        byte[] data = ByteUtil.hexToBytes(s);
        return writeTaggedBytes((byte)1, true, data);
    }
    /**
     * A null string throws here. getBytes() uses the platform default charset, so non-ASCII text
     * can encode differently across machines; writeUtf8 fixes UTF-8.
     */
    public MsgBlockBuilderBase writePlainString(String s) {
        byte[] data = s.getBytes();
        return writeTaggedBytes((byte)2, true, data);
    }
    /**
     * Dashes are removed before the hex is decoded, so a dashed UUID and the same digits without
     * dashes produce the same tag 3 record.
     */
    public MsgBlockBuilderBase writeUuidString(String s) {
        byte[] data = ByteUtil.hexToBytes(s.replace("-",""));
        return writeTaggedBytes((byte)3, true, data);
    }
    /**
     * writeBlob and writeHexBlob both produce tag 32; one takes raw bytes, the other hex text.
     */
    public MsgBlockBuilderBase writeBlob(byte[] b) {
        return writeTaggedBytes((byte)32, true, b);
    }
    public MsgBlockBuilderBase writeHexBlob(String s) {
        byte[] data = ByteUtil.hexToBytes(s);
        return writeTaggedBytes((byte)32, true, data);
    }
    public MsgBlockBuilderBase writeUuidBlob(String s) {
        byte[] data = ByteUtil.hexToBytes(s.replace("-",""));
        return writeTaggedBytes((byte)33, true, data);
    }
    public MsgBlockBuilderBase writeHexValue(String s) {
        byte[] data = ByteUtil.hexToBytes(s);
        return writeTaggedBytes((byte)37, true, data);
    }
    /**
     * Payload is whatever ByteUtil.shortToBytes returns for v, under tag 38.
     */
    public MsgBlockBuilderBase writeShortValue(int v) {
        byte[] data = ByteUtil.shortToBytes(v);
        return writeTaggedBytes((byte)38, true, data);
    }
    public MsgBlockBuilderBase writeTextValue(String s) {
        byte[] data = s.getBytes();
        return writeTaggedBytes((byte)39, true, data);
    }
    /**
     * Class constants compared by identity with each field's type in writeInvokingValue; int.class
     * matches only primitive int fields, so an Integer field falls through to the map branch at
     * the end.
     */
    private static final Class<?> intType = int.class, longType = long.class, stringType = String.class, boolType = boolean.class;
    private static final Class<?> intArrType = int[].class, longArrType = long[].class, strArrType = String[].class, byteArrType = byte[].class;
    private static final Class<?> uuidType = UUID.class, uuidArrType = UUID[].class;
    private static final Class<IoTInvokingProperty> propAnnoType = IoTInvokingProperty.class;
    /**
     * For each field declared directly on the value's class (getDeclaredFields omits inherited
     * ones) that carries IoTInvokingProperty, writes a tag 40 record holding the name, then a
     * record for the value. Primitive int, long and boolean fields are always written, zero or
     * false included; reference-typed fields that are null are skipped entirely, name record too.
     * Fields without the annotation are ignored, and a null iv writes nothing.
     */
    public MsgBlockBuilderBase writeInvokingValue(IoTInvokingValue iv) {
        if (iv == null) return this;
        Field[] fields = iv.getClass().getDeclaredFields();
        for (Field f :fields) {
            IoTInvokingProperty prop = f.getDeclaredAnnotation(propAnnoType);
            if (prop != null) {
                f.setAccessible(true);
                String name = prop.value();
                name = name == null ? f.getName() : name;
                try {
                    Class<?> t = f.getType();
                    // An int field becomes a tag 5 short record when the annotation type is SHORT,
                    // otherwise a tag 6 int record.
                    if (intType == t) {
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        int v = f.getInt(iv);
                        if (prop.type() == IoTInvokingPropertyType.SHORT) this.writeShortField(v);
                        else this.writeIntField(v);
                        continue;
                    }
                    if (longType == t) {
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        this.writeLongField(f.getLong(iv));
                        continue;
                    }
                    if (boolType == t) {
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        this.writeBoolField(f.getBoolean(iv));
                        continue;
                    }
                    // HEX strings are decoded to bytes under tag -30; any other string is written
                    // as its text bytes under tag -31, both with a two-byte length.
                    if (stringType == t) {
                        Object ov = f.get(iv);
                        if (ov == null) continue;
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        String v = (String)ov;
                        if (prop.type() == IoTInvokingPropertyType.HEX) this.writeRawHex(v);
                        else this.writeRawHexString(v);
                        continue;
                    }
                    // Int arrays go out as 2-byte entries under tag -25 when SHORT, else 4-byte
                    // big-endian entries under tag -24, each with a two-byte length.
                    if (intArrType == t) {
                        Object ov = f.get(iv);
                        if (ov == null) continue;
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        int[] v = (int[])ov;
                        if (prop.type() == IoTInvokingPropertyType.SHORT) this.writeTaggedShorts((byte)-25, false, v);
                        else this.writeTaggedInts((byte)-24, false, v);
                        continue;
                    }
                    if (longArrType == t) {
                        Object ov = f.get(iv);
                        if (ov == null) continue;
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        long[] v = (long[])ov;
                        this.writeTaggedLongs((byte)-23, false, v);
                        continue;
                    }
                    if (strArrType == t) {
                        Object ov = f.get(iv);
                        if (ov == null) continue;
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        String[] v = (String[])ov;
                        if (prop.type() == IoTInvokingPropertyType.HEX) this.writeHexStringList(v);
                        else this.writeStringList(v);
                        continue;
                    }
                    if (byteArrType == t) {
                        Object ov = f.get(iv);
                        if (ov == null) continue;
                        writeTaggedBytes((byte)40, true, name.getBytes());
                        byte[] v = (byte[])ov;
                        this.writeTaggedBytes((byte)-26, false, v);
                        continue;
                    }
                    // Types matched by none of the branches above are written only when the
                    // annotation type is MAP__SHORT_SHORTARRAY and the value is a Map; otherwise
                    // nothing, not even the name, is written.
                    Object ov = f.get(iv);
                    if (prop.type() == IoTInvokingPropertyType.MAP__SHORT_SHORTARRAY) {
                        if (ov instanceof Map) {
                            writeTaggedBytes((byte)40, true, name.getBytes());
                            // The entries must be Integer keys and int arrays; any other element
                            // type throws, and that exception is swallowed below.
                            Map<Integer, int[]> ma = (Map<Integer, int[]>)ov;
                            int size = ma.size();
                            // The header's length of 2 covers only the entry count and the
                            // following byte 19; each entry is then appended as its own tag 5 key
                            // record and tag -25 value record.
                            this.writeHeader((byte)-67, true,2);
                            this.writeByte(ByteUtil.getUByte(size));
                            this.writeByte(ByteUtil.getUByte(19));
                            for (Map.Entry<Integer,int[]> me :ma.entrySet()) {
                                this.writeShortField(me.getKey());
                                this.writeTaggedShorts((byte)-25, false, me.getValue());
                            }
                        }
                    }
                } catch (Exception v) { }
            }
        }
        return this;
    }
    /**
     * Payload is four bytes of prefix then the name's bytes: id as two bytes from getUShortB0 and
     * getUShortB1, then opA and opB as one byte each. For the name "ab" the entry is 6 bytes long
     * and gets a one-byte length header under tag 41.
     */
    public MsgBlockBuilderBase writeTaggedEntry(int id, int opA, int opB, String name) {
        byte[] nameBytes = name.getBytes();
        byte[] entry = new byte[4 + nameBytes.length];
        entry[0] = ByteUtil.getUShortB0(id);
        entry[1] = ByteUtil.getUShortB1(id);
        entry[2] = ByteUtil.getUByte(opA);
        entry[3] = ByteUtil.getUByte(opB);
        for (int i = 0; i < nameBytes.length; i++) { entry[i + 4] = nameBytes[i]; }
        return writeTaggedBytes((byte)41, true, entry);
    }
    public MsgBlockBuilderBase writeEncodedBytes(byte[] data) {
        return writeTaggedBytes((byte)9, true, data);
    }
    /**
     * Two-byte length variant, so a payload longer than one length byte can hold is written here
     * under tag -32.
     */
    public MsgBlockBuilderBase writeRawBytes(byte[] data) {
        return writeTaggedBytes((byte)-32, false, data);
    }
    /**
     * Null writes nothing; otherwise the text is encoded as UTF-8 regardless of platform, under
     * tag 4.
     */
    public MsgBlockBuilderBase writeUtf8(String str) {
        if (str == null) return this;
        return writeTaggedBytes((byte)4, true, str.getBytes(StandardCharsets.UTF_8));
    }
    public MsgBlockBuilderBase writeRawString(String str) {
        return writeTaggedBytes((byte)-57, false, str.getBytes());
    }
    public MsgBlockBuilderBase writeRawText(String str) {
        return writeTaggedBytes((byte)-56, false, str.getBytes());
    }
    public MsgBlockBuilderBase writeRawHexString(String hexStr) {
        return writeTaggedBytes((byte)-31, false, hexStr.getBytes());
    }
    public MsgBlockBuilderBase writeRawHex(String hexStr) {
        return writeTaggedBytes((byte)-30, false, ByteUtil.hexToBytes(hexStr));
    }
    /**
     * Fixed-width number records: tag 5 with shortToBytes, tag 6 with intToBytes, tag 7 with
     * longToBytes, each with a one-byte length.
     */
    public MsgBlockBuilderBase writeShortField(int val) {
        return writeTaggedBytes((byte)5, true, ByteUtil.shortToBytes(val));
    }
    public MsgBlockBuilderBase writeIntField(int val) {
        return writeTaggedBytes((byte)6, true, ByteUtil.intToBytes(val));
    }
    public MsgBlockBuilderBase writeLongField(long val) {
        return writeTaggedBytes((byte)7, true, ByteUtil.longToBytes(val));
    }
    /**
     * true becomes payload byte 1 and false byte 0, under tag 8 with length 1.
     */
    public MsgBlockBuilderBase writeBoolField(boolean flag) {
        byte[] data = {(byte) (flag ? 1 : 0)};
        return writeTaggedBytes((byte)8, true, data);
    }
    /**
     * Despite the name, each value is stored in two bytes by putShortAt; tag 127 here, tag -128 in
     * writeShortList.
     */
    public MsgBlockBuilderBase writeIntList(int... values) {
        return writeTaggedShorts((byte)127, true, values);
    }
    public MsgBlockBuilderBase writeShortList(int... values) {
        return writeTaggedShorts((byte)-128, true, values);
    }
    /**
     * Appends the bytes with no tag or length; null writes nothing. The buffer grows by
     * data.length first.
     */
    public MsgBlockBuilderBase writeSizedByteArray(byte... data) {
        if (data != null) {
            growBuffer(data.length);
            for (byte b : data) {
                putByteAt(writeOffset, b);
                writeOffset++;
            }
        }
        return this;
    }
    /**
     * Appends each value as two bytes with no header; three values grow the buffer by 6 and move
     * writeOffset by 6. Null writes nothing.
     */
    public MsgBlockBuilderBase writeSizedShorts(int... values) {
        if (values != null) {
            growBuffer(values.length * 2);
            for (int v : values) {
                putShortAt(writeOffset, v);
                writeOffset += 2;
            }
        }
        return this;
    }
    public MsgBlockBuilderBase writeShortItem(int val) {
        return writeTaggedBytes((byte)64, true, ByteUtil.shortToBytes(val));
    }
    /**
     * writePair and writeIntItem share tag 65: writePair writes two 2-byte values, writeIntItem
     * the bytes of intToBytes.
     */
    public MsgBlockBuilderBase writePair(int sizeOrId, int val) {
        return writeTaggedShorts((byte)65, true, new int[]{sizeOrId, val});
    }
    public MsgBlockBuilderBase writeIntItem(int val) {
        return writeTaggedBytes((byte)65, true, ByteUtil.intToBytes(val));
    }
    public MsgBlockBuilderBase writeTriple(int size, int id, int val) {
        return writeTaggedShorts((byte)66, true, new int[]{size, id, val});
    }
    public MsgBlockBuilderBase writePairB(int sizeOrId, int val) {
        return writeTaggedShorts((byte)67, true, new int[]{sizeOrId, val});
    }
    public MsgBlockBuilderBase writeIntListB(int... values) {
        return writeTaggedShorts((byte)69, true, values);
    }
    public MsgBlockBuilderBase writeIntListC(int... values) {
        return writeTaggedShorts((byte)-115, true, values);
    }
    public MsgBlockBuilderBase writeIntArr(int[] values) {
        return writeTaggedShorts((byte)-124, true, values);
    }
    /**
     * Header length counts type, count and each value as two bytes: with three values len is 5 and
     * the payload 10 bytes. A null values array writes only type and count.
     */
    public MsgBlockBuilderBase writeIndexedList(int type, int count, int[] values) {
        int len = 2 + (values != null ? values.length : 0);
        writeHeader((byte)-124, true, len * 2);
        putShortAt(writeOffset, type);
        writeOffset += 2;
        putShortAt(writeOffset, count);
        writeOffset += 2;
        if (values != null) {
            for (int v : values) {
                putShortAt(writeOffset, v);
                writeOffset += 2;
            }
        }
        return this;
    }
    /**
     * Same layout as writeIndexedList under tag -123.
     */
    public MsgBlockBuilderBase writeIndexedListB(int type, int count, int[] values) {
        int len = 2 + (values != null ? values.length : 0);
        writeHeader((byte)-123, true, len * 2);
        putShortAt(writeOffset, type);
        writeOffset += 2;
        putShortAt(writeOffset, count);
        writeOffset += 2;
        if (values != null) {
            for (int v : values) {
                putShortAt(writeOffset, v);
                writeOffset += 2;
            }
        }
        return this;
    }
    /**
     * Payload is the index followed by each value, two bytes apiece; two values give a 6-byte
     * payload under tag -120.
     */
    public MsgBlockBuilderBase writeIndexedShorts(int index, int[] values) {
        int len = 1 + (values != null ? values.length : 0);
        writeHeader((byte)-120, true, len * 2);
        putShortAt(writeOffset, index);
        writeOffset += 2;
        if (values != null) {
            for (int v : values) {
                putShortAt(writeOffset, v);
                writeOffset += 2;
            }
        }
        return this;
    }
    /**
     * Only values[0] is used; a null or empty values array throws.
     */
    public MsgBlockBuilderBase writeTripleWithFirst(int size, int id, int[] values) {
        return writeTaggedShorts((byte)68, true, new int[]{size, id, values[0]});
    }
    public MsgBlockBuilderBase writeShortItem80(int val) {
        return writeTaggedBytes((byte)80, true, ByteUtil.shortToBytes(val));
    }
    public MsgBlockBuilderBase writeIntListD(int... values) {
        return writeTaggedShorts((byte)84, true, values);
    }
    public MsgBlockBuilderBase writeIntListE(int... values) {
        return writeTaggedShorts((byte)71, true, values);
    }
    public MsgBlockBuilderBase writeIntListF(int... values) {
        return writeTaggedShorts((byte)72, true, values);
    }
    public MsgBlockBuilderBase writeIntListG(int... values) {
        return writeTaggedShorts((byte)94, true, values);
    }
    /**
     * Each int is split by ByteUtil.intToShort into parts copied in order into a four-slot array,
     * a's parts first, then b's, written as 2-byte entries under tag 95.
     */
    public MsgBlockBuilderBase writeIntPairPacked(int a, int b) {
        int i = 0;
        int[] values = new int[4];
        for (int v : ByteUtil.intToShort(a)) { values[i++] = v; }
        for (int v : ByteUtil.intToShort(b)) { values[i++] = v; }
        return writeTaggedShorts((byte)95, true, values);
    }
    public MsgBlockBuilderBase writeIntListH(int... values) {
        return writeTaggedShorts((byte)93, true, values);
    }
    /**
     * Shares tag 95 with writeIntPairPacked but writes the caller's values as they are.
     */
    public MsgBlockBuilderBase writeIntArrayPacked(int[] values) {
        return writeTaggedShorts((byte)95, true, values);
    }
    public MsgBlockBuilderBase writeBytesField(byte... data) {
        return writeTaggedBytes((byte)-121, true, data);
    }
    public MsgBlockBuilderBase writeIntListI(int... values) {
        return writeTaggedShorts((byte)-122, true, values);
    }
    public MsgBlockBuilderBase writeTripleB(int size, int id, int val) {
        return writeTaggedShorts((byte)81, true, new int[]{size, id, val});
    }
    public MsgBlockBuilderBase writePairD2(int a, int b) {
        return writeTaggedShorts((byte)82, true, new int[]{a, b});
    }
    public MsgBlockBuilderBase writePairC2(int a, int b) {
        return writeTaggedShorts((byte)83, true, new int[]{a, b});
    }
    public MsgBlockBuilderBase writeIntListJ(int... values) {
        return writeTaggedShorts((byte)87, true, values);
    }
    /**
     * RSSI is negated before writing, so an RSSI of -60 is stored as 60; the three values make a
     * 6-byte payload under tag 100. Null info writes nothing.
     */
    public MsgBlockBuilderBase writeWifiInfo(IoTWifiInfo info) {
        if (info != null) {
            int[] values = {info.getAuthType(), info.getRssi() * -1, info.getFreq()};
            return writeTaggedShorts((byte)100, true, values);
        }
        return this;
    }
    public MsgBlockBuilderBase writePairG(int a, int b) {
        return writeTaggedShorts((byte)101, true, new int[]{a, b});
    }
    /**
     * This and the following list and byte writers up to writeIntListP skip null input instead of
     * writing an empty record.
     */
    public MsgBlockBuilderBase writeIntListK(int... values) {
        if (values != null) return writeTaggedShorts((byte)106, true, values);
        return this;
    }
    public MsgBlockBuilderBase writeIntListL(int... values) {
        if (values != null) return writeTaggedShorts((byte)112, true, values);
        return this;
    }
    public MsgBlockBuilderBase writeBytesOptional(byte... data) {
        if (data != null) return writeTaggedBytes((byte)113, true, data);
        return this;
    }
    public MsgBlockBuilderBase writeIntListM(int... values) {
        if (values != null) return writeTaggedShorts((byte)114, true, values);
        return this;
    }
    public MsgBlockBuilderBase writeIntListN(int... values) {
        if (values != null) return writeTaggedShorts((byte)115, true, values);
        return this;
    }
    public MsgBlockBuilderBase writeIntListO(int... values) {
        if (values != null) return writeTaggedShorts((byte)122, true, values);
        return this;
    }
    public MsgBlockBuilderBase writeIntListP(int... values) {
        if (values != null) return writeTaggedShorts((byte)123, true, values);
        return this;
    }
    /**
     * Values of zero or below write nothing; writeLongValue applies the same rule under tag -114.
     */
    public MsgBlockBuilderBase writePositiveLong(long val) {
        if (val > 0) return writeTaggedBytes((byte)124, true, ByteUtil.longToBytes(val));
        return this;
    }
    public MsgBlockBuilderBase writeLongValue(long val) {
        if (val > 0) return writeTaggedBytes((byte)-114, true, ByteUtil.longToBytes(val));
        return this;
    }
    /**
     * Each stored value is baseTime plus the entry times 1440: with baseTime 10 and an entry of 2
     * the value is 2890. Values are stored in two bytes each, and a null minutes array throws.
     */
    public MsgBlockBuilderBase writeMinuteSchedule(int baseTime, int[] minutes) {
        int[] values = new int[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            values[i] = baseTime + minutes[i] * 1440;
        }
        return writeTaggedShorts((byte)125, true, values);
    }
    public MsgBlockBuilderBase writeMinuteScheduleB(int baseTime, int[] minutes) {
        int[] values = new int[minutes.length];
        for (int i = 0; i < minutes.length; i++) {
            values[i] = baseTime + minutes[i] * 1440;
        }
        return writeTaggedShorts((byte)126, true, values);
    }
    public MsgBlockBuilderBase writeIntListQ(int... values) {
        return writeTaggedShorts((byte)90, true, values);
    }
    public MsgBlockBuilderBase writeIntListR(int... values) {
        return writeTaggedShorts((byte)91, true, values);
    }
    public MsgBlockBuilderBase writeIntListS(int... values) {
        return writeTaggedShorts((byte)96, true, values);
    }
    public MsgBlockBuilderBase writeIntListT(int... values) {
        return writeTaggedShorts((byte)97, true, values);
    }
    /**
     * writeHexRef and writeBytesRef share tag 98 and skip null input.
     */
    public MsgBlockBuilderBase writeHexRef(String hexStr) {
        if (hexStr != null) return writeTaggedBytes((byte)98, true, ByteUtil.hexToBytes(hexStr));
        return this;
    }
    public MsgBlockBuilderBase writeHexRaw(String hexStr) {
        if (hexStr != null) return writeTaggedBytes((byte)-64, false, ByteUtil.hexToBytes(hexStr));
        return this;
    }
    public MsgBlockBuilderBase writeHexRawB(String hexStr) {
        if (hexStr != null) return writeTaggedBytes((byte)-63, false, ByteUtil.hexToBytes(hexStr));
        return this;
    }
    public MsgBlockBuilderBase writeBytesRef(byte[] data) {
        if (data != null) return writeTaggedBytes((byte)98, true, data);
        return this;
    }
    public MsgBlockBuilderBase writeIntListU(int... values) {
        return writeTaggedShorts((byte)-127, true, values);
    }
    /**
     * Tag -118 is shared by writeIntRef, writeHexRefB, writeBytesRefB and writePairE2 with
     * different payload layouts.
     */
    public MsgBlockBuilderBase writeIntRef(int val) {
        return writeTaggedBytes((byte)-118, true, ByteUtil.intToBytes(val));
    }
    public MsgBlockBuilderBase writeHexRefB(String hexStr) {
        return writeTaggedBytes((byte)-118, true, ByteUtil.hexToBytes(hexStr));
    }
    public MsgBlockBuilderBase writeBytesRefB(byte[] data) {
        return writeTaggedBytes((byte)-118, true, data);
    }
    public MsgBlockBuilderBase writePairE2(int a, int b) {
        return writeTaggedShorts((byte)-118, true, new int[]{a, b});
    }
    public MsgBlockBuilderBase writeIntListV(int... values) {
        return writeTaggedShorts((byte)-126, true, values);
    }
    public MsgBlockBuilderBase writeIntListW(int... values) {
        return writeTaggedShorts((byte)-125, true, values);
    }
    public MsgBlockBuilderBase writeSingleInt(int val) {
        return writeTaggedShorts((byte)-117, true, new int[]{val});
    }
    public MsgBlockBuilderBase writeIntListX(int... values) {
        return writeTaggedShorts((byte)-113, true, values);
    }
    public MsgBlockBuilderBase writeUtf8Ref(String str) {
        return writeTaggedBytes((byte)-112, true, str.getBytes());
    }
    public MsgBlockBuilderBase writeUtf8RefB(String str) {
        return writeTaggedBytes((byte)-111, true, str.getBytes());
    }
    public MsgBlockBuilderBase writeIntListY(int... values) {
        return writeTaggedShorts((byte)-109, true, values);
    }
    public MsgBlockBuilderBase writeIntListZ(int... values) {
        return writeTaggedShorts((byte)-106, true, values);
    }
    /**
     * Null arrays are treated as empty. Payload is type, count, valuesA length, valuesA, valuesB
     * length, valuesB, all two bytes each: with two A values and one B value len is 7 and the
     * payload 14 bytes.
     */
    public MsgBlockBuilderBase writeIndexedListFull(int type, int count, int[] valuesA, int[] valuesB) {
        if (valuesA == null) valuesA = new int[0];
        if (valuesB == null) valuesB = new int[0];
        int len = 2 + 1 + valuesA.length + 1 + valuesB.length;
        writeHeader((byte)-105, true, len * 2);
        putShortAt(writeOffset, type);
        writeOffset += 2;
        putShortAt(writeOffset, count);
        writeOffset += 2;
        putShortAt(writeOffset, valuesA.length);
        writeOffset += 2;
        for (int v : valuesA) {
            putShortAt(writeOffset, v);
            writeOffset += 2;
        }
        putShortAt(writeOffset, valuesB.length);
        writeOffset += 2;
        for (int v : valuesB) {
            putShortAt(writeOffset, v);
            writeOffset += 2;
        }
        return this;
    }
    /**
     * Grows the buffer by the payload plus the header (tag and one length byte when is8Bit, tag
     * and two length bytes otherwise), writes the header, and leaves writeOffset at the payload
     * start. Callers must then fill exactly dataLen bytes, or the record and the buffer end
     * disagree. With is8Bit the length passes through getUByte into one byte.
     */
    private void writeHeader(byte tag, boolean is8Bit, int dataLen) {
        int offset = writeOffset;
        growBuffer(dataLen + (is8Bit ? 2 : 3));
        putByteAt(offset, tag);
        offset += 1;
        if (is8Bit) {
            putByteAt(offset, ByteUtil.getUByte(dataLen));
            offset += 1;
        } else {
            putShortAt(offset, dataLen);
            offset += 2;
        }
        writeOffset = offset;
    }
    /**
     * Allocates a new array longer by extra and copies the old contents, so every call costs a
     * full copy; writeOffset is untouched.
     */
    public void growBuffer(int extra) {
        byte[] newBuf = new byte[buffer.length + extra];
        System.arraycopy(buffer, 0, newBuf, 0, buffer.length);
        buffer = newBuf;
    }
    /**
     * Byte order comes from ByteUtil.getUShortB0 and getUShortB1.
     */
    protected void putShortAt(int index, int val) {
        buffer[index] = ByteUtil.getUShortB0(val);
        buffer[index + 1] = ByteUtil.getUShortB1(val);
    }
    protected void putByteAt(int index, byte val) {
        buffer[index] = val;
    }
    /**
     * Big-endian: 0x01020304 is stored as 01, 02, 03, 04.
     */
    protected void putIntAt(int index, int val) {
        buffer[index] = (byte) (val >> 0x18);
        buffer[index + 1] = (byte) (val >> 0x10);
        buffer[index + 2] = (byte) (val >> 8);
        buffer[index + 3] = (byte) val;
    }
    /**
     * Copies the eight bytes from ByteUtil.longToBytes in order, moving only the local index, not
     * writeOffset.
     */
    protected void putLongAt(int index, long val) {
        for (byte b : ByteUtil.longToBytes(val)) {
            buffer[index] = b;
            index++;
        }
    }
    /**
     * Uses the platform default charset and leaves writeOffset unchanged; the caller must have
     * reserved the room.
     */
    protected void putStringAt(int index, String s) {
        for (byte b : s.getBytes()) {
            buffer[index] = b;
            index++;
        }
    }
    protected void putBytesAt(int index, byte[] b) {
        for (byte v : b) {
            buffer[index] = v;
            index++;
        }
    }
    /**
     * Each Byte is unboxed, so a null element throws.
     */
    protected void putByteCollectionAt(int index, Collection<Byte> b) {
        for (byte v : b) {
            buffer[index] = v;
            index++;
        }
    }
    /**
     * A null array and an empty one give the same record: a header with length 0 and no payload.
     */
    public MsgBlockBuilderBase writeTaggedBytes(byte tag, boolean is8Bit, byte... data) {
        if (data != null) {
            writeHeader(tag, is8Bit, data.length);
            for (byte b : data) {
                putByteAt(writeOffset, b);
                writeOffset++;
            }
        } else {
            writeHeader(tag, is8Bit, 0);
        }
        return this;
    }
    /**
     * One payload byte per int, each converted by ByteUtil.getUByte.
     */
    public MsgBlockBuilderBase writeTaggedByteInts(byte tag, boolean is8Bit, int... data) {
        if (data != null) {
            writeHeader(tag, is8Bit, data.length);
            for (int v : data) {
                putByteAt(writeOffset, ByteUtil.getUByte(v));
                writeOffset++;
            }
        } else {
            writeHeader(tag, is8Bit, 0);
        }
        return this;
    }
    /**
     * Payload is two bytes per value, so the header length is twice the count: three values give
     * length 6.
     */
    public MsgBlockBuilderBase writeTaggedShorts(byte tag, boolean is8Bit, int... data) {
        if (data != null) {
            writeHeader(tag, is8Bit, data.length * 2);
            for (int v : data) {
                putShortAt(writeOffset, v);
                writeOffset += 2;
            }
        } else {
            writeHeader(tag, is8Bit, 0);
        }
        return this;
    }
    /**
     * Four bytes per value in big-endian order via putIntAt.
     */
    public MsgBlockBuilderBase writeTaggedInts(byte tag, boolean is8Bit, int... data) {
        if (data != null) {
            writeHeader(tag, is8Bit, data.length * 4);
            for (int v : data) {
                putIntAt(writeOffset, v);
                writeOffset += 4;
            }
        } else {
            writeHeader(tag, is8Bit, 0);
        }
        return this;
    }
    /**
     * Eight bytes per value, laid out by ByteUtil.longToBytes.
     */
    public MsgBlockBuilderBase writeTaggedLongs(byte tag, boolean is8Bit, long... data) {
        if (data != null) {
            writeHeader(tag, is8Bit, data.length * 8);
            for (long v : data) {
                putLongAt(writeOffset, v);
                writeOffset += 8;
            }
        } else {
            writeHeader(tag, is8Bit, 0);
        }
        return this;
    }
    /**
     * The tag -69 header's length of 1 covers only the count byte; each string follows as its own
     * tag -31 record. Null elements become empty strings, and a null array writes a count of 0.
     */
    public MsgBlockBuilderBase writeStringList(String... data) {
        if (data != null) {
            int sz = data.length;
            writeHeader((byte)-69, true, 1);
            writeByte(ByteUtil.getUByte(sz));
            for (String s : data) {
                if (s == null) {
                    s = "";
                }
                writeRawHexString(s);
            }
        } else {
            writeHeader((byte)-69, true, 1);
            writeByte(ByteUtil.getUByte(0));
        }
        return this;
    }
    /**
     * Same as writeStringList under tag -68, except each element is hex-decoded into a tag -30
     * record.
     */
    public MsgBlockBuilderBase writeHexStringList(String... data) {
        if (data != null) {
            int sz = data.length;
            writeHeader((byte)-68, true, 1);
            writeByte(ByteUtil.getUByte(sz));
            for (String s : data) {
                if (s == null) {
                    s = "";
                }
                writeRawHex(s);
            }
        } else {
            writeHeader((byte)-68, true, 1);
            writeByte(ByteUtil.getUByte(0));
        }
        return this;
    }
    /**
     * Subclasses turn the accumulated buffer into the final message bytes.
     */
    abstract public byte[] build();
}
