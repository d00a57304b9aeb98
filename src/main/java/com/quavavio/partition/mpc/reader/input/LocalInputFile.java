/*
 * Reads a local file as a bounded channel: each openChannel call opens a fresh stream, skips to
 * the offset and caps reading at limit bytes, and close() closes the stream from the latest call.
 * Hashing follows the file path.
 */
package com.quavavio.partition.mpc.reader.input;

import com.quavavio.partition.mpc.reader.LimitedReadableByteChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;

public class LocalInputFile
        implements InputFile
{
    private final File path;
    private InputStream inputStream;

    public LocalInputFile(File path)
    {
        this.path = path;
    }

    @Override
    public ReadableByteChannel openChannel(long offset, long limit)
            throws IOException
    {
        // The field keeps only the last opened stream, so close() reaches only that one.
        inputStream = Files.newInputStream(path.toPath());
        inputStream.skip(offset);
        return new LimitedReadableByteChannel(Channels.newChannel(inputStream), limit);
    }

    @Override
    public long size()
    {
        return path.length();
    }

    @Override
    public void close()
            throws IOException
    {
        if (inputStream != null) {
            inputStream.close();
        }
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }
}
