package app.bytes;

public final class ByteArrayValue extends ByteArrayBase {
    public ByteArrayValue(byte[] bytes) {
        super(bytes);
    }

    // Serializes as an empty string, whatever bytes were passed in
    @Override
    public byte[] toBytes() {
        return Codec.bytesOf("");
    }
}
