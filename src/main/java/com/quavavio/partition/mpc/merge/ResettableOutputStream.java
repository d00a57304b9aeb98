package com.quavavio.partition.mpc.merge;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards to an output that can be swapped with reset(), so a long-lived wrapping stream (e.g. a
 * gzip stream) can continue into a reopened file after close().
 */
public class ResettableOutputStream
        extends OutputStream
{
    private OutputStream out;

    public ResettableOutputStream(OutputStream out)
    {
        this.out = out;
    }

    public void reset(OutputStream out)
    {
        this.out = out;
    }

    @Override
    public void write(int b)
            throws IOException
    {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len)
            throws IOException
    {
        out.write(b, off, len);
    }

    @Override
    public void flush()
            throws IOException
    {
        out.flush();
    }

    @Override
    public void close()
            throws IOException
    {
        out.close();
    }
}
