/*
 * Turns a ReadableByteChannel into a FilterSource by reading it into buffers from the allocator.
 * Each next call yields one non-empty buffer, or null at the end of the channel.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ReadableByteChannelFilterSource implements FilterSource
{
    private ReadableByteChannel channel;
    private IoBufferAllocator bufferAllocator;

    public ReadableByteChannelFilterSource(ReadableByteChannel channel, IoBufferAllocator bufferAllocator)
    {
        this.channel = channel;
        this.bufferAllocator = bufferAllocator;
    }

    @Override
    public Buffer next() throws IOException
    {
        // The finally block releases the buffer unless it is returned, including at end of channel
        // and when a read throws.
        Buffer buffer = bufferAllocator.allocateIoBuffer();
        try {
            ByteBuffer byteBuffer = buffer.getByteBuffer();

            int offset = byteBuffer.position();
            // A read of 0 leads to another read rather than an empty buffer.
            do {
                int len = channel.read(byteBuffer);
                if (len < 0) {
                    return null;
                }
            }
            while (byteBuffer.position() == offset);

            // Flips to the bytes just read: 512 bytes read from offset 0 give position 0 and limit
            // 512.
            byteBuffer.limit(byteBuffer.position());
            byteBuffer.position(offset);
            Buffer temp = buffer;
            buffer = null;
            return temp;
        }
        finally {
            if (buffer != null) {
                buffer.release();
            }

        }
    }

    @Override
    public void close()
            throws IOException
    {
        // Closes the wrapped channel, which a filter reaches through its own close or reset.
        channel.close();
    }
}
