package com.quavavio.partition.mpc;

import java.io.IOException;

import org.msgpack.core.MessagePacker;

/**
 * A value that writes itself as msgpack, e.g. the block data and metadata of a file header.
 */
public interface Packable
{
    void packTo(MessagePacker packer)
            throws IOException;
}
