/*
 * Creates and caches one TypedTDLogger per metrics type, keyed by that type's Surface. Each logger
 * pairs the shared event logger and Spark config with a codec from a factory set to map output.
 * The cache is a concurrent map, so callers on several threads can share it.
 */
package com.quavavio.spark

import com.quavavio.spark.TDSparkContext.TDSparkConf
import wvlet.airframe.codec.{MessageCodec, MessageCodecFactory}
import wvlet.airframe.surface.{Surface, SurfaceFactory}
import wvlet.log.LogSupport

import java.util.concurrent.ConcurrentHashMap
import scala.collection.concurrent
import scala.jdk.CollectionConverters._
import scala.reflect.runtime.{universe => ru}

class TDLoggerFactory(
    tdSparkConf: TDSparkConf,
    eventLogger: TDEventLogger
) extends LogSupport {
  private val mapCodecFactory = MessageCodecFactory.defaultFactory.withMapOutput

  private val loggerCache: concurrent.Map[Surface, TypedTDLogger[_]] =
    new ConcurrentHashMap[Surface, TypedTDLogger[_]]().asScala

  /**
   * The cache holds loggers of mixed types, so the value is cast back to TypedTDLogger[T]; this
   * holds because the surface key is derived from T.
   */
  def getTDLogger[T <: TDSparkMetrics: ru.TypeTag]: TypedTDLogger[T] = {
    // Resolve the surface outside of the cache-filling closure
    val surface = SurfaceFactory.localSurfaceOf[T](this)

    loggerCache
      .getOrElseUpdate(
        surface, {
          val mapCodec = mapCodecFactory.of(surface)
          new TypedTDLogger[T](eventLogger, mapCodec.asInstanceOf[MessageCodec[T]], tdSparkConf)
        }
      )
      .asInstanceOf[TypedTDLogger[T]]
  }
}
