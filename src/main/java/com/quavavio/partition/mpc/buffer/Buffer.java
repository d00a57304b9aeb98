package com.quavavio.partition.mpc.buffer;

/**
 * A byte buffer owned by whoever received it; release() hands it back once its bytes are used.
 */
public interface Buffer
{
    java.nio.ByteBuffer getByteBuffer();

    void release();
}
