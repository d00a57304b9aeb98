/*
 * Exposes an InputFilter as a ReadableByteChannel over another channel. The constructor points the
 * filter's source at a ReadableByteChannelFilterSource over in. Each read therefore pulls raw
 * buffers from in through the filter and copies the filtered bytes into the caller's buffer,
 * holding any leftover between calls.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.BufferUtil;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class FilteredReadableByteChannel implements ReadableByteChannel
{
    protected ReadableByteChannel in;
    private InputFilter filter;
    private Buffer buffer;

    public FilteredReadableByteChannel(ReadableByteChannel in, InputFilter filter, IoBufferAllocator allocator)
    {
        this.in = in;
        this.filter = filter;
        filter.setSource(new ReadableByteChannelFilterSource(in, allocator));
    }

    @Override
    public int read(ByteBuffer dst)
            throws IOException
    {
        // A held buffer is drained before the filter is asked for more, and a null from the filter
        // ends the channel with -1.
        if (buffer == null) {
            buffer = filter.next();
            if (buffer == null) {
                return -1;
            }
        }
        ByteBuffer buf = buffer.getByteBuffer();
        int length = BufferUtil.transferByteBuffer(buf, dst);
        // Only a fully drained buffer is released. When dst has less room than buf, the buffer is
        // kept for the next read.
        if (!buf.hasRemaining()) {
            buffer.release();
            buffer = null;
        }
        return length;
    }

    @Override
    public boolean isOpen()
    {
        return in.isOpen();
    }

    @Override
    public void close()
            throws IOException
    {
        filter.close();
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
    }
}
