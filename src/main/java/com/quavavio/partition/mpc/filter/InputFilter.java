/*
 * A pull-style filter: setSource gives its input, next yields transformed buffers, reset prepares
 * it for reuse, and crc reports a checksum.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.Closeable;
import java.io.IOException;

public interface InputFilter extends EndOfStream, Closeable
{
    void setSource(FilterSource source);

    Buffer next()
            throws IOException;
    
    void reset()
            throws IOException;

    long crc();
}
