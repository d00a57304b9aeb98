/*
 * Inflates gzip data by wrapping InputStreamFilter's source stream in a GZIPInputStream subclass
 * that exposes the end-of-stream flag and the running CRC.
 */
package com.quavavio.partition.mpc.filter.gzip;

import com.quavavio.partition.mpc.buffer.IoBufferAllocator;
import com.quavavio.partition.mpc.filter.EndOfStream;
import com.quavavio.partition.mpc.filter.InputStreamFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GzipInputStreamFilter extends InputStreamFilter
{
    private StreamEndGZIPInputStream inputStream;

    public GzipInputStreamFilter(IoBufferAllocator allocator)
            throws IOException
    {
        super(allocator);
    }

    @Override
    protected InputStream createStream() throws IOException
    {
        // A new GZIPInputStream is made whenever the channel is rebuilt, such as after reset, and
        // its constructor reads the gzip header from the source at once.
        inputStream = new StreamEndGZIPInputStream(getSourceStream());
        return inputStream;
    }

    @Override
    public boolean isEos()
    {
        // End of stream needs both the raw source to be exhausted and the gzip data to be
        // finished.
        return super.isEos() && inputStream != null && inputStream.isEos();
    }

    @Override
    public long crc()
    {
        // Gives the CRC-32 of the bytes inflated so far, or -1 before the first next().
        return inputStream != null ? inputStream.crc() : -1L;
    }

    private static class StreamEndGZIPInputStream extends GZIPInputStream implements EndOfStream
    {
        public StreamEndGZIPInputStream(InputStream stream) throws IOException
        {
            super(stream);
        }

        @Override
        public boolean isEos()
        {
            // eos is set by GZIPInputStream itself when it reaches the end of the compressed data.
            return eos;
        }
    
        public long crc()
        {
            return this.crc.getValue();
        }
    }
}
