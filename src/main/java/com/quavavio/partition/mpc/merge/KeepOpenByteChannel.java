package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.reader.LimitedReadableByteChannel;

import java.nio.channels.SeekableByteChannel;

/**
 * Reads at most size bytes from the channel's current position. Closing it leaves the channel
 * open for the caller to reuse.
 */
public class KeepOpenByteChannel
        extends LimitedReadableByteChannel
{
    public KeepOpenByteChannel(SeekableByteChannel channel, long size)
    {
        super(channel, size);
    }

    @Override
    public void close()
    {
        // the wrapped channel stays open
    }
}
