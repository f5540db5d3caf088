/*
 * Checks BufferUtils. increaseCapacity keeps a direct buffer direct, adds the requested bytes to
 * its capacity, and keeps both the written bytes and the position. It rejects a null buffer or a
 * negative increase with IllegalArgumentException. The toString and copy helpers read ISO-8859-1
 * text either from the position to the limit or by absolute index.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtilsTest {

    @Test
    public void growsAndCopiesBuffers() {
        ByteBuffer direct = BufferUtils.allocate(4, true);
        direct.put(new byte[] {1, 2, 3});
        ByteBuffer grown = BufferUtils.increaseCapacity(direct, 6);
        assertTrue(grown.isDirect());
        // A capacity of 4 grown by 6 gives 10, so the argument is an increase and not a new total.
        assertEquals(10, grown.capacity());
        assertEquals(3, grown.position());
        grown.flip();
        byte[] kept = new byte[3];
        grown.get(kept);
        assertArrayEquals(new byte[] {1, 2, 3}, kept);

        ByteBuffer heap = ByteBuffer.wrap("GET /a.png".getBytes(StandardCharsets.ISO_8859_1));
        heap.position(4);
        assertEquals("/a.png", BufferUtils.toString(heap));
        assertEquals("GET", BufferUtils.toString(heap, 0, 3));
        // The indices 4 to 6 select "/a", so the end index is exclusive.
        assertArrayEquals("/a".getBytes(StandardCharsets.ISO_8859_1), BufferUtils.copy(heap, 4, 6));
        ByteBuffer target = ByteBuffer.allocate(8);
        // Only the target's position moves; heap stays at 4, so the read from the source is
        // absolute.
        BufferUtils.copy(heap, 0, 4, target);
        assertEquals(4, target.position());
        assertEquals(4, heap.position());
    }

    @Test
    public void rejectsNegativeSizesAndNull() {
        try {
            BufferUtils.increaseCapacity(null, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            BufferUtils.increaseCapacity(ByteBuffer.allocate(1), -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
