/*
 * Builds a columnar msgpack file from map records. Each key becomes a column. A column's values
 * first go to a shared sparse table and move into the column's own dense temp block file once the
 * column appears often enough. finish() turns every remaining sparse column into a block, pads all
 * blocks to the record count, orders the columns with the comparator and builds a header listing
 * block lengths. After that the result can be streamed or written to a channel; close() deletes
 * the block files, so the output must be used first.
 */
package com.quavavio.partition.mpc.writer;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.ColumnSet;
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.MessagePackerFactory;
import com.quavavio.partition.mpc.Packable;
import com.quavavio.partition.mpc.SimpleBlockData;
import com.quavavio.partition.mpc.writer.sparse.SparseTableBuilder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.msgpack.value.Value;

public class MPCFileWriter
        implements Closeable
{
    private final CompressionType compType;
    private final TempFileAllocator tempFileAllocator;
    private final MessagePackerFactory packerFactory;
    private Packable headerMetadata;
    private final ColumnSet columnSet;
    private SparseTableBuilder sparseRows;
    private long recordCount;
    /**
     * Filled by finish(): index 0 is the column-name block, followed by one block per column in
     * sorted order.
     */
    private File[] blocks;
    /**
     * Non-null only after finish(); the methods that need finished output check it.
     */
    private byte[] header;
    private long totalSize;
    private final Comparator<Column> columnComparator;
    /**
     * Bytes written per column name, filled by finish().
     */
    private final Map<String, Long> columnSizeStat;

    public MPCFileWriter(File tempFileDirectory)
            throws IOException
    {
        this(CompressionType.GZIP, tempFileDirectory);
    }

    public MPCFileWriter(TempFileAllocator tempFileAllocator)
            throws IOException
    {
        this(CompressionType.GZIP, tempFileAllocator);
    }

    public MPCFileWriter(CompressionType compType, File tempFileDirectory)
            throws IOException
    {
        this(compType, new TempFileAllocator(tempFileDirectory));
    }

    public MPCFileWriter(CompressionType compType, TempFileAllocator tempFileAllocator)
            throws IOException
    {
        this(compType, tempFileAllocator, new Column.FileSizeComparator());
    }

    public MPCFileWriter(CompressionType compType, TempFileAllocator tempFileAllocator, Comparator<Column> columnComparator)
            throws IOException
    {
        Objects.requireNonNull(compType, "compType is null");
        Objects.requireNonNull(tempFileAllocator, "tempFileAllocator is null");
        Objects.requireNonNull(columnComparator, "columnComparator is null");

        this.compType = compType;
        this.tempFileAllocator = tempFileAllocator;
        this.columnComparator = columnComparator;
        this.packerFactory = new MessagePackerFactory(compType);
        this.columnSet = createColumnSet();
        this.sparseRows = createSparseTableBuilder();
        this.recordCount = 0;
        this.columnSizeStat = new LinkedHashMap<>();
    }

    /**
     * These protected factory hooks run from the constructor, before any subclass field
     * initializers, so overrides must not depend on subclass state.
     */
    protected SparseTableBuilder createSparseTableBuilder()
            throws IOException
    {
        return new SparseTableBuilder(createTempFile("sparse-vector-"));
    }

    protected ColumnSet createColumnSet()
    {
        return new ColumnSet();
    }

    public void setMetadata(Packable metadata)
    {
        this.headerMetadata = metadata;
    }

    private BlockBuilder openBlockBuilder(File blockFile)
            throws IOException
    {
        return new BlockBuilder(packerFactory.openFile(blockFile));
    }

    public void add(Value record)
            throws IOException
    {
        // The record must be a map value; the array alternates key and value, so pairs are read
        // two at a time.
        Value[] keyValueArray = record.asMapValue().getKeyValueArray();
        List<Column> columnsThisRecord = new ArrayList<Column>(keyValueArray.length / 2);  // half of inner array length
        List<Column> addedToSparse = new ArrayList<>(keyValueArray.length / 2);
        for (int i = 0; i < keyValueArray.length; i += 2) {
            Value k = keyValueArray[i];
            Value v = keyValueArray[i + 1];

            Column c = columnSet.get(k);

            // if v is Nil, skip building column
            if (v.isNilValue()) {
                continue;
            }

            // if there are columns having the same name, skip later column
            if (columnsThisRecord.contains(c)) {
                continue;
            }
            columnsThisRecord.add(c);

            // A column that already has a builder writes straight into its dense block at this
            // row. Other columns are stored in the sparse table under the row number and column
            // index.
            if (c.builderIsSet()) {
                c.getBuilder().add(recordCount, v);
            }
            else {
                sparseRows.add(recordCount, c.getIndex(), v);
                addedToSparse.add(c);
            }
            // Counts the records in which the column had a non-nil value, at most once per record
            // because duplicates are skipped above.
            c.incrementCounter();
        }
        recordCount++;

        // Only columns that went to the sparse table in this record are checked, after recordCount
        // includes the record. A column moves once it has appeared in more than 100 records and in
        // over 30% of them: 101 of 300 (0.34) moves, while 101 of 400 (0.25) stays.
        for (Column c : addedToSparse) {
            if (c.getCounter() > 100 && ((double) c.getCounter() / recordCount) > 0.3) {
                extractToDenseBlock(c);
            }
        }
    }

    private void extractToDenseBlock(Column c)
            throws IOException
    {
        if (sparseRows == null) {
            throw new IllegalStateException("ColumnarFileBuilder already finish()ed or close()ed");
        }

        File file = createTempFile("column-block-");
        try {
            BlockBuilder b = openBlockBuilder(file);
            c.setBuilder(file, b);
            // The column now owns the file, so the finally block deletes the file only if opening
            // or attaching the builder failed. A file the column owns is later removed by close().
            file = null;
            // Replays each stored sparse entry of this column, with its row index, into the new
            // builder, whose add() pads the gaps with nil.
            sparseRows.extract(c.getIndex(), new SparseToDenseCallback(b));
        }
        finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    public void finish()
            throws IOException
    {
        // Columns that are already dense are padded and closed first. The sparse table must stay
        // open until the second loop has extracted every remaining sparse column, so it is closed
        // only afterwards.
        for (Column c : columnSet) {
            if (c.builderIsSet()) {
                // Pads trailing rows with nil so each block ends with one entry per record.
                c.getBuilder().fillNil(recordCount);
                columnSizeStat.put(c.getStringifiedName(), c.getBuilder().getTotalWrittenBytes());
                c.getBuilder().close();
            }
        }
        for (Column c : columnSet) {
            if (!c.builderIsSet()) {
                // Every column still sparse gets a block now, whatever its frequency.
                extractToDenseBlock(c);
                c.getBuilder().fillNil(recordCount);
                columnSizeStat.put(c.getStringifiedName(), c.getBuilder().getTotalWrittenBytes());
                c.getBuilder().close();
            }
        }

        sparseRows.close();
        sparseRows = null;

        Column[] columns = columnSet.toArray();

        // The sort fixes the block order, and the name block follows the same order, so name i
        // describes blocks[i + 1].
        Arrays.sort(columns, columnComparator);

        this.blocks = new File[columns.length + 1];
        blocks[0] = buildColumnNameBlock(columns);

        int index = 0;
        for (Column c : columns) {
            blocks[index + 1] = c.getFile();
            index++;
        }

        this.totalSize = 0;
        long[] lengths = new long[blocks.length];
        for (int i = 0; i < blocks.length; i++) {
            // For example, a 40-byte name block and column blocks of 100 and 60 bytes give lengths
            // {40, 100, 60} and a totalSize of 200 before the header length is added.
            long len = blocks[i].length();
            lengths[i] = len;
            totalSize += len;
        }

        SimpleBlockData blockData = new SimpleBlockData(compType);
        this.header = MPCFile.writeHeader(MPCFile.BLOCK_MAGIC, blockData, headerMetadata, MPCFile.Header.INDEX, lengths);
        totalSize += header.length;
    }

    private File buildColumnNameBlock(Column[] orderedColumns)
            throws IOException
    {
        File file = createTempFile("column-block-");

        // Try-with-resources closes the builder before the file is returned, so its length is
        // final when finish() reads it.
        try (BlockBuilder b = openBlockBuilder(file)) {
            // one name per column, in block order
            int i = 0;
            for (Column column : orderedColumns) {
                // Indexes are consecutive from zero, so no nil padding is written.
                b.add(i, column.getName());
                i++;
            }
        }

        return file;
    }

    public long getFileSize()
    {
        if (header == null) {
            throw new IllegalStateException("finish() must be called before getFileSize()");
        }
        return totalSize;
    }

    public long getRecordCount()
    {
        return recordCount;
    }

    public long getEstimatedFileSize()
    {
        if (header != null) {
            return getFileSize();
        }

        // Before finish(), this counts only the dense column block files on disk plus a fixed 16;
        // values still in the sparse table are not included.
        long size = 0;
        for (Column c : columnSet) {
            if (c.builderIsSet()) {
                size += c.getFile().length();
            }
        }
        return size + 16;
    }

    public Map<String, Long> getColumnSizeStat()
    {
        if (header != null) {
            // Unmodifiable view in the order the columns were closed in finish(): columns already
            // dense first, then those extracted from the sparse table.
            return Collections.unmodifiableMap(columnSizeStat);
        }

        throw new IllegalStateException("finish() must be called before getting column size stat");
    }

    private static void transferFile(File file, WritableByteChannel out)
            throws IOException
    {
        long size = file.length();
        try (FileChannel fc = (FileChannel) Files.newByteChannel(file.toPath())) {
            // transferTo may move fewer bytes than asked, so the loop resumes from the new
            // position until the whole file is sent.
            for (long pos = 0; pos < size;) {
                long count = fc.transferTo(pos, size - pos, out);
                if (count < 0) {
                    throw new EOFException();
                }
                pos += count;
            }
        }
    }

    public InputStream openInputStream()
    {
        if (header == null) {
            throw new IllegalStateException("finish() must be called before openInputStream()");
        }
        // SequenceInputStream asks for the next element only when the current stream is exhausted,
        // so each block file is opened lazily, one at a time.
        return new SequenceInputStream(new InputStreamEnumeration());
    }

    public byte[] getHeader()
    {
        return header == null ? null : Arrays.copyOf(header, header.length);
    }

    public File[] getBlocks()
    {
        // Copies only the array; the File objects are shared with this writer.
        return blocks == null ? null : Arrays.copyOf(blocks, blocks.length);
    }

    @Override
    public void close()
            throws IOException
    {
        // Every column with a builder has its block file deleted. After finish() this covers all
        // columns, since finish() gives each column a builder.
        for (Column c : columnSet) {
            if (c.builderIsSet()) {
                c.getBuilder().close();
                c.getFile().delete();
            }
        }

        // The name block is not a column file, so it is deleted separately.
        if (blocks != null && blocks[0] != null) {
            blocks[0].delete();
        }
        if (sparseRows != null) {
            sparseRows.close();
            sparseRows = null;
        }
    }

    private File createTempFile(String prefix)
            throws IOException
    {
        return tempFileAllocator.allocate(prefix, ".tmp");
    }

    public void writeTo(WritableByteChannel out)
            throws IOException
    {
        if (header == null) {
            throw new IllegalStateException("finish() must be called before writeTo()");
        }
        out.write(ByteBuffer.wrap(header));
        // Produces the same byte layout as openInputStream: the header first, then the blocks in
        // array order.
        for (File block : blocks) {
            transferFile(block, out);
        }
    }

    /**
     * Forwards each extracted sparse entry to the column's BlockBuilder.
     */
    private static class SparseToDenseCallback
            implements SparseTableBuilder.ExtractCallback
    {
        private final BlockBuilder builder;

        public SparseToDenseCallback(BlockBuilder builder)
        {
            this.builder = builder;
        }

        @Override
        public void call(long index, Value value)
                throws IOException
        {
            builder.add(index, value);
        }
    }

    private class InputStreamEnumeration
            implements Enumeration<InputStream>
    {
        private int index = 0;

        @Override
        public boolean hasMoreElements()
        {
            // One stream for the header plus one stream per block.
            return this.index < blocks.length + 1;
        }

        @Override
        public InputStream nextElement()
        {
            InputStream next;
            try {
                if (this.index == 0) {
                    next = new ByteArrayInputStream(header);
                }
                else {
                    next = Files.newInputStream(blocks[this.index - 1].toPath());
                }
            }
            catch (IOException e) {
                // Enumeration cannot throw checked exceptions, so a failure to open a block file
                // surfaces as a RuntimeException while the stream is being read.
                throw new RuntimeException(e);
            }
            this.index++;
            return next;
        }
    }
}
