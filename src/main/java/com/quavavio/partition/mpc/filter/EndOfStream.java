/*
 * Lets a stream or filter report that its input has ended.
 */
package com.quavavio.partition.mpc.filter;

public interface EndOfStream
{
    boolean isEos();
}
