/*
 * Helpers for java.nio ByteBuffers: heap or direct allocation, growing a buffer while keeping its
 * written bytes, and copying a byte range into a String, an array or another buffer. Methods that
 * read through array() need a heap buffer; a direct one makes array() throw
 * UnsupportedOperationException.
 */
package vpn.flashapp.vpn.android.flashid.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BufferUtils {

    /**
     * 创建自定义Bytebuffer
     *
     * @param isDirect 是否使用不使用虚拟机内存空间
     */
    public static ByteBuffer allocate(int capacity, boolean isDirect) throws IllegalArgumentException {
        if (capacity < 0)
            throw new IllegalArgumentException("capacity can't be negative");
        if (isDirect) {
            return ByteBuffer.allocateDirect(capacity);
        }

        return ByteBuffer.allocate(capacity);

    }


    /**
     * 增大ByteBuffer的容量，单位是字节
     */
    public static ByteBuffer increaseCapacity(ByteBuffer oldBuffer, int increaseSize) throws IllegalArgumentException {
        if (null == oldBuffer)
            throw new IllegalArgumentException("buffer is null");
        if (increaseSize < 0)
            throw new IllegalArgumentException("size less than 0");

        int originalLength = oldBuffer.capacity();
        int newCapacity = originalLength + increaseSize;

        ByteBuffer newBuffer = allocate(newCapacity, oldBuffer.isDirect());

        // flip makes the bytes written so far, from 0 to the old position, the range copied. With
        // capacity 10, 6 bytes written and increaseSize 4, the new buffer has capacity 14 and
        // position 6, ready for more writes. The old buffer is left flipped.
        oldBuffer.flip();
        newBuffer.put(oldBuffer);

        return newBuffer;
    }

    /**
     * 将ByteBuffer转换为String
     */
    public static String toString(ByteBuffer buffer) {
        // Each byte is cast to char on its own, so only ASCII round-trips; a byte such as 0xE4
        // sign-extends to the char U+FFE4.
        byte[] buff = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < buff.length; i++) {
            builder.append((char) buff[i]);
        }
        return builder.toString();
    }

    /**
     * 将ByteBuffer转换为String
     */
    public static String toString(ByteBuffer buffer, int start, int limit) {
        // start and limit are indices into the backing array, not offsets from the buffer's
        // position, and the buffer's position is not changed.
        byte[] buff = Arrays.copyOfRange(buffer.array(), start, limit);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < buff.length; i++) {
            builder.append((char) buff[i]);
        }
        return builder.toString();
    }

    /**
     * 将ByteBuffer转换为byte数组
     */
    public static byte[] copy(ByteBuffer buffer, int start, int limit) {
        return Arrays.copyOfRange(buffer.array(), start, limit);
    }

    /**
     * 将一个Buffer中的某部分移动到另外一个Buffer中
     */
    public static void copy(ByteBuffer input, int start, int limit, ByteBuffer buffer) {

        // The put advances the destination's position by limit minus start; the input's position
        // stays as it was.
        buffer.put(Arrays.copyOfRange(input.array(), start, limit));
    }

    /**
     * 打印当前position到limit之间的数据
     */
    public static void print(ByteBuffer input, String s) {
        int position = input.position();
        LogUtils.debug("printBuffer:" + input.position() + ":" + input.limit() + s, toString(input, position, input.limit()));
        input.position(position);
    }

}
