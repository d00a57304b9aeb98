/*
 * Opens a file for writing through Files.newOutputStream and returns a MessagePack packer over it,
 * wrapped in gzip when the type is GZIP. The caller owns the packer and must close it so the gzip
 * trailer is written.
 */
package com.quavavio.partition.mpc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.Preconditions;

public class MessagePackerFactory
{
    private final CompressionType compressionType;

    public MessagePackerFactory(CompressionType compressionType)
    {
        this.compressionType = Preconditions.checkNotNull(compressionType, "compression type is null");
    }

    public MessagePacker openFile(File f)
            throws IOException
    {
        OutputStream out = Files.newOutputStream(f.toPath());
        if (compressionType == CompressionType.GZIP) {
            out = new GZIPOutputStream(out);
        }
        return MessagePack.newDefaultPacker(out);
    }
}
