package com.quavavio.partition.mpc.reader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads at most limit bytes from the wrapped channel, then reports the end of input.
 */
public class LimitedReadableByteChannel
        implements ReadableByteChannel
{
    protected ReadableByteChannel channel;
    private long remaining;

    public LimitedReadableByteChannel(ReadableByteChannel channel, long limit)
    {
        this.channel = channel;
        this.remaining = limit;
    }

    @Override
    public int read(ByteBuffer dst)
            throws IOException
    {
        if (remaining <= 0) {
            return -1;
        }
        int readBytes;
        if (dst.remaining() > remaining) {
            int originalLimit = dst.limit();
            dst.limit(dst.position() + (int) remaining);
            try {
                readBytes = channel.read(dst);
            }
            finally {
                dst.limit(originalLimit);
            }
        }
        else {
            readBytes = channel.read(dst);
        }
        if (readBytes > 0) {
            remaining -= readBytes;
        }
        return readBytes;
    }

    @Override
    public boolean isOpen()
    {
        return channel.isOpen();
    }

    @Override
    public void close()
            throws IOException
    {
        channel.close();
    }
}
