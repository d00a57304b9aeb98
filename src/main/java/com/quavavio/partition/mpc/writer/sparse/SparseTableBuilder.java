package com.quavavio.partition.mpc.writer.sparse;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

/**
 * Keeps the (row, column, value) entries of rare columns in a temp file. Rows are added in
 * increasing order, so one column's entries are read back in row order.
 */
public class SparseTableBuilder
        implements Closeable
{
    private final File file;
    private MessagePacker packer;
    private final Map<Integer, Long> entryCounts = new HashMap<>();

    public SparseTableBuilder(File file)
            throws IOException
    {
        this.file = file;
        this.packer = MessagePack.newDefaultPacker(new BufferedOutputStream(Files.newOutputStream(file.toPath()), 65536));
    }

    public void add(long row, int columnIndex, Value value)
            throws IOException
    {
        packer.packLong(row);
        packer.packInt(columnIndex);
        packer.packValue(value);
        entryCounts.merge(columnIndex, 1L, Long::sum);
    }

    /**
     * Hands every entry of the column to the callback, in row order.
     */
    public void extract(int columnIndex, ExtractCallback callback)
            throws IOException
    {
        long count = entryCounts.getOrDefault(columnIndex, 0L);
        if (count == 0) {
            return;
        }
        packer.flush();
        try (InputStream in = Files.newInputStream(file.toPath());
                MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(in)) {
            // Stops as soon as the column's last entry is read.
            while (count > 0 && unpacker.hasNext()) {
                long row = unpacker.unpackLong();
                int column = unpacker.unpackInt();
                if (column == columnIndex) {
                    callback.call(row, unpacker.unpackValue());
                    count--;
                }
                else {
                    unpacker.skipValue();
                }
            }
        }
    }

    /**
     * Deletes the temp file; a second call does nothing.
     */
    @Override
    public void close()
            throws IOException
    {
        if (packer != null) {
            try {
                packer.close();
            }
            finally {
                packer = null;
                entryCounts.clear();
                Files.deleteIfExists(file.toPath());
            }
        }
    }

    public interface ExtractCallback
    {
        void call(long index, Value value)
                throws IOException;
    }
}
