package jalvelix;

/**
 * Shared state of the block codec: readers parse {@code data}, builders grow {@code buffer}.
 */
public abstract class MsgBlockBase {
    protected byte[] data;
    /**
     * Starts empty rather than null, so a builder's first append has something to grow from.
     */
    protected byte[] buffer = new byte[0];
}
