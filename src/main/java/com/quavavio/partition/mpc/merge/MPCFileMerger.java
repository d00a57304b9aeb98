/*
 * Merges several input files into one time-index writer whose columns are ordered by the given
 * names. Each write widens the writer's time range with the file's bounds, adds the file's record
 * count and hands the file's columns to the packer. finish has the packer complete the column set,
 * then finishes the writer and returns it.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.writer.TempFileAllocator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

public class MPCFileMerger
        implements Closeable
{
    private final TimeIndexMPCFileWriter writer;
    private final MergeMPCFileColumnsPacker columnsPacker;

    public MPCFileMerger(TempFileAllocator tempFileAllocator, List<String> columnNames)
            throws IOException
    {
        this.writer = new TimeIndexMPCFileWriter(Collections.emptyList(), tempFileAllocator, new ColumnNamesComparator(columnNames));
        this.columnsPacker = new MergeMPCFileColumnsPacker(tempFileAllocator);
    }

    public void write(File file, long recordCount, long minTime, long maxTime)
    {
        // Passing both bounds lets the writer's range cover this file, whatever range earlier
        // files set.
        writer.updateIndexRange(minTime);
        writer.updateIndexRange(maxTime);
        writer.addRecordCount(recordCount);
        // The packer reads the file inside the writer's column set; its IOException is wrapped
        // because the callback cannot throw checked exceptions.
        writer.withColumnSet(set -> {
            try {
                columnsPacker.extract(set, file, recordCount);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public TimeIndexMPCFileWriter finish()
            throws IOException
    {
        // The packer completes its columns before the writer itself is finished.
        writer.withColumnSet(set -> {
            try {
                columnsPacker.finish(set);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        writer.finish();
        return writer;
    }

    @Override
    public void close()
            throws IOException
    {
        // The writer returned by finish is closed here too, and it is closed even if the packer's
        // close fails.
        try {
            columnsPacker.close();
        }
        finally {
            writer.close();
        }
    }
}
