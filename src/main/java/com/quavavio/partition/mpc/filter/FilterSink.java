/*
 * The output side of a filter: a writer fills getCurrentBuffer, calls forward to move on, and
 * calls complete at the end.
 */
package com.quavavio.partition.mpc.filter;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface FilterSink extends Closeable
{
    ByteBuffer getCurrentBuffer()
            throws IOException;

    void forward()
            throws IOException;

    void complete()
            throws IOException;
}
