/*
 * Serves many bounded readers from one lazily opened FileChannel on a local file. Each reader
 * keeps its own position and seeks the shared channel to it before every read, so readers can
 * interleave without disturbing each other's progress. The file size is captured once at
 * construction. The channel belongs to the outer object: readers leave it open, and only the
 * file's close() closes it and lets the next openChannel reopen it.
 */
package com.quavavio.partition.mpc.reader.input;

import com.quavavio.partition.mpc.reader.LimitedReadableByteChannel;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.StandardOpenOption;

public class SharedLocalInputFile
        implements InputFile
{
    private final File path;
    private final long fileSize;
    private FileChannel channel;

    public SharedLocalInputFile(File path)
    {
        this.path = path;
        // Read once here, so later growth of the file is not seen by size() or by the range check.
        this.fileSize = path.length();
    }

    @Override
    public ReadableByteChannel openChannel(long offset, long limit)
            throws IOException
    {
        if (channel == null) {
            channel = FileChannel.open(path.toPath(), StandardOpenOption.READ);
        }
        return new SharedLimitedReadableByteChannel(channel, offset, limit);
    }

    @Override
    public long size()
    {
        return fileSize;
    }

    @Override
    public void close()
            throws IOException
    {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    private class SharedLimitedReadableByteChannel
            extends LimitedReadableByteChannel
    {
        private long position;

        public SharedLimitedReadableByteChannel(FileChannel channel, long position, long limit)
        {
            super(channel, limit);
            // Rejects ranges that run past the recorded size; for example, position 90 with limit
            // 20 on a 100-byte file fails because 110 > 100.
            Preconditions.checkArgument(position + limit <= SharedLocalInputFile.this.fileSize, "Position(%s) with limit(%s) cannot exceed file size(%s/%s)", position, limit, SharedLocalInputFile.this.path.getAbsolutePath(), SharedLocalInputFile.this.fileSize);
            this.position = position;
        }

        @Override
        public int read(ByteBuffer byteBuffer)
                throws IOException
        {
            ((FileChannel) channel).position(position);
            // The parent class applies the limit after the seek. Only positive reads advance the
            // position, so an end-of-stream -1 leaves it unchanged.
            int readBytes = super.read(byteBuffer);
            if (readBytes > 0) {
                position += readBytes;
            }
            return readBytes;
        }

        @Override
        public void close()
                throws IOException
        {
            // don't close here
        }
    }
}
