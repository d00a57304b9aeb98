package com.quavavio.partition.mpc.filter.gzip;

import jnr.ffi.Pointer;

/**
 * The zlib functions called through jnr-ffi; strm is a z_stream (see ZStream).
 */
public interface Zlib
{
    Pointer zlibVersion();

    int inflateInit2_(Pointer strm, int windowBits, Pointer version, int streamSize);

    int inflate(Pointer strm, int flush);

    int inflateReset(Pointer strm);

    int inflateEnd(Pointer strm);

    int deflateInit2_(Pointer strm, int level, int method, int windowBits, int memLevel, int strategy, Pointer version, int streamSize);

    int deflate(Pointer strm, int flush);

    int deflateReset(Pointer strm);

    int deflateEnd(Pointer strm);
}
