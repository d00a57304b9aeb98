package com.quavavio.partition.mpc.reader.input;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * A file whose byte ranges can be read as channels.
 */
public interface InputFile
        extends Closeable
{
    /**
     * A channel over the limit bytes that start at offset.
     */
    ReadableByteChannel openChannel(long offset, long limit)
            throws IOException;

    long size();

    @Override
    void close()
            throws IOException;
}
