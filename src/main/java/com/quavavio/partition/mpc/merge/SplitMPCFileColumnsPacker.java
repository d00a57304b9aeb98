/*
 * Splits each column of one MPC file across several writers, one per SplitPositions entry, where
 * each entry lists the record indexes that go to that output. For every source column and every
 * split, the column block is decompressed again from its offset, and writeColumn copies only the
 * listed values into a new temp file registered with that split's writer. Values of the time
 * column also widen the writer's index key range. Writers are created lazily and kept across
 * calls; finish completes them and returns the non-empty ones, and close releases them all.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.MPCFile.ColumnInfo;
import com.quavavio.partition.mpc.merge.MPCFileSplitter.SplitPositions;
import com.quavavio.partition.mpc.writer.TempFileAllocator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ImmutableBinaryValue;
import org.msgpack.value.Value;

import static com.quavavio.partition.mpc.MPCFile.readHeaderAndColumnInfo;
import static com.quavavio.partition.mpc.merge.MPCFileSplitter.TIME_COLUMN;
import static com.google.common.base.Preconditions.checkState;
import static org.msgpack.value.ValueFactory.newBinary;

/**
 * Split MPC file columns into multiple MPC files using split positions.
 */
public class SplitMPCFileColumnsPacker
    implements Closeable
{
    private final TempFileAllocator tempFileAllocator;
    /**
     * Writer i receives the records of splitPositions[i]; this list is shared by extract, finish
     * and close.
     */
    private final List<TimeIndexMPCFileWriter> writers;

    public SplitMPCFileColumnsPacker(TempFileAllocator tempFileAllocator)
    {
        this.tempFileAllocator = Objects.requireNonNull(tempFileAllocator, "tempFileAllocator is null");
        this.writers = new ArrayList<>();
    }

    public List<TimeIndexMPCFileWriter> extract(Supplier<TimeIndexMPCFileWriter> writerSupplier, File file, SplitPositions[] splitPositions)
            throws IOException
    {
        checkState(file.exists() && file.canRead(), "cannot access local file: " + file.getAbsolutePath());

        try (SeekableByteChannel srcSeekableByteChannel = Files.newByteChannel(file.toPath(), StandardOpenOption.READ)) {
            for (ColumnInfo srcColumnInfo : readHeaderAndColumnInfo(srcSeekableByteChannel, file.length()).getColumnList()) {
                ImmutableBinaryValue colName = newBinary(srcColumnInfo.getName());
                for (int i = 0; i < splitPositions.length; i++) {
                    SplitPositions positions = splitPositions[i];
                    // The same SplitPositions is walked once per source column, so its iterator is
                    // rewound first.
                    positions.reset();
                    // Each split rereads the column from its start, so C columns and S splits mean
                    // C*S decompression passes.
                    srcSeekableByteChannel.position(srcColumnInfo.getOffset());
                    // The writer for split i is made the first time i is reached, and its record
                    // count is taken from positions.size() only then, not once per column.
                    if (writers.size() <= i) {
                        TimeIndexMPCFileWriter writer = writerSupplier.get();
                        writer.addRecordCount(positions.size());
                        writers.add(writer);
                    }
                    TimeIndexMPCFileWriter writer = writers.get(i);
                    try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(new GZIPInputStream(Channels.newInputStream(new KeepOpenByteChannel(srcSeekableByteChannel, srcColumnInfo.getSize()))))) {
                        writeColumn(colName, unpacker, writer, positions);
                    }
                }
            }
        }

        return Collections.unmodifiableList(writers);
    }

    private void writeColumn(Value colName, MessageUnpacker unpacker, TimeIndexMPCFileWriter writer, SplitPositions positions)
            throws IOException
    {
        // currentPosition counts values read; nextPosition is the next wanted index, starting at
        // -1 so the first loop fetches one.
        long currentPosition = 0;
        long nextPosition = -1;
        boolean isTimeColumn = TIME_COLUMN.equals(colName);
        try (MessagePacker packer = newColumnPacker(writer, colName)) {
            while (unpacker.hasNext()) {
                // Positions must rise strictly: for positions 1,3 over v0..v4, v0 is skipped, v1
                // copied, v2 skipped, v3 copied, then the empty iterator ends the loop. A repeated
                // 1 fails the checkState, since currentPosition is already 2.
                if (currentPosition > nextPosition) {
                    if (!positions.hasNext()) {
                        // The rest of the column is left unread; try-with-resources still closes
                        // the packer and so completes the temp file.
                        return;
                    }
                    nextPosition = positions.next();
                    checkState(currentPosition <= nextPosition, "currentPosition(%s) must be less than or equal nextPosition(%s)", currentPosition, nextPosition);
                }
                if (currentPosition < nextPosition) {  // skip value
                    unpacker.skipValue();
                    currentPosition++;
                }
                else {
                    checkState(currentPosition == nextPosition, "currentPosition(%s) != nextPosition(%s)", currentPosition, nextPosition);
                    Value value = unpacker.unpackValue();
                    packer.packValue(value);
                    if (isTimeColumn) {
                        // Time column values must be numeric, or asNumberValue throws.
                        writer.updateIndexRange(value.asNumberValue().toLong());
                    }
                    currentPosition++;
                }
            }
        }
    }

    public List<TimeIndexMPCFileWriter> finish()
            throws IOException
    {
        for (TimeIndexMPCFileWriter writer : writers) {
            writer.finish();
        }
        // Every writer is finished, but splits whose record count is zero are left out of the
        // result.
        return Collections.unmodifiableList(writers.stream().filter(w -> w.getRecordCount() > 0).collect(Collectors.toList()));
    }

    private MessagePacker newColumnPacker(TimeIndexMPCFileWriter writer, Value colName)
            throws IOException
    {
        // Each column of a writer can be filled only once: the checkState rejects a column that
        // already has a builder.
        File file = tempFileAllocator.allocate("column-block-", ".tmp");
        writer.withColumnSet(cs -> {
            Column column = cs.get(colName);
            checkState(!column.builderIsSet(), "columnSet is already set for %s", colName.toString());
            column.setBuilder(file, new NopBlockBuilder());
        });
        return MessagePack.newDefaultPacker(new GZIPOutputStream(Files.newOutputStream(file.toPath()), 8192));
    }

    /**
     * Closes every writer, including the empty ones that finish left out of its result.
     */
    @Override
    public void close()
        throws IOException
    {
        for (TimeIndexMPCFileWriter writer : writers) {
            writer.close();
        }
    }
}
