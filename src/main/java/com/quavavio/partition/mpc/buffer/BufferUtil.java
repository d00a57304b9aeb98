package com.quavavio.partition.mpc.buffer;

import java.nio.ByteBuffer;

public final class BufferUtil
{
    private BufferUtil() {}

    /**
     * Copies as many bytes as both buffers allow and advances both positions by that count.
     */
    public static int transferByteBuffer(ByteBuffer src, ByteBuffer dst)
    {
        int length = Math.min(src.remaining(), dst.remaining());
        if (length == src.remaining()) {
            dst.put(src);
        }
        else {
            ByteBuffer slice = src.slice();
            slice.limit(length);
            dst.put(slice);
            src.position(src.position() + length);
        }
        return length;
    }
}
