/*
 * Extends MPCFileWriter so that the record count and first and last index keys come from a
 * TimeIndexData the caller fills, not from records written through the writer. Columns are filled
 * from outside through the cached ColumnSet exposed by withColumnSet. One shared, already-closed
 * sparse table builder is handed out by every instance.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.ColumnSet;
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.writer.MPCFileWriter;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import com.quavavio.partition.mpc.writer.sparse.SparseTableBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.msgpack.value.Value;

/**
 * Sub-class of MPCFileWriter which keeps its own time index data (record count and index key range).
 */
public class TimeIndexMPCFileWriter
        extends MPCFileWriter
{
    /**
     * Created once on a temp file and closed at once; an IOException here fails class
     * initialization.
     */
    private static final SparseTableBuilder NOP_SPARSE_TABLE_BUILDER;

    static {
        try {
            NOP_SPARSE_TABLE_BUILDER = new SparseTableBuilder(Files.createTempFile("sparse-vector-", "tmp").toFile());
            NOP_SPARSE_TABLE_BUILDER.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final TimeIndexData timeIndexData;
    /**
     * Must stay without an initializer: the constructor reads it right after super(...), so it
     * depends on createColumnSet having set it during superclass construction, and an initializer
     * would then reset it to null.
     */
    private ColumnSet columnSet;

    /**
     * The shorter constructors default to Column.FileSizeComparator and a fresh TimeIndexData.
     */
    public TimeIndexMPCFileWriter(List<Value> columns, TempFileAllocator tempFileAllocator)
            throws IOException
    {
        this(columns, tempFileAllocator, new Column.FileSizeComparator(), new TimeIndexData());
    }

    public TimeIndexMPCFileWriter(List<Value> columns, TempFileAllocator tempFileAllocator, TimeIndexData timeIndexData)
            throws IOException
    {
        this(columns, tempFileAllocator, new Column.FileSizeComparator(), timeIndexData);
    }

    public TimeIndexMPCFileWriter(List<Value> columns, TempFileAllocator tempFileAllocator, Comparator<Column> columnComparator)
            throws IOException
    {
        this(columns, tempFileAllocator, columnComparator, new TimeIndexData());
    }

    public TimeIndexMPCFileWriter(List<Value> columns, TempFileAllocator tempFileAllocator, Comparator<Column> columnComparator, TimeIndexData timeIndexData)
            throws IOException
    {
        super(CompressionType.GZIP, tempFileAllocator, columnComparator);
        this.timeIndexData = timeIndexData;
        // pre-construct all columns
        for (Value column: columns) {
            // The returned column is discarded; only the lookup's effect on the set is wanted, so
            // getColumnCount includes these columns before any data arrives.
            columnSet.get(column);
        }
    }

    @Override
    protected ColumnSet createColumnSet()
    {
        // cache created columnSet instance for later use.
        this.columnSet = super.createColumnSet();
        return columnSet;
    }

    @Override
    protected SparseTableBuilder createSparseTableBuilder()
    {
        // NOP
        return NOP_SPARSE_TABLE_BUILDER;
    }

    public void withColumnSet(Consumer<ColumnSet> consumer)
    {
        consumer.accept(columnSet);
    }

    @Override
    public long getRecordCount()
    {
        // Reflects only addRecordCount calls; SplitMPCFileColumnsPacker.finish uses it to drop
        // empty splits.
        return timeIndexData.getRecordCount();
    }

    public void addRecordCount(long recordCount)
    {
        timeIndexData.addRecordCount(recordCount);
    }

    public void updateIndexRange(long indexKey)
    {
        timeIndexData.updateIndexRange(indexKey);
    }

    public long getFirstIndexKey()
    {
        return timeIndexData.getFirstIndexKey();
    }

    public long getLastIndexKey()
    {
        return timeIndexData.getLastIndexKey();
    }

    public int getColumnCount()
    {
        return columnSet.size();
    }
}
