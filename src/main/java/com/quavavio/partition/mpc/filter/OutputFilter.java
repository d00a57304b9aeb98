package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the bytes it is given into the buffers of a FilterSink.
 */
public interface OutputFilter
        extends Closeable
{
    void setSink(FilterSink sink);

    /**
     * Encodes the buffer's bytes and releases it.
     */
    void offer(Buffer buffer)
            throws IOException;

    int write(ByteBuffer src)
            throws IOException;

    /**
     * Writes any trailing bytes and completes the sink.
     */
    void complete()
            throws IOException;

    void reset()
            throws IOException;

    @Override
    void close()
            throws IOException;
}
