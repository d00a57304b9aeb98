/*
 * Column keeps a column's MessagePack name, which must be non-nil, and its non-negative position.
 * It also holds a file and BlockBuilder pair that is attached later, plus a counter that callers
 * bump. FileSizeComparator orders columns by the current length of their files.
 */
package com.quavavio.partition.mpc;

import com.quavavio.partition.mpc.writer.BlockBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import org.msgpack.value.RawValue;
import org.msgpack.value.Value;

public class Column
{
    private final Value name;
    private final int colIndex;
    /**
     * file and builder stay null until setBuilder assigns both together; builderIsSet checks only
     * builder.
     */
    private File file;
    private BlockBuilder builder;
    private long counter;

    public Column(Value name, int colIndex)
    {
        validateNameValue(name);
        validateColIndex(colIndex);
        this.name = name;
        this.colIndex = colIndex;
    }

    private static void validateNameValue(Value nameValue)
    {
        if (nameValue == null || nameValue.isNilValue()) {
            // A nil Value is rejected the same way as a Java null, so getName never returns
            // either.
            throw new NullPointerException("name is null or NilValue object");
        }
    }

    private static void validateColIndex(int colIndex)
    {
        if (colIndex < 0) {
            throw new IndexOutOfBoundsException(String.format("colIndex: %d", colIndex));
        }
    }

    public Value getName()
    {
        return name;
    }

    public String getStringifiedName()
    {
        // The cast throws ClassCastException unless the name is a raw (string or binary) value,
        // and the bytes are decoded as UTF-8 in both cases.
        RawValue rv = (RawValue) name;
        return new String(rv.asByteArray(), StandardCharsets.UTF_8);
    }

    public int getIndex()
    {
        return colIndex;
    }

    public void setBuilder(File file, BlockBuilder builder)
    {
        this.file = file;
        this.builder = builder;
    }

    public BlockBuilder getBuilder()
    {
        return builder;
    }

    public boolean builderIsSet()
    {
        return builder != null;
    }

    public File getFile()
    {
        return file;
    }

    public void incrementCounter()
    {
        counter += 1;
    }

    public long getCounter()
    {
        return counter;
    }

    public static class FileSizeComparator
            implements Comparator<Column>
    {
        @Override
        public int compare(Column c1, Column c2)
        {
            return Long.compare(getFileLength(c1), getFileLength(c2));
        }

        /**
         * This overloads rather than overrides Object.equals, so it runs only when called directly
         * with two Columns.
         */
        public boolean equals(Column c1, Column c2)
        {
            return getFileLength(c1) == getFileLength(c2);
        }

        private long getFileLength(Column column)
        {
            // A column with no file gets -1, so it sorts before every column with a file, even an
            // empty one.
            return column.getFile() == null ? -1 : column.getFile().length();
        }
    }
}
