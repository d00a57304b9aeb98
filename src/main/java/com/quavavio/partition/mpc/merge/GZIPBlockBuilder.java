/*
 * Block builder that writes its data gzip-compressed to a file through a 64 KiB buffer and writes
 * each missing value as one MessagePack nil byte. Callers write through getOutput until close,
 * which may be called more than once.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.writer.BlockBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

public class GZIPBlockBuilder
        extends BlockBuilder
{
    private OutputStream output;

    public GZIPBlockBuilder(File file)
    {
        super(null);
        try {
            this.output = new GZIPOutputStream(Files.newOutputStream(file.toPath()), 65536);
        }
        catch (IOException e) {
            // A constructor cannot pass on the checked open failure, so it is wrapped in an
            // unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void fillNil(long count)
            throws IOException
    {
        for (long i = 0; i < count; i++) {
            // msgpack nil
            output.write(0xc0);
        }
    }

    public OutputStream getOutput()
    {
        // After close the field is null, so this fails with "output closed" instead of returning a
        // closed stream.
        return Objects.requireNonNull(output, "output closed");
    }

    @Override
    public void close()
            throws IOException
    {
        if (output != null) {
            output.close();
            output = null;
        }
    }
}
