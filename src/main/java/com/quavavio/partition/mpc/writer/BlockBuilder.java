/*
 * Packs one column's values as a dense msgpack sequence, one entry per row index, with nil written
 * for each skipped row so that an entry's position matches its row.
 */
package com.quavavio.partition.mpc.writer;

import java.io.Closeable;
import java.io.IOException;

import org.msgpack.core.MessagePacker;
import org.msgpack.value.Value;

public class BlockBuilder
        implements Closeable
{
    private final MessagePacker packer;
    private int filledIndex;

    public BlockBuilder(MessagePacker packer)
    {
        this.packer = packer;
    }

    /**
     * Indexes must rise: fillNil pads up to index, then the value takes the next slot. For
     * example, with rows 0 and 1 filled, add(5, v) writes nil at rows 2, 3 and 4, then v at row 5.
     */
    public void add(long index, Value value)
            throws IOException
    {
        fillNil(index);
        packer.packValue(value);
        ++filledIndex;
    }

    public void fillNil(long index)
            throws IOException
    {
        while (filledIndex < index) {
            packer.packNil();
            ++filledIndex;
        }
    }

    @Override
    public void close()
            throws IOException
    {
        packer.close();
    }

    public long getTotalWrittenBytes()
    {
        if (packer == null) {
            return 0;
        }
        return packer.getTotalWrittenBytes();
    }

    public void addToTotalWrittenBytes(int v)
    {
    }
}
