/*
 * Supplies a filter's input as a series of buffers, with null at the end.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.Closeable;
import java.io.IOException;

public interface FilterSource extends Closeable
{
    Buffer next()
            throws IOException;
}
