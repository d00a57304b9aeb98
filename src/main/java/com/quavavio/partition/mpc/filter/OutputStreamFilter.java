/*
 * Adapts a blocking OutputStream transformation to the OutputFilter push model. Bytes that are
 * written or offered pass through filteringChannel, built lazily over createStream, which a
 * subclass may override to wrap SinkOutputStream. SinkOutputStream copies whatever reaches it into
 * the sink's current buffer and forwards whenever one fills. setSink must come first, and complete
 * closes the channel before completing the sink.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public class OutputStreamFilter
        implements OutputFilter
{
    protected FilterSink sink;
    private SinkOutputStream sinkStream = new SinkOutputStream();
    /**
     * Created on the first write or offer, and dropped by complete, reset or close.
     */
    private WritableByteChannel filteringChannel;

    public OutputStreamFilter()
            throws IOException
    {
    }

    private class SinkOutputStream
            extends OutputStream
    {
        @Override
        public void write(int b)
                throws IOException
        {
            // Goes through the array path, allocating a one-byte array per call.
            byte[] array = new byte[1];
            array[0] = (byte) b;
            write(array);
        }

        @Override
        public void write(byte[] b)
                throws IOException
        {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len)
                throws IOException
        {
            // Splits the bytes across sink buffers. With 3 bytes of room and len 10, 3 bytes fill
            // the current buffer and forward moves on. The other 7 go to the next buffer if it has
            // room; otherwise the loop repeats.
            ByteBuffer buf = getCurrentBuffer();
            int remaining = buf.remaining();
            while (remaining < len) {
                buf.put(b, off, remaining);
                
                len -= remaining;
                off += remaining;
                
                buf = getNextBuffer();
                remaining = buf.remaining();
            }
            buf.put(b, off, len);
        }

        @Override
        public void flush()
                throws IOException
        {
            // Nothing should be done
        }

        @Override
        public void close()
                throws IOException
        {
            // Nothing should be done
        }
    }

    private ByteBuffer getCurrentBuffer()
            throws IOException
    {
        return sink.getCurrentBuffer();
    }

    private ByteBuffer getNextBuffer()
            throws IOException
    {
        sink.forward();
        return sink.getCurrentBuffer();
    }

    protected OutputStream getSinkStream()
    {
        return sinkStream;
    }

    protected OutputStream createStream()
            throws IOException
    {
        return getSinkStream();
    }

    @Override
    public void setSink(FilterSink sink)
    {
        this.sink = sink;
    }

    @Override
    public void offer(Buffer buffer)
            throws IOException
    {
        // The offered buffer is released even on failure, so the caller gives up ownership with
        // the call.
        if (filteringChannel == null) {
            filteringChannel = createChannel();
        }
        try {
            filteringChannel.write(buffer.getByteBuffer());
            // forward runs after each write, even when the bytes fit in the current buffer.
            sink.forward();
        }
        finally {
            buffer.release();
        }
    }

    @Override
    public int write(ByteBuffer src)
            throws IOException
    {
        if (filteringChannel == null) {
            filteringChannel = createChannel();
        }
        int len = filteringChannel.write(src);
        sink.forward();
        return len;
    }

    @Override
    public void complete()
            throws IOException
    {
        // Closing the channel first lets a stream that wraps the sink stream emit its last bytes
        // before sink.complete.
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }
        sink.complete();
    }

    protected WritableByteChannel createChannel()
            throws IOException
    {
        return Channels.newChannel(createStream());
    }

    @Override
    public void reset()
            throws IOException
    {
        // The sink is closed and cleared, so setSink must come before the next write. close
        // performs the same steps.
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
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
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }
        if (sink != null) {
            sink.close();
            sink = null;
        }
    }
}
