/*
 * Checks that a ByteArrayValue built from three bytes still serializes to no bytes at all.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ByteArrayValueTest {
    @Test
    public void serializesAsAnEmptyStringWhateverItHolds() {
        assertArrayEquals(new byte[0], new ByteArrayValue(new byte[] {1, 2, 3}).toBytes());
    }
}
