/*
 * Parses a raw message block into header fields and a read position, leaving payload reads to the
 * inherited data, readPos and remaining fields. unpack picks long parsing for blocks of 11 bytes
 * or more and short parsing otherwise; setBlock installs values a caller already knows. The valid
 * flag is set by long parsing, or by setBlock with a sequence other than -1. It gates
 * getCommandCode, matchesCommandCode and getSequence, which give 0 or false for short blocks. The
 * byte getters read fixed header offsets, so callers must pass blocks at least that long.
 */
package jalvelix;

import rogo.iot.module.utils.ByteUtil;

public class MsgBlockReader extends MsgBlockReader2 {
    private final String TAG = "MsgBlockReader";

    private boolean valid = true;
    private int totalLength;
    private int sequence;
    private String sourceHex;

    public String getSourceHex() {
        return sourceHex;
    }

    /**
     * Returns 0 for a short block, so a short block and a long block carrying code 0 look the same
     * here.
     */
    public byte getCommandCode() {
        if (valid) {
            return data[9];
        }
        return 0;
    }

    public boolean matchesCommandCode() {
        if (valid) {
            switch (data[9]) {
                case CommandCode.commandCode13:
                case CommandCode.commandCode15:
                case CommandCode.commandCode16: {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads a received block: long when it has the 11-byte long header, short otherwise.
     */
    public static MsgBlockReader unpack(byte[] block) {
        MsgBlockReader reader = new MsgBlockReader();
        if (block.length >= 11) {
            reader.parseLongBlock(block);
        } else {
            reader.parseShortBlock(block);
        }
        return reader;
    }

    // Short block: payload starts right after the 5-byte header.
    public void parseShortBlock(byte[] block) {
        this.totalLength = block.length;
        this.data = block;
        this.readPos = 5;
        this.remaining = this.totalLength - this.readPos;
        // A block under 5 bytes leaves remaining negative: 3 bytes gives 5 for readPos and -2 for
        // remaining.
        this.valid = false;
    }

    // Long block: sequence at bytes 7-8, then a length-prefixed id at byte 10 kept as hex.
    public void parseLongBlock(byte[] block) {
        this.totalLength = block.length;
        this.data = block;
        this.sequence = ByteUtil.getUShort(this.data[7], this.data[8]);
        int sourceLength = ByteUtil.getUByte2Int(this.data[10]);
        this.readPos = 11;
        this.sourceHex = "";
        // Clamps the declared id length to the bytes after the header. A 15-byte block declaring
        // 10 copies only 4, leaving readPos at 15 and remaining at 0.
        sourceLength = Math.min(sourceLength, Math.max(0, this.totalLength - this.readPos));

        for(int i = 0; i < sourceLength; ++i) {
            // Each id byte is appended as hex text and consumed, so readPos ends just past the id.
            this.sourceHex = this.sourceHex + ByteUtil.byteToHex(this.data[this.readPos]);
            ++this.readPos;
        }

        this.remaining = this.totalLength - this.readPos;
        this.valid = true;
    }

    // A sequence of -1 marks a short block.
    public void setBlock(String sourceHex, int sequence, int readPos, byte[] block) {
        // Any sequence other than -1 keeps the caller's readPos and sourceHex. For a short block,
        // sourceHex keeps its previous value.
        this.valid = sequence != -1;
        this.totalLength = block.length;
        this.data = block;
        this.sequence = sequence;
        if (this.valid) {
            this.readPos = readPos;
            this.sourceHex = sourceHex;
        } else {
            // Mirrors parseShortBlock: the caller's readPos is ignored and the payload starts
            // after the 5-byte header.
            this.readPos = 5;
        }

        // Computed last so it reflects whichever readPos was chosen above.
        this.remaining = this.totalLength - this.readPos;
    }

    public byte getFirstByte() {
        return this.data[0];
    }

    public byte getSecondByte() {
        return this.data[1];
    }

    public byte getThirdByte() {
        return this.data[2];
    }

    public byte getFourthByte() {
        return this.data[3];
    }

    public int getFourthUnsigned() {
        return ByteUtil.getUByte2Int(getFourthByte());
    }

    public byte getFifthByte() {
        return this.data[4];
    }

    public int getFifthUnsigned() {
        return ByteUtil.getUByte2Int(getFifthByte());
    }

    /**
     * Reads bytes 3 and 4 together as one unsigned 16-bit value, whereas getFourthUnsigned and
     * getFifthUnsigned read each alone in the range 0 to 255.
     */
    public int getLength16() {
        return ByteUtil.getUShort(this.data[3], this.data[4]);
    }

    public int getSequence() {
        // A short block also gives 0, so this cannot tell it apart from a long block whose
        // sequence is 0.
        return this.valid ? this.sequence : 0;
    }
}
