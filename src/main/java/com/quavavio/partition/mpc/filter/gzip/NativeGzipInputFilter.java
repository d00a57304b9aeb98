/*
 * Inflates gzip or zlib data through native zlib calls on a ZStream. next pulls compressed buffers
 * from the source into inBuffer and points the native stream at them and at a fresh output buffer.
 * It returns once inflate produces bytes. The zlib state is set up on the first inflate, rewound
 * by reset and freed by close, and setSource must come before next.
 */
package com.quavavio.partition.mpc.filter.gzip;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;
import com.quavavio.partition.mpc.filter.FilterSource;
import com.quavavio.partition.mpc.filter.InputFilter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeGzipInputFilter
        implements InputFilter
{
    protected FilterSource source;
    private ZStream zstream = new ZStream();
    private Zlib zlib = ZStream.getZlib();
    private boolean initialized;
    private IoBufferAllocator bufferAllocator;
    /**
     * Holds the current compressed input, which may be partly consumed and is kept across next
     * calls until drained.
     */
    private Buffer inBuffer;
    /**
     * Set when inflate returns 1. From then on next returns null until reset.
     */
    private boolean streamEnd;

    public NativeGzipInputFilter(IoBufferAllocator bufferAllocator)
    {
        this.bufferAllocator = bufferAllocator;
    }

    @Override
    public void setSource(FilterSource source)
    {
        this.source = source;
    }

    @Override
    public Buffer next() throws IOException
    {
        Buffer buffer = bufferAllocator.allocateIoBuffer();
        try {
            int produced = 0;
            ByteBuffer outBytes = buffer.getByteBuffer();
            while (true) {
                // Checked at the top of each pass, so bytes from the call that reached the end are
                // still returned and the following call returns null.
                if (streamEnd) {
                    return null;
                }

                if (inBuffer == null) {
                    inBuffer = source.next();
                    if (inBuffer == null) {
                        return null;
                    }
                }
                ByteBuffer inBytes = inBuffer.getByteBuffer();
                if (!inBytes.hasRemaining()) {
                    inBuffer.release();
                    inBuffer = null;
                    continue;
                }

                int inRemaining = inBytes.remaining();
                int inSet = zstream.set_in(inBytes, inRemaining);

                int outRemaining = outBytes.remaining();
                int outSet = zstream.set_out(outBytes, outRemaining);

                // Initialization waits until input and output are set and happens once until
                // close.
                if (!initialized) {
                    // window bits 47: accept both gzip and zlib headers
                    int err = zlib.inflateInit2_(zstream.getPointer(), 47, ZStream.getZlibVersion(), zstream.getSize());
                    zstream.checkError(err);
                    initialized = true;
                }

                int err = zlib.inflate(zstream.getPointer(), 1);
                if (err == 1) {
                    streamEnd = true;
                }
                else if (err == 0) {
                    streamEnd = false;
                }
                else {
                    zstream.checkError(err);
                }

                // Consumption is derived from the leftovers zlib reports: inSet 4096 with 1000
                // left in avail_in gives 3096 consumed, and the position moves on by that amount.
                int consumed = (int) (inSet - zstream.avail_in.get());

                inBytes.position(inBytes.position() + consumed);
                if (!inBytes.hasRemaining()) {
                    inBuffer.release();
                    inBuffer = null;
                }

                produced = (int) (outSet - zstream.avail_out.get());

                // When nothing was produced, such as when the input held only header bytes, the
                // loop feeds more input instead of returning an empty buffer.
                if (produced > 0) {
                    // The native call writes into the buffer without moving its position, so only
                    // the limit marks the end of the inflated bytes.
                    outBytes.limit(produced);
                    break;
                }
            }

            Buffer temp = buffer;
            buffer = null;
            return temp;
        }
        finally {
            if (buffer != null) {
                buffer.release();
            }
        }
    }

    @Override
    public void reset() throws IOException
    {
        // inflateReset keeps the native state allocated, so a new stream needs no second
        // inflateInit2_. The source is closed and must be set again.
        if (initialized) {
            int err = zlib.inflateReset(zstream.getPointer());
            zstream.checkError(err);
        }
        streamEnd = false;
        if (inBuffer != null) {
            inBuffer.release();
            inBuffer = null;
        }
        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public void close()
            throws IOException
    {
        if (initialized) {
            int err = zlib.inflateEnd(zstream.getPointer());
            zstream.checkError(err);
            // Cleared so that a second close does not end the native state again.
            initialized = false;
        }
        if (inBuffer != null) {
            inBuffer.release();
            inBuffer = null;
        }
        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public boolean isEos()
    {
        return streamEnd;
    }

    @Override
    public long crc()
    {
        // Read from the native stream state, so it covers only data inflated so far and needs no
        // zlib call.
        return zstream.adler.get();
    }
}
