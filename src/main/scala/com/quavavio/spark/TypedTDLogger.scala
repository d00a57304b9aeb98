package com.quavavio.spark

import com.quavavio.spark.TDSparkContext.TDSparkConf
import org.msgpack.core.MessagePack
import wvlet.airframe.codec.MessageCodec
import wvlet.log.LogSupport

import scala.util.control.NonFatal

/**
  * Metrics of event type T. apiKey, when given, replaces spark.td.apikey for the account id of the events.
  */
class TypedTDMetrics[T <: TDSparkMetrics](val apiKey: Option[String] = None) extends Serializable {
  def withEvent(event: T): TypedTDMetrics.Event[T] = TypedTDMetrics.Event(event, apiKey)
}

object TypedTDMetrics {
  case class Event[T <: TDSparkMetrics](event: T, apiKey: Option[String])
}

/**
  * Sends events of type T, each with the common metrics, as one msgpack map to the table of the event
  */
class TypedTDLogger[T <: TDSparkMetrics](eventLogger: TDEventLogger, codec: MessageCodec[T], conf: TDSparkConf)
    extends LogSupport {

  def emit(e: TypedTDMetrics.Event[T]): Unit = {
    try {
      val common = TDSparkMetrics.getCommonMetrics(conf, e.apiKey)
      val bytes  = mergeMaps(TDSparkMetrics.commonMetricsCodec.toMsgPack(common), codec.toMsgPack(e.event))
      eventLogger.emit(e.event.targetTable, bytes, 0, bytes.length)
    } catch {
      // Usage logging never fails the user's call
      case NonFatal(ex) =>
        warn(s"Failed to emit ${e.event.targetTable} event: ${ex.getMessage}")
    }
  }

  /**
    * Joins the entries of msgpack maps into one map
    */
  private def mergeMaps(maps: Array[Byte]*): Array[Byte] = {
    val unpackers = maps.map(MessagePack.newDefaultUnpacker(_))
    val sizes     = unpackers.map(_.unpackMapHeader())
    val packer    = MessagePack.newDefaultBufferPacker()
    try {
      packer.packMapHeader(sizes.sum)
      unpackers.zip(sizes).foreach { case (u, n) =>
        (0 until n * 2).foreach(_ => packer.packValue(u.unpackValue()))
        u.close()
      }
      packer.toByteArray
    } finally {
      packer.close()
    }
  }
}
