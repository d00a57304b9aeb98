package com.quavavio.partition.mpc.buffer;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands out direct buffers of one size (native zlib calls accept only direct memory). Released
 * buffers are cleared and kept for reuse.
 */
public class IoBufferAllocator
{
    public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    private final int bufferSize;
    private final ConcurrentLinkedQueue<ByteBuffer> free = new ConcurrentLinkedQueue<>();

    public IoBufferAllocator()
    {
        this(DEFAULT_BUFFER_SIZE);
    }

    public IoBufferAllocator(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public Buffer allocateIoBuffer()
    {
        ByteBuffer buf = free.poll();
        if (buf == null) {
            buf = ByteBuffer.allocateDirect(bufferSize);
        }
        return new IoBuffer(buf);
    }

    private class IoBuffer
            implements Buffer
    {
        private ByteBuffer buffer;

        IoBuffer(ByteBuffer buffer)
        {
            this.buffer = buffer;
        }

        @Override
        public ByteBuffer getByteBuffer()
        {
            return buffer;
        }

        @Override
        public void release()
        {
            // A second release does nothing, so a buffer is never pooled twice.
            if (buffer != null) {
                buffer.clear();
                free.offer(buffer);
                buffer = null;
            }
        }
    }
}
