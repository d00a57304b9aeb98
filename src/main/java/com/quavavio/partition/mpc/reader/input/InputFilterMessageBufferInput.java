/*
 * Adapts an InputFilter that yields Buffer objects into a msgpack MessageBufferInput, so an
 * unpacker can read the filter's output chunk by chunk. Only the latest buffer is held; it is
 * released when the next chunk is requested or on close.
 */
package com.quavavio.partition.mpc.reader.input;

import com.quavavio.partition.mpc.buffer.Buffer;
import com.quavavio.partition.mpc.filter.InputFilter;

import java.io.IOException;

import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.core.buffer.MessageBufferInput;

public class InputFilterMessageBufferInput
        implements MessageBufferInput
{
    private final InputFilter input;
    private Buffer buffer;

    public InputFilterMessageBufferInput(InputFilter input)
    {
        this.input = input;
    }

    @Override
    public MessageBuffer next()
            throws IOException
    {
        // The MessageBuffer returned by the previous call wraps this buffer's memory, so it must
        // not be used after next() is called again.
        if (buffer != null) {
            buffer.release();
        }

        buffer = input.next();
        if (buffer == null) {
            // A null from the filter marks end of input, which is passed on as null.
            return null;
        }
        return MessageBuffer.wrap(buffer.getByteBuffer());
    }

    @Override
    public void close()
            throws IOException
    {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        input.close();
    }
}
