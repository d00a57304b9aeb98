// Stands in for the airframe msgpack module (wvlet.airframe.msgpack.impl.PackerImpl), which no registry here
// serves. Written from this project's callers only: every call is handed to msgpack-core's MessagePacker.
package wvlet.airframe.msgpack.impl

import org.msgpack.core.MessagePacker
import org.msgpack.value.Value
import wvlet.airframe.msgpack.spi.Packer

/**
 * Forwards every Packer call to the wrapped msgpack-core MessagePacker with the same arguments and
 * returns itself, so calls can be chained.
 */
class PackerImpl(packer: MessagePacker) extends Packer {
  override def packNil: Packer                     = { packer.packNil(); this }
  override def packBoolean(v: Boolean): Packer     = { packer.packBoolean(v); this }
  override def packInt(v: Int): Packer             = { packer.packInt(v); this }
  override def packLong(v: Long): Packer           = { packer.packLong(v); this }
  override def packFloat(v: Float): Packer         = { packer.packFloat(v); this }
  override def packDouble(v: Double): Packer       = { packer.packDouble(v); this }
  override def packString(v: String): Packer       = { packer.packString(v); this }
  override def packBinaryHeader(len: Int): Packer  = { packer.packBinaryHeader(len); this }
  override def writePayload(v: Array[Byte]): Packer = { packer.writePayload(v); this }
  override def writePayload(v: Array[Byte], offset: Int, length: Int): Packer = {
    packer.writePayload(v, offset, length); this
  }
  override def packArrayHeader(arraySize: Int): Packer = { packer.packArrayHeader(arraySize); this }
  override def packMapHeader(mapSize: Int): Packer     = { packer.packMapHeader(mapSize); this }
  override def packValue(v: Value): Packer             = { packer.packValue(v); this }
}
