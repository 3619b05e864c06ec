package app.bytes;

/** A value held as bytes, that each kind serializes in its own way. */
public abstract class ByteArrayBase {
    protected final byte[] bytes;

    protected ByteArrayBase(byte[] bytes) {
        this.bytes = bytes;
    }

    public abstract byte[] toBytes();
}
