package com.quavavio.partition.mpc.filter.gzip;

import com.quavavio.partition.mpc.buffer.IoBufferAllocator;
import com.quavavio.partition.mpc.filter.FilterSource;
import com.quavavio.partition.mpc.filter.InputFilter;
import com.quavavio.partition.mpc.filter.InputFilterFactory;

import java.io.IOException;

/**
 * Creates gzip decoders that call the system zlib. Loaded by name from GzipInputFilterFactory.get.
 */
public class NativeGzipInputFilterFactory
        implements InputFilterFactory
{
    private final IoBufferAllocator bufferAllocator;

    public NativeGzipInputFilterFactory(IoBufferAllocator bufferAllocator)
    {
        if (!ZStream.available()) {
            throw new UnsupportedOperationException("zlib is not available");
        }
        this.bufferAllocator = bufferAllocator;
    }

    @Override
    public InputFilter newInputFilter()
            throws IOException
    {
        return new NativeGzipInputFilter(bufferAllocator);
    }

    @Override
    public InputFilter newInputFilter(FilterSource source)
            throws IOException
    {
        InputFilter filter = newInputFilter();
        filter.setSource(source);
        return filter;
    }
}
