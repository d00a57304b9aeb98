/*
 * Exposes a ByteBuffer as an InputStream, where each read consumes bytes from the shared buffer by
 * moving its position forward.
 */
package com.quavavio.spark.fluency

import java.io.InputStream
import java.nio.ByteBuffer

/**
  * InputStream view of a ByteBuffer; reading advances the buffer's position.
  * */
class ByteBufferBackedInputStream(buffer: ByteBuffer) extends InputStream {

  override def available(): Int = buffer.remaining()

  override def read(): Int = {
    if (buffer.hasRemaining) {
      // Masking turns a signed byte such as -1 into 255, so data can never be mistaken for the -1
      // end-of-stream signal.
      buffer.get() & 0xFF
    } else {
      -1
    }
  }

  override def read(bytes: Array[Byte], off: Int, len: Int): Int = {
    if (this.buffer.hasRemaining ==false) {
      -1
    }
    else {
      // A request for 10 bytes with 4 remaining copies and returns 4.
      val l = len.min(this.buffer.remaining)
      this.buffer.get(bytes, off, l)
      l
    }
  }
}
