/*
 * Creates gzip input filters. It prefers a native factory found by reflection and otherwise makes
 * GzipInputStreamFilter instances that inflate with java.util.zip.
 */
package com.quavavio.partition.mpc.filter.gzip;

import com.quavavio.partition.mpc.buffer.IoBufferAllocator;
import com.quavavio.partition.mpc.filter.FilterSource;
import com.quavavio.partition.mpc.filter.InputFilter;
import com.quavavio.partition.mpc.filter.InputFilterFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;

public class GzipInputFilterFactory
        implements InputFilterFactory
{
    protected IoBufferAllocator bufferAllocator;

    public GzipInputFilterFactory(IoBufferAllocator bufferAllocator)
    {
        this.bufferAllocator = bufferAllocator;
    }

    public static InputFilterFactory get(IoBufferAllocator allocator)
    {
        // Any failure to load or build the native factory, such as a missing class, falls through
        // to the Java factory.
        try {
            Class<?> factoryClass = Class.forName("com.quavavio.partition.mpc.filter.gzip.NativeGzipInputFilterFactory");
            Constructor<?> constructor = factoryClass.getConstructor(IoBufferAllocator.class);
            return (InputFilterFactory) constructor.newInstance(allocator);
        }
        catch (UnsupportedOperationException e) {
        }
        catch (Exception e) {
        }
        return new GzipInputFilterFactory(allocator);
    }

    @Override
    public InputFilter newInputFilter()
            throws IOException
    {
        // Each call yields a fresh filter whose source is given later through setSource.
        return new GzipInputStreamFilter(bufferAllocator);
    }

    @Override
    public InputFilter newInputFilter(FilterSource source)
            throws IOException
    {
        // Sources are not taken here, so callers use newInputFilter() and then setSource.
        throw new UnsupportedOperationException();
    }
}
