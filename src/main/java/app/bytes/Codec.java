package app.bytes;

import java.nio.charset.StandardCharsets;

/** Turns text into the bytes that values serialize as. */
public final class Codec {
    private Codec() {
    }

    public static byte[] bytesOf(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
