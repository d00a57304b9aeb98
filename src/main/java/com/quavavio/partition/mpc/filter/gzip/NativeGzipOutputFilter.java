/*
 * Compresses bytes into gzip format with native zlib deflate on a ZStream, writing directly into
 * the sink's buffers. write and offer feed input through process, which sets up the deflater on
 * first use. complete finishes the stream and then completes the sink. reset rewinds the deflater
 * and close frees it, and both close the sink, so setSink must come before writing.
 */
package com.quavavio.partition.mpc.filter.gzip;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.filter.FilterSink;
import com.quavavio.partition.mpc.filter.OutputFilter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativeGzipOutputFilter
        implements OutputFilter
{
    protected FilterSink sink;
    private ZStream zstream = new ZStream();
    private Zlib zlib = ZStream.getZlib();
    private boolean initialized;

    @Override
    public void setSink(FilterSink sink)
    {
        this.sink = sink;
    }

    @Override
    public void offer(Buffer buffer)
            throws IOException
    {
        try {
            write(buffer.getByteBuffer());
        }
        finally {
            // The offered buffer is released even when compression fails, so ownership passes with
            // the call.
            buffer.release();
        }
    }

    @Override
    public int write(ByteBuffer src)
            throws IOException
    {
        ByteBuffer dst = sink.getCurrentBuffer();

        int totalLength = 0;
        while (src.hasRemaining()) {
            // Before each deflate call, moves to a new sink buffer if fewer than 512 bytes of room
            // remain.
            if (dst.remaining() < 512) {
                sink.forward();
                dst = sink.getCurrentBuffer();
            }
            // The total counts input consumed, not output produced. The loop runs until src is
            // fully taken, which can span several sink buffers.
            totalLength += process(src, dst);
        }
        return totalLength;
    }

    @Override
    public void complete()
            throws IOException
    {
        // With no prior write the deflater was never set up, so the method returns without
        // touching the sink.
        if (!initialized) {
            return;
        }

        ByteBuffer dst = sink.getCurrentBuffer();

        while (true) {
            if (dst.remaining() < 512) {
                sink.forward();
                dst = sink.getCurrentBuffer();
            }
            int outRemaining = dst.remaining();

            int outSet = zstream.set_out(dst, outRemaining);

            // flush mode 4: finish the stream
            int err = zlib.deflate(zstream.getPointer(), 4);

            int produced = (int) (outSet - zstream.avail_out.get());
            // Output is advanced before the break so the final bytes are in the buffer when the
            // sink completes.
            dst.position(dst.position() + produced);

            // Return code 1 ends the loop. Any other code goes to checkError, and the loop repeats
            // with more room for pending output.
            if (err == 1) {
                break;
            }

            zstream.checkError(err);
        }
        sink.complete();
    }

    private int process(ByteBuffer src, ByteBuffer dst)
            throws IOException
    {
        if (!initialized) {
            // window bits 31: gzip header and trailer
            int err = zlib.deflateInit2_(zstream.getPointer(), -1, 8, 31, 9, 0, ZStream.getZlibVersion(), zstream.getSize());
            zstream.checkError(err);
            initialized = true;
        }

        int inRemaining = src.remaining();
        int inSet = zstream.set_in(src, inRemaining);

        int outRemaining = dst.remaining();
        int outSet = zstream.set_out(dst, outRemaining);

        int err = zlib.deflate(zstream.getPointer(), 0);
        zstream.checkError(err);

        // Both buffers advance by what zlib reports: outSet 2048 with 1548 left in avail_out means
        // 500 bytes were written.
        int produced = (int) (outSet - zstream.avail_out.get());
        int inConsumed = (int) (inSet - zstream.avail_in.get());

        dst.position(dst.position() + produced);
        src.position(src.position() + inConsumed);
        // deflate may hold input internally, so a call can consume bytes while producing none.
        return inConsumed;
    }

    @Override
    public void reset()
            throws IOException
    {
        if (initialized) {
            // deflateReset keeps the native state for the next stream. The sink is closed and must
            // be set again.
            int err = zlib.deflateReset(zstream.getPointer());
            zstream.checkError(err);
        }
        if (sink != null) {
            sink.close();
            sink = null;
        }
    }

    @Override
    public void close()
            throws IOException
    {
        if (initialized) {
            int err = zlib.deflateEnd(zstream.getPointer());
            // Cleared before the code is checked, so a later close never frees the state a second
            // time.
            initialized = false;
            // -3 (Z_DATA_ERROR) only says that a stream closed before complete() lost its pending
            // output; the zlib state is freed all the same.
            if (err != -3) {
                zstream.checkError(err);
            }
        }
        if (sink != null) {
            sink.close();
            sink = null;
        }
    }
}
