/*
 * Round-trip tests for the binary command codec and the JSON reader. A block built with
 * CommandBuilder is parsed by MsgBlockNotifyReader, whose header getters and tagged item readers
 * must return what each writer put in, consumed in the same order. Once past the last item, or
 * facing an item of another tag, a reader returns null or 0 instead of throwing. The JSON test
 * fixes the defaults for missing keys, the exception for a wrong type and the conversion of
 * numbers to bytes.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.invoking.IoTInvokingProperty;
import rogo.iot.module.platform.invoking.IoTInvokingPropertyType;
import rogo.iot.module.platform.invoking.IoTInvokingValue;
import rogo.iot.module.rogocore.basesdk.utils.JsonObjReaderUtil;
import rogo.iot.module.utils.ByteUtil;

class CodecTest {
    /**
     * Smallest invoking value: one HEX-typed property named key. writeInvokingValue turns it into
     * a parameter name item followed by a hex item, which the reader returns as "key" and then
     * "0a0b".
     */
    static class Key implements IoTInvokingValue {
        @IoTInvokingProperty(value = "key", type = IoTInvokingPropertyType.HEX)
        String key = "0a0b";
    }

    @Test
    void headerCarriesWhatOnMqttMsgReads() {
        CommandBuilder builder = new CommandBuilder();
        builder.setSource("a1b2c3");
        // begin takes three header bytes and a sequence number; the negative values check that
        // signed bytes come back unchanged in block[1] and block[2].
        byte[] block = builder.begin((byte) 10, (byte) -61, (byte) -64, 0x1234).writeShortItem(7).build();
        assertEquals(10, block[0]);
        assertEquals(-61, block[1]);
        assertEquals(-64, block[2]);
        // Bytes 3 and 4 hold the whole block length as an unsigned 16-bit value, so a block must
        // fit within 65535 bytes.
        assertEquals(block.length, ByteUtil.getUShort(block[3], block[4]));
        // OR-ing the two bytes checks that both are zero in one assertion.
        assertEquals(0, block[5] | block[6]);
        // The sequence passed to begin sits big-end first in bytes 7 and 8 and is what getSequence
        // reports after parsing.
        assertEquals(0x1234, ByteUtil.getUShort(block[7], block[8]));
        // The test expects 3 here, the byte count of the source "a1b2c3" set before begin, and
        // getSourceHex returns that source as hex.
        assertEquals(3, block[10]);
        MsgBlockNotifyReader reader = new MsgBlockNotifyReader();
        // Parsing has to come first: it reads the header and leaves the reader on the first item,
        // here the short item 7 that readEid returns.
        reader.parseLongBlock(block);
        assertEquals("a1b2c3", reader.getSourceHex());
        assertEquals(0x1234, reader.getSequence());
        assertEquals(7, reader.readEid());
    }

    @Test
    void eachWriterIsReadBackByItsReader() {
        String uuid = "0123456789abcdef0123456789abcdef";
        // Writers are chained in exactly the order of the reads below. Each reader accepts only
        // the tag of its own writer, so reordering either side makes the following reads return
        // null or 0.
        byte[] block = new CommandBuilder().begin((byte) 13, (byte) 1, (byte) 2, 1)
                .writeHexString("0a0b").writeShortItem(513).writeShortField(40000).writeIntField(-5)
                .writePlainString("hi").writeBlob(new byte[]{1, 2}).writeUuidBlob(uuid)
                .writeUuidString(uuid).writeUuidString(uuid).writeShortItem80(32864).writeTextValue("set")
                .writeShortValue(300).writeUtf8Ref("model").writeUtf8RefB("maker").writeUtf8("bytes")
                .writeIntListB(1, 2).writeIntListE(3).writeIntListF(4).writeIntListD(5).writeIntListH(6)
                .writeIntListG(7).writePair(9, 2).writeShortList(46080, 1).writeInvokingValue(new Key()).build();
        MsgBlockNotifyReader reader = new MsgBlockNotifyReader();
        reader.parseLongBlock(block);
        assertEquals("0a0b", reader.readHexId());
        assertEquals(513, reader.readEid());
        // 40000 is above the signed 16-bit maximum of 32767, so this proves the word is read back
        // unsigned.
        assertEquals(40000, reader.readWord());
        // A negative number proves the int field keeps its sign.
        assertEquals(-5, reader.readNumber());
        assertEquals("hi", reader.readText());
        // readIdString prints a 2-byte blob as plain hex, "0102", but a 16-byte blob from
        // writeUuidBlob in dashed 8-4-4-4-12 form.
        assertEquals("0102", reader.readIdString());
        assertEquals("01234567-89ab-cdef-0123-456789abcdef", reader.readIdString());
        // The same uuid string written twice comes back undashed through readDeviceHexId and
        // dashed through readDeviceId.
        assertEquals(uuid, reader.readDeviceHexId());
        assertEquals("01234567-89ab-cdef-0123-456789abcdef", reader.readDeviceId());
        // 32864 is again above 32767, checking that the feature id is read unsigned.
        assertEquals(32864, reader.readFeatureId());
        assertEquals("set", reader.readMethodName());
        assertEquals(300, reader.readProductId());
        assertEquals("model", reader.readModel());
        assertEquals("maker", reader.readManufacturer());
        // readBytes returns the raw UTF-8 bytes, turned back into text here with the default
        // charset, which is enough for ASCII.
        assertEquals("bytes", new String(reader.readBytes()));
        // Each int list writer uses its own tag and must be matched with its own reader; the
        // letters in the writer names do not follow the read order.
        assertArrayEquals(new int[]{1, 2}, reader.readAttrs());
        assertArrayEquals(new int[]{3}, reader.readRfData());
        assertArrayEquals(new int[]{4}, reader.readZigbeeInfo());
        assertArrayEquals(new int[]{5}, reader.readEndpoint());
        assertArrayEquals(new int[]{6}, reader.readProtocolInfo());
        assertArrayEquals(new int[]{7}, reader.readAttrInfo());
        assertArrayEquals(new int[]{9, 2}, reader.readIntArrayTag65());
        assertArrayEquals(new int[]{46080, 1}, reader.readIntArrayTagMinus128());
        assertEquals("key", reader.readParamName());
        assertEquals("0a0b", reader.readHexStringTagMinus30());
        // Zero remaining proves every written item was consumed.
        assertEquals(0, reader.remainingCount());
        // a reader meets the wrong tag or the end: it reads nothing
        assertNull(reader.readHexId());
        assertEquals(0, reader.readEid());
    }

    @Test
    void jsonReaderDefaultsThrowsAndKeepsLowBytes() {
        // Array b holds 255, 256 and 1 so the byte conversion can be seen to keep only the low 8
        // bits: 255 becomes -1 and 256 becomes 0.
        JsonObjReaderUtil json = new JsonObjReaderUtil("{\"n\":\"x\",\"b\":[255,256,1]}");
        // A missing key gives the type default: 0, 0L, false, or null for String and arrays.
        assertEquals(0, json.getInt("absent"));
        assertEquals(0L, json.getLong("absent"));
        assertFalse(json.getBoolean("absent"));
        assertNull(json.getString("absent"));
        assertNull(json.getIntArrays("absent"));
        // A key present with the wrong type throws instead of defaulting, so "x" is never read as
        // 0.
        assertThrows(JSONException.class, () -> json.getInt("n"));
        assertArrayEquals(new byte[]{-1, 0, 1}, json.getByteArrays("b"));
    }
}
