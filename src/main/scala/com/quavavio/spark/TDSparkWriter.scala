/*
 * Carries the options for writing a DataFrame to a table: the constructor checks them, the with/no
 * methods return modified copies, and save passes each field to Spark's DataFrame writer as a
 * named option. Instances are built either directly or from a string map by fromSparkParameters.
 */
package com.quavavio.spark

import org.apache.spark.sql.DataFrame
import wvlet.airframe.surface.Surface
import wvlet.airframe.codec.MessageCodec
import wvlet.airframe.codec.MessageCodecException

case class TDSparkWriter(
    table: String,
    timeShuffle: Boolean = true,
    forceRepartition: Boolean = true,
    maxRowCountPerPartition: Long = 1000000
) {
  require(table != null && table.nonEmpty, "For save operation, 'table' option must be specified")
  require(
    maxRowCountPerPartition >= 100,
    s"maxRowCountPerPartition should be >= 100: ${maxRowCountPerPartition}"
  )
  require(
    maxRowCountPerPartition <= 1000000,
    s"maxRowCountPerPartition should be less than 1,000,000: ${maxRowCountPerPartition}"
  )

  def withTimeShuffle: TDSparkWriter    = this.copy(timeShuffle = true)
  def noTimeShuffle: TDSparkWriter      = this.copy(timeShuffle = false)
  def withForceRepartition: TDSparkWriter = this.copy(forceRepartition = true)
  def noForceRepartition: TDSparkWriter   = this.copy(forceRepartition = false)
  /**
   * The Int is widened to Long, and copy runs the constructor checks again, so for example 50
   * throws IllegalArgumentException.
   */
  def withMaxRowCountPerPartition(newValue: Int): TDSparkWriter =
    this.copy(maxRowCountPerPartition = newValue)

  private[spark] def save(df: DataFrame, mode: String): Unit = {
    df.write
      .mode(mode)
      .format(TD_SPARK_PACKAGE)
      .option("table", table)
      .option("timeShuffle", timeShuffle)
      .option("forceRepartition", forceRepartition)
      .option("maxRowCountPerPartition", maxRowCountPerPartition)
      .save()
  }
}

object TDSparkWriter {
  def fromSparkParameters(m: Map[String, String]): TDSparkWriter = {
    try {
      val codec = MessageCodec.ofSurface(Surface.of[TDSparkWriter])
      codec
        .fromMap(m)
        .asInstanceOf[TDSparkWriter]
    } catch {
      // Codec failures are rethrown as IllegalArgumentException carrying the whole option map, so
      // callers can see which options failed to decode.
      case e: MessageCodecException =>
        throw new IllegalArgumentException(s"Failed to read TDSparkWriter parameters from options: ${m}", e)
    }
  }
}
