/*
 * Splits one input file into several time-index writers. The split positions come either from
 * record counts, as contiguous row ranges, or from the file's time column, as lists of rows
 * grouped by time bucket. write passes the positions to the packer together with a factory for new
 * writers, and finish returns the writers the packer filled. The position iterators are stateful,
 * and reset rewinds them.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import com.google.common.base.Preconditions;
import com.google.common.math.LongMath;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.RoundingMode;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public class MPCFileSplitter
        implements Closeable
{
    /**
     * Column names are compared as binary MessagePack values, so the name is encoded as UTF-8
     * bytes to match.
     */
    static final Value TIME_COLUMN = ValueFactory.newBinary("time".getBytes(StandardCharsets.UTF_8));

    private final Supplier<TimeIndexMPCFileWriter> writerFactory;
    private final SplitMPCFileColumnsPacker columnsPacker;

    public MPCFileSplitter(TempFileAllocator tempFileAllocator, List<String> columnNames)
    {
        // Each call builds a fresh writer with its own comparator over the same column names, so
        // the packer can create as many outputs as it needs.
        this.writerFactory = () -> {
            try {
                return new TimeIndexMPCFileWriter(Collections.emptyList(),
                        tempFileAllocator, new ColumnNamesComparator(columnNames));
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        this.columnsPacker = new SplitMPCFileColumnsPacker(tempFileAllocator);
    }

    /**
     * Produces enough splits to meet both limits, each rounded up. For example, size 250 with max
     * 100 gives 3, and 1000 records with max 400 gives 3; the 3 splits hold 334, 333 and 333
     * records. Both limits must be non-zero, or the division throws. More than Integer.MAX_VALUE
     * splits throws ArithmeticException.
     */
    public static SplitPositions[] splitByRecordCount(long fileSize, long recordCount, long maxUncompressedSizePerFile, long maxRecordsPerFile)
    {
        int numSplits = Math.toIntExact(Math.max(LongMath.divide(fileSize, maxUncompressedSizePerFile, RoundingMode.CEILING),
                LongMath.divide(recordCount, maxRecordsPerFile, RoundingMode.CEILING)));
        SplitPositions[] splits = new SplitPositions[numSplits];
        long start = 0;
        // When fileSize and recordCount are both zero, numSplits is zero and this division throws
        // ArithmeticException.
        long recordCountPerSplit = recordCount / numSplits;
        // The first (recordCount % numSplits) splits take one record more, e.g. 5 records in 4
        // splits hold 2, 1, 1 and 1.
        long rest = recordCount % numSplits;
        for (int i = 0; i < numSplits; i++) {
            long count = recordCountPerSplit + (i < rest ? 1 : 0);
            // Splits are contiguous and cover rows 0 to recordCount - 1 in order. A split that
            // would get no records makes the constructor throw IllegalArgumentException: size 1000
            // with max 100 gives 10 splits, and with only 5 records splits 5 to 9 get zero.
            splits[i] = new RecordCountSplitPositions(start, count);
            start += count;
        }
        return splits;
    }

    public static SplitPositions[] splitByTimeRange(File inputFile, long timeRange)
    {
        try {
            // There is one split per distinct time bucket, in the order each bucket first appears,
            // and the rows inside a split keep file order. Times 5, 12 and 7 with range 10 fall
            // into buckets 0, 1 and 0, giving splits [0, 2] and [1]. A file with no time column
            // yields an empty array.
            Long2LongsMap map = splitFileByTimeRange(inputFile, timeRange);
            SplitPositions[] splits = new SplitPositions[map.size()];
            for (int i = 0; i < splits.length; i++) {
                long[] value = map.getValueAt(i);
                splits[i] = new PositionSplitPositions(value);
            }
            return splits;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Long2LongsMap splitFileByTimeRange(File inputFile, long timeRange)
            throws IOException
    {
        Long2LongsMap map = new Long2LongsMap();

        try (SeekableByteChannel channel = Files.newByteChannel(inputFile.toPath(), StandardOpenOption.READ)) {
            // Only the header and the column directory are read, to locate the time column.
            Optional<MPCFile.ColumnInfo> timeColumnInfo = MPCFile.readHeaderAndColumnInfo(channel, inputFile.length()).getColumnList().stream()
                    .filter(c -> ValueFactory.newBinary(c.getName()).equals(TIME_COLUMN))
                    .findFirst();
            if (!timeColumnInfo.isPresent()) {
                return map;
            }

            // Reading starts at the time column's offset, and its gzip-compressed values are
            // decoded in row order, so row counts each value's index.
            channel.position(timeColumnInfo.get().getOffset());
            long row = 0;
            try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(
                    new GZIPInputStream(Channels.newInputStream(new KeepOpenByteChannel(channel, timeColumnInfo.get().getSize()))))) {
                while (unpacker.hasNext()) {
                    long timeValue = unpacker.unpackValue().asNumberValue().toLong();
                    // Integer division truncates toward zero, so times -5 and 5 with range 10 both
                    // land in bucket 0; a range of zero throws ArithmeticException.
                    long timeKey = timeValue / timeRange;
                    map.put(timeKey, row++);
                }
            }
        }

        return map;
    }

    public void write(File inputFile, SplitPositions[] splitPositions)
    {
        // Zero or one split fails here with IllegalArgumentException, and both split methods can
        // return that few.
        Preconditions.checkArgument(splitPositions.length > 1, "Expect more than 1 split positions");
        try {
            this.columnsPacker.extract(writerFactory, inputFile, splitPositions);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<TimeIndexMPCFileWriter> finish()
            throws IOException
    {
        return this.columnsPacker.finish();
    }

    @Override
    public void close()
            throws IOException
    {
        this.columnsPacker.close();
    }

    /**
     * Iterates the row indexes that belong to one output; reset rewinds the iteration and size
     * gives the number of rows.
     */
    public interface SplitPositions
            extends Iterator<Long>
    {
        void reset();
        long size();
    }

    public static class RecordCountSplitPositions
        implements SplitPositions
    {
        /**
         * Covers the half-open range from startPosition up to endPosition; start 334 with count
         * 333 yields rows 334 to 666.
         */
        private final long startPosition;
        private final long endPosition;
        private long currentPosition;

        public RecordCountSplitPositions(long startPosition, long recordCount)
        {
            Preconditions.checkArgument(startPosition >= 0, "startPosition must be positive or zero");
            Preconditions.checkArgument(recordCount > 0, "recordCount must be positive");
            this.startPosition = startPosition;
            this.endPosition = startPosition + recordCount;
            this.currentPosition = startPosition;
        }

        @Override
        public boolean hasNext()
        {
            return currentPosition < endPosition;
        }

        @Override
        public Long next()
        {
            // next does not check hasNext, so reading past the end keeps counting beyond
            // endPosition.
            return currentPosition++;
        }

        @Override
        public void reset()
        {
            currentPosition = startPosition;
        }

        @Override
        public long size()
        {
            return endPosition - startPosition;
        }
    }

    public static class PositionSplitPositions
            implements SplitPositions
    {
        private final long[] positions;
        private int index;

        public PositionSplitPositions(long[] positions)
        {
            // The array is stored as given, so later changes to it show through this split.
            this.positions = positions;
        }

        @Override
        public boolean hasNext()
        {
            return index < positions.length;
        }

        @Override
        public Long next()
        {
            // Past the last position this throws ArrayIndexOutOfBoundsException, so callers check
            // hasNext first.
            return positions[index++];
        }

        @Override
        public void reset()
        {
            index = 0;
        }

        @Override
        public long size()
        {
            return positions.length;
        }
    }
}
