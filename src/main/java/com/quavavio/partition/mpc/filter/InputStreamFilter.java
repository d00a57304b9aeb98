/*
 * Adapts a blocking InputStream transformation to the InputFilter pull model. SourceInputStream
 * turns the source's buffers into an InputStream, and createStream, which a subclass may override
 * to wrap it (GzipInputStreamFilter adds a decompressor), supplies the stream that is actually
 * read. next reads that stream through a lazily built channel into freshly allocated buffers. Data
 * flows from source.next through SourceInputStream, the created stream and filteringChannel, and
 * out of next, so setSource must be called before the first next.
 */
package com.quavavio.partition.mpc.filter;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.buffer.BufferUtil;
import com.quavavio.partition.mpc.buffer.IoBufferAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class InputStreamFilter
        implements InputFilter, FilterSource
{
    private FilterSource source;
    private IoBufferAllocator bufferAllocator;
    private InputStream sourceStream;
    /**
     * Built on the first next() and dropped by reset or close, so each reuse wraps the source
     * stream anew.
     */
    private ReadableByteChannel filteringChannel;

    public InputStreamFilter(IoBufferAllocator bufferAllocator)
            throws IOException
    {
        this.bufferAllocator = bufferAllocator;
        sourceStream = new SourceInputStream();
    }

    protected InputStream getSourceStream()
    {
        return sourceStream;
    }

    /**
     * The default passes source bytes through unchanged.
     */
    protected InputStream createStream()
            throws IOException
    {
        return getSourceStream();
    }

    @Override
    public void setSource(FilterSource source)
    {
        this.source = source;
    }

    @Override
    public Buffer next()
            throws IOException
    {
        // The finally block releases this buffer on every path that does not return it, including
        // end of stream and exceptions.
        Buffer buffer = bufferAllocator.allocateIoBuffer();
        try {
            ByteBuffer byteBuffer = buffer.getByteBuffer();

            int offset = byteBuffer.position();
            // The loop runs until at least one byte arrives, so a returned buffer is never empty.
            // A negative read means the created stream has ended.
            do {
                if (filteringChannel == null) {
                    filteringChannel = createChannel();
                }
                int len = filteringChannel.read(byteBuffer);
                if (len < 0) {
                    return null;
                }
            }
            while (byteBuffer.position() == offset);

            // Flips the buffer to the bytes read: with offset 0 and 300 bytes read, position
            // becomes 0 and limit 300. Ownership then passes to the caller, as in
            // FilteredReadableByteChannel.read.
            byteBuffer.limit(byteBuffer.position());
            byteBuffer.position(offset);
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
    public void reset()
            throws IOException
    {
        // Closing the channel also closes the stream it was made from. The source is closed and
        // cleared, so setSource is needed before the next use.
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }
        if (source != null) {
            source.close();
            source = null;
        }
    }

    @Override
    public boolean isEos()
    {
        // For the SourceInputStream made in the constructor, this is true once source.next has
        // returned null.
        return getSourceStream() instanceof EndOfStream ? ((EndOfStream) getSourceStream()).isEos() : false;
    }

    @Override
    public long crc()
    {
        return -1;
    }

    @Override
    public void close()
            throws IOException
    {
        if (filteringChannel != null) {
            filteringChannel.close();
            filteringChannel = null;
        }
        if (source != null) {
            source.close();
            source = null;
        }
    }

    private class SourceInputStream
            extends InputStream
            implements EndOfStream
    {
        private Buffer buffer;
        private byte[] singleByte;
        
        /**
         * lastArray and lastBuffer cache the wrapper of the last array, so repeated reads into the
         * same array avoid a new ByteBuffer.
         */
        private byte[] lastArray = null;
        
        private ByteBuffer lastBuffer = null;
        
        /**
         * Set only when source.next returns null, and it stays set for the life of this stream.
         */
        private boolean eos = false;

        @Override
        public int read()
                throws IOException
        {
            if (singleByte == null) {
                singleByte = new byte[1];
            }
            if (read(singleByte) == 1) {
                // The mask returns the byte as 0 to 255 and keeps -1 for end of stream.
                return singleByte[0] & 0xff;
            }
            else {
                return -1;
            }
        }

        @Override
        public int read(byte[] array, int offset, int length)
                throws IOException
        {
            final ByteBuffer byteBuffer;
            if (this.lastArray == array) {
                byteBuffer = lastBuffer;
            }
            else {
                byteBuffer = ByteBuffer.wrap(array);
            }
            // The window covers array from offset to offset plus length, clipped to the capacity:
            // offset 4 and length 8 give position 4 and limit 12.
            byteBuffer.limit(Math.min(offset + length, byteBuffer.capacity()));
            byteBuffer.position(offset);
            
            lastBuffer = byteBuffer;
            lastArray = array;
            
            int len;
            // A zero-byte transfer is retried while there is room, since InputStream.read may
            // return 0 only for a zero length.
            do {
                len = read(byteBuffer);
            }
            while (len == 0 && byteBuffer.hasRemaining());
            return len;
        }

        private int read(ByteBuffer dst)
                throws IOException
        {
            ByteBuffer buf;
            if (buffer == null) {
                Buffer ioBuffer = source.next();
                if (ioBuffer == null) {
                    eos = true;
                    return -1;
                }
                buffer = ioBuffer;
                buf = ioBuffer.getByteBuffer();
            }
            else {
                buf = buffer.getByteBuffer();
            }

            int length = BufferUtil.transferByteBuffer(buf, dst);
            // A drained source buffer is released at once, and a part-used one stays for the next
            // read.
            if (!buf.hasRemaining()) {
                buffer.release();
                buffer = null;
            }
            return length;
        }

        @Override
        public void close()
                throws IOException
        {
            // This runs when filteringChannel is closed, because closing the channel closes the
            // stream chain down to here.
            if (buffer != null) {
                buffer.release();
                buffer = null;
            }
        }

        @Override
        public boolean isEos()
        {
            return eos;
        }
    }

    /**
     * Called lazily from next(), so createStream, and anything its stream reads at construction,
     * runs only on the first pull.
     */
    protected ReadableByteChannel createChannel()
            throws IOException
    {
        return Channels.newChannel(createStream());
    }
}
