package com.quavavio.spark.mpc

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.json4s._
import org.json4s.jackson.JsonMethods._
import wvlet.airframe.msgpack.spi.Packer

import java.nio.charset.StandardCharsets

/**
  * Packs a cell of a Spark Row into msgpack as the value of the TD column type that TypeConverters.toTDColumnType
  * gives for its Spark type: INT and LONG as integers, FLOAT and DOUBLE as floats, arrays element by element, and
  * every other type (boolean, date, timestamp, binary, decimal, map, struct ...) as a string. Maps and structs become
  * JSON text. Null cells are packed by the caller; null elements of an array are packed as nil.
  */
object DataFrameCodec {

  trait Codec extends Serializable {
    def pack(p: Packer, row: Row, i: Int): Unit = packValue(p, row.get(i))
    def packValue(p: Packer, v: Any): Unit
  }

  def codecOf(dataType: DataType): Codec = {
    dataType match {
      case ByteType | ShortType | IntegerType | LongType => IntegerCodec
      case FloatType | DoubleType                        => FloatCodec
      case a: ArrayType                                  => ArrayCodec(codecOf(a.elementType))
      case _                                             => StringCodec
    }
  }

  private object IntegerCodec extends Codec {
    override def packValue(p: Packer, v: Any): Unit = p.packLong(v.asInstanceOf[Number].longValue())
  }

  private object FloatCodec extends Codec {
    override def packValue(p: Packer, v: Any): Unit = p.packDouble(v.asInstanceOf[Number].doubleValue())
  }

  private case class ArrayCodec(elementCodec: Codec) extends Codec {
    override def packValue(p: Packer, v: Any): Unit = {
      val elems = v.asInstanceOf[scala.collection.Seq[Any]]
      p.packArrayHeader(elems.size)
      elems.foreach {
        case null => p.packNil
        case e    => elementCodec.packValue(p, e)
      }
    }
  }

  private object StringCodec extends Codec {
    override def packValue(p: Packer, v: Any): Unit = p.packString(toStringValue(v))
  }

  private def toStringValue(v: Any): String = {
    v match {
      case s: String                   => s
      case b: Array[Byte]              => new String(b, StandardCharsets.UTF_8)
      case m: scala.collection.Map[_, _] => compact(render(toJson(m)))
      case r: Row                      => compact(render(toJson(r)))
      case d: java.math.BigDecimal     => d.toPlainString
      case other                       => other.toString
    }
  }

  /**
    * JSON of a cell value; also used for the table preview (PlazmaAPIClient.commitTransaction)
    */
  private[spark] def toJson(v: Any): JValue = {
    v match {
      case null                          => JNull
      case s: String                     => JString(s)
      case b: Boolean                    => JBool(b)
      case i @ (_: Byte | _: Short | _: Int | _: Long) => JInt(BigInt(i.asInstanceOf[Number].longValue()))
      case f: Float                      => JDouble(f.toDouble)
      case d: Double                     => JDouble(d)
      case d: java.math.BigDecimal       => JDecimal(BigDecimal(d))
      case m: scala.collection.Map[_, _] => JObject(m.toList.map { case (k, x) => JField(toStringValue(k), toJson(x)) })
      case r: Row if r.schema != null =>
        JObject(r.schema.fieldNames.toList.zipWithIndex.map { case (n, i) => JField(n, toJson(r.get(i))) })
      case r: Row                        => JArray(r.toSeq.map(toJson).toList)
      case b: Array[Byte]                => JString(toStringValue(b))
      case a: Array[_]                   => JArray(a.toList.map(toJson))
      case s: Iterable[_]                => JArray(s.toList.map(toJson))
      case other                         => JString(toStringValue(other))
    }
  }
}
