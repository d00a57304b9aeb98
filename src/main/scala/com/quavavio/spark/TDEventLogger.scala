package com.quavavio.spark

/**
  * Receives usage events: a msgpack map in mapValue[offset, offset + len), sent to the table named by tag
  */
trait TDEventLogger extends AutoCloseable {
  def emit(tag: String, mapValue: Array[Byte], offset: Int, len: Int): Unit
  override def close(): Unit
}
