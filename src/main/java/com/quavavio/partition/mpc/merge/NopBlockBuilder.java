package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.writer.BlockBuilder;

/**
 * Marks a column whose block file is written elsewhere (by a packer or a merged gzip stream):
 * padding and closing do nothing.
 */
public class NopBlockBuilder
        extends BlockBuilder
{
    public NopBlockBuilder()
    {
        super(null);
    }

    @Override
    public void fillNil(long index)
    {
    }

    @Override
    public void close()
    {
    }
}
