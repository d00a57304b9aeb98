// Stands in for the airframe msgpack module (wvlet.airframe.msgpack.spi.Packer), which no registry here serves.
// Written from this project's callers only.
package wvlet.airframe.msgpack.spi

import org.msgpack.value.Value

/**
  * Writes msgpack values.
  */
trait Packer {
  def packNil: Packer
  def packBoolean(v: Boolean): Packer
  def packInt(v: Int): Packer
  def packLong(v: Long): Packer
  def packFloat(v: Float): Packer
  def packDouble(v: Double): Packer
  def packString(v: String): Packer
  def packBinaryHeader(len: Int): Packer
  def writePayload(v: Array[Byte]): Packer
  def writePayload(v: Array[Byte], offset: Int, length: Int): Packer
  def packArrayHeader(arraySize: Int): Packer
  def packMapHeader(mapSize: Int): Packer
  def packValue(v: Value): Packer
}
