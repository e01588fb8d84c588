/*
 * Builds a request block in three steps. begin writes the header for the current source, the write
 * methods append records through the base builder, and build stamps the total length and hands the
 * array over. setSource must come before begin, since begin sizes the header for the source and
 * copies it in.
 */
package jalvelix;

import rogo.iot.module.utils.ByteUtil;

/**
 * Builds a long block: byte 0 type, 1 sub-command, 2 action, 3-4 total length, 5-6 zero,
 * 7-8 sequence, 9 command code, 10 source length, the source bytes, then tagged records.
 */
public class CommandBuilder extends MsgBlockBuilderBase {
    private byte[] source = new byte[0];

    public void setSource(String hex) {
        // Null clears the source; its length later goes into the single byte at offset 10.
        source = hex == null ? new byte[0] : ByteUtil.hexToBytes(hex);
    }

    public CommandBuilder begin(byte type, byte sub, byte action, int seq) {
        // The header is 11 bytes plus the source: an 8-byte source makes a 19-byte header, and
        // writing continues at offset 19.
        buffer = new byte[11 + source.length];
        buffer[0] = type;
        buffer[1] = sub;
        buffer[2] = action;
        putShortAt(7, seq);
        buffer[9] = CommandCode.commandCode0;
        buffer[10] = ByteUtil.getUByte(source.length);
        System.arraycopy(source, 0, buffer, 11, source.length);
        writeOffset = buffer.length;
        return this;
    }

    @Override
    public byte[] build() {
        // Stamped last so that appended records count: a 19-byte header plus 12 bytes of records
        // gives 31.
        putShortAt(3, buffer.length);
        byte[] out = buffer;
        // The builder drops its reference, so later writes never touch the returned array; begin
        // is needed again before the next block.
        buffer = new byte[0];
        writeOffset = 0;
        return out;
    }

    public CommandBuilder writeSmartCmdHeader(int ruleId, int eid, int rootEid, int type, int filter, int count) {
        writeIntListU(ruleId, eid, rootEid, type, filter, count);
        return this;
    }

    public CommandBuilder writeInts(int[] values) {
        writeIntListV(values);
        return this;
    }

    public CommandBuilder writeRuleTarget(int ruleId, int eid) {
        writePairD2(ruleId, eid);
        return this;
    }

    public CommandBuilder writeRulePair(int first, int second) {
        writePairC2(first, second);
        return this;
    }

    public CommandBuilder writeTrigger(int type, int index, int smartType, int subType, int eid, int elm, int condition, int cfm) {
        writeIntListW(type, index, smartType, subType, eid, elm, condition, cfm);
        return this;
    }

    public CommandBuilder writeValue(int[] value) {
        writeIntListX(value);
        return this;
    }

    public CommandBuilder writeExtCondition(int elm, int condition) {
        writePairG(elm, condition);
        return this;
    }

    public CommandBuilder writeLinkedDevice(int eid, int rootEid, int elm) {
        writeTripleB(eid, rootEid, elm);
        return this;
    }

    public CommandBuilder writeTimeCfg(int[] timeCfg) {
        writeIntListK(timeCfg);
        return this;
    }

    public CommandBuilder writeTimeJob(int[] timeJob) {
        writeIntListL(timeJob);
        return this;
    }
}
