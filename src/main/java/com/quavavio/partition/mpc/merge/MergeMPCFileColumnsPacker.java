/*
 * Appends the compressed column blocks of several MPC files into one growing temp file per column
 * of a ColumnSet, so that each column ends up with one msgpack value per merged record. Each
 * extract call decompresses every source column and feeds it into a per-column GZIP stream that
 * stays open across calls, while the file stream under it is reopened in append mode and closed
 * again each time. Columns a file lacks are padded with nil bytes, and columns first met late are
 * back-filled. Call extract for each input, then finish to end the GZIP streams; close only
 * releases file handles.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.ColumnSet;
import com.quavavio.partition.mpc.MPCFile.ColumnInfo;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import com.google.common.io.ByteStreams;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.msgpack.value.Value;

import static com.quavavio.partition.mpc.MPCFile.readHeaderAndColumnInfo;
import static com.google.common.base.Preconditions.checkState;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static org.msgpack.value.ValueFactory.newBinary;

/**
 * Merges multiple MPC file columns and generate a merged column file (compressed) which can be used to
 * build a MPC file.
 */
public class MergeMPCFileColumnsPacker
    implements Closeable
{
    private final TempFileAllocator tempFileAllocator;
    /**
     * One GZIP stream per column, created on its first output and reused by later extract calls,
     * so each column file holds a single compressed stream.
     */
    private final Map<Value, OutputStream> compressedOutputs;
    private final Map<Value, ResettableOutputStream> fileOutputs;
    /**
     * Records merged by earlier extract calls, which is how many values each column already holds.
     */
    private long totalPosition;

    public MergeMPCFileColumnsPacker(TempFileAllocator tempFileAllocator)
    {
        this.tempFileAllocator = Objects.requireNonNull(tempFileAllocator, "tempFileAllocator is null");
        this.compressedOutputs = new HashMap<>();
        this.fileOutputs = new HashMap<>();
    }

    public void extract(ColumnSet columnSet, File file, long recordCount)
        throws IOException
    {
        checkState(file.exists() && file.canRead(), "cannot access local file: " + file.getAbsolutePath());
        // Names removed below are those this file supplies; whatever remains afterwards is a
        // column the file lacks.
        Set<Value> columnNames = getColumnNames(columnSet);

        try (SeekableByteChannel srcSeekableByteChannel = Files.newByteChannel(file.toPath(), StandardOpenOption.READ)) {
            for (ColumnInfo srcColumnInfo : readHeaderAndColumnInfo(srcSeekableByteChannel, file.length()).getColumnList()) {
                Value srcColName = newBinary(srcColumnInfo.getName());
                OutputStream out = getColumnOutput(columnSet, srcColName);
                // A column not yet in the set must first catch up: after inputs totalling 3
                // records, a column first seen now gets 3 nils before its own values.
                if (!columnNames.remove(srcColName)) {
                    for (long i = 0; i < totalPosition; ++i) {
                        out.write(0xC0);  // nil
                    }
                }

                srcSeekableByteChannel.position(srcColumnInfo.getOffset());
                try (GZIPInputStream srcCompressedInput = new GZIPInputStream(Channels.newInputStream(new KeepOpenByteChannel(srcSeekableByteChannel, srcColumnInfo.getSize())))) {
                    ByteStreams.copy(srcCompressedInput, out);
                }
                // Releases the file handle after each column; the GZIP stream stays in
                // compressedOutputs for the next call.
                closeFileOutput(srcColName);
            }
        }

        // For a 2-record file without column b, b gains two 0xC0 bytes and stays aligned with the
        // other columns.
        for (Value colName : columnNames) {
            OutputStream out = getColumnOutput(columnSet, colName);
            for (long i = 0; i < recordCount; ++i) {
                out.write(0xC0);  // nil
            }
            closeFileOutput(colName);
        }
        totalPosition += recordCount;
    }

    private Set<Value> getColumnNames(ColumnSet columnSet)
    {
        Set<Value> columnNames = new HashSet<>();
        for (Column column : columnSet) {
            columnNames.add(column.getName());
        }
        return columnNames;
    }

    private OutputStream getColumnOutput(ColumnSet columnSet, Value colName)
        throws IOException
    {
        Column column = columnSet.get(colName);
        File file;
        // A column that already has a file keeps appending to it; otherwise a new temp file is
        // allocated and registered with a NopBlockBuilder so later calls find it.
        if (column.builderIsSet()) {
            file = column.getFile();
        }
        else {
            file = tempFileAllocator.allocate("column-block-", ".tmp");
            column.setBuilder(file, new NopBlockBuilder());
        }
        OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ResettableOutputStream fileOutput = fileOutputs.get(colName);
        // Only the first use creates the wrapper and GZIP stream; later uses point the existing
        // wrapper at the newly opened append stream, so compression continues where it stopped.
        if (fileOutput == null) {
            fileOutput = new ResettableOutputStream(out);
            fileOutputs.put(colName, fileOutput);
            compressedOutputs.put(colName, new GZIPOutputStream(fileOutput, 8192));
        }
        else {
            fileOutput.reset(out);
        }
        return requireNonNull(compressedOutputs.get(colName), format("compressedOutput for %s is null", colName.toString()));
    }

    private void closeFileOutput(Value colName)
        throws IOException
    {
        requireNonNull(fileOutputs.get(colName), format("fileOutput for %s is null", colName.toString())).close();
    }

    /**
     * Must follow the last extract: closing each GZIP stream writes its trailer. A column that
     * never received data gets a fresh GZIP stream here, so its file holds an empty compressed
     * stream.
     */
    public void finish(ColumnSet columnSet)
        throws IOException
    {
        for (Column column : columnSet) {
            Value colName = column.getName();
            OutputStream out = getColumnOutput(columnSet, colName);
            out.close();
        }
        // help GC by unreferencing fileOutputs and compressedOutputs
        compressedOutputs.clear();
        fileOutputs.clear();
    }

    /**
     * Closes only the file wrappers and writes no GZIP trailers; after finish the maps are empty
     * and this does nothing.
     */
    @Override
    public void close()
        throws IOException
    {
        for (OutputStream out : fileOutputs.values()) {
            out.close();
        }
        // help GC by unreferencing fileOutputs and compressedOutputs
        compressedOutputs.clear();
        fileOutputs.clear();
    }
}
