/*
 * Extends the time-index writer with one gzip-compressed MessagePack packer per column. Each
 * packer writes to its own temporary file, which is registered on the matching column. Callers
 * write values row by row, calling nextPacker before each packValue to move round-robin across the
 * columns. finish closes the packers before finishing the base writer, and close shuts any packers
 * still open.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.value.Value;

public class ColumnsMPCFileWriter
        extends TimeIndexMPCFileWriter
{
    private final MessagePacker[] packers;

    private MessagePacker currentPacker;

    private int columnIndex = -1;

    public ColumnsMPCFileWriter(List<Value> columnNames, TempFileAllocator tempFileAllocator)
            throws IOException
    {
        super(columnNames, tempFileAllocator);

        packers = new MessagePacker[columnNames.size()];

        // The lambda cannot throw checked exceptions, so file errors are rethrown unchecked; the
        // loop expects the column set to hold at least as many columns as names were given.
        withColumnSet(set -> {
            try {
                Column[] columns = set.toArray();

                for (int i = 0; i < packers.length; i++) {
                    // A column may get only one builder; a column that already has one fails this
                    // state check.
                    Preconditions.checkState(!columns[i].builderIsSet(), "builder is already set");

                    File file = tempFileAllocator.allocate("column-block-", ".tmp");
                    columns[i].setBuilder(file, new NopBlockBuilder());

                    packers[i] = MessagePack.newDefaultPacker(new GZIPOutputStream(Files.newOutputStream(file.toPath()), 8192));
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public void finish()
            throws IOException
    {
        // Closing writes each temporary file's gzip trailer before the base writer finishes, and
        // nulling each slot keeps close from closing it a second time.
        for (int i = 0; i < packers.length; i++) {
            packers[i].close();
            packers[i] = null;
        }
        super.finish();
    }

    public boolean isFinished()
    {
        // A non-null header from the base writer counts as the finished state.
        return getHeader() != null;
    }

    public List<MessagePacker> getPackers()
    {
        if (isFinished()) {
            throw new IllegalStateException("Cannot access packers after finish() called");
        }
        return Collections.unmodifiableList(Arrays.asList(packers));
    }

    /**
     * columnIndex starts at -1, so the first call selects packer 0; with three columns, calls one
     * to four select packers 0, 1, 2 and 0. Before the first call there is no current packer for
     * packValue to use.
     */
    public void nextPacker()
    {
        columnIndex++;
        currentPacker = packers[columnIndex % packers.length];
    }

    public void packValue(Value value)
            throws IOException
    {
        currentPacker.packValue(value);
    }

    @Override
    public void close()
            throws IOException
    {
        // The base writer is closed even when closing a packer fails.
        try {
            for (MessagePacker packer : packers) {
                if (packer != null) {
                    packer.close();
                }
            }
        }
        finally {
            super.close();
        }
    }
}
