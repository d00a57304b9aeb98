/*
 * Converts Spark rows into a columnar MPC file through a ColumnsMPCFileWriter that has one packer
 * per column, and makes sure a time column exists. The companion object builds the column name
 * list, appending "time" when the schema lacks one, and wires it to a new writer. The class packs
 * each row with per-type codecs and widens the writer's time index range as it goes. Callers run
 * writeRows, which finishes the writer and returns the record count, time range and file size, and
 * then export the result with writeTo, writeHeaderTo or getColumnFiles.
 */
package com.quavavio.spark.mpc

import com.quavavio.partition.mpc.merge.ColumnsMPCFileWriter
import com.quavavio.partition.mpc.writer.TempFileAllocator
import com.quavavio.spark.TDWriter.MPC1Stat
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{StructField, StructType}
import org.msgpack.value.ValueFactory
import wvlet.airframe.control.Control
import wvlet.airframe.msgpack.impl.PackerImpl
import wvlet.airframe.msgpack.spi.Packer
import wvlet.log.LogSupport

import java.io.{File, FileOutputStream}
import java.nio.channels.WritableByteChannel
import java.util.Locale
import scala.jdk.CollectionConverters._
import scala.util.Try

object MPC1Writer extends Serializable {
  /**
   * Maps a time value to an epoch long. Null, unparseable strings, unsupported types and values
   * above Long.MaxValue give None, and NaN also fails the guard. Fractions truncate, so 1.9d gives
   * Some(1).
   */
  private[spark] def convertTimeColumnValue(value: Any): Option[Long] = {
    value match {
      case null                            => None
      case l: Long                         => Some(l)
      case i: Int                          => Some(i.toLong)
      case s: Short                        => Some(s.toLong)
      case b: Byte                         => Some(b.toLong)
      case f: Float if f <= Long.MaxValue  => Some(f.toLong)
      case d: Double if d <= Long.MaxValue => Some(d.toLong)
      case l: java.lang.Long               => Some(l)
      case i: java.lang.Integer            => Some(i.longValue())
      case f: java.lang.Float if f <= Long.MaxValue  => Some(f.longValue())
      case d: java.lang.Double if d <= Long.MaxValue => Some(d.longValue())
      case s: String => Try(s.toLong).toOption
      case d: java.math.BigDecimal if d.compareTo(java.math.BigDecimal.valueOf(Long.MaxValue)) <= 0 =>
        Some(d.longValue())
      case i: java.math.BigInteger if i.compareTo(java.math.BigInteger.valueOf(Long.MaxValue)) <= 0 =>
        Some(i.longValue())
      case others => None
    }
  }

  private def isTimeColumn(field: StructField): Boolean = {
    // The English locale keeps lowercasing stable, so "TIME" and "Time" both match.
    field.name.toLowerCase(Locale.ENGLISH) == "time"
  }

  private def hasTimeColumn(tdSchema: StructType): Boolean = {
    tdSchema.exists(isTimeColumn)
  }

  def newWriter(tdSchema: StructType, tempFileAllocator: TempFileAllocator, uploadStartTime: Long): MPC1Writer = {
    // The appended "time" goes last, which makes its packer packers.last in writeRow.
    val columnNames = if (!hasTimeColumn(tdSchema)) {
      // Add a new time column if it does not exist
      tdSchema.fieldNames :+ "time"
    } else {
      tdSchema.fieldNames
    }

    val mpcWriter = new ColumnsMPCFileWriter(
      columnNames.map[org.msgpack.value.Value](ValueFactory.newString).toList.asJava,
      tempFileAllocator
    )
    new MPC1Writer(tdSchema, mpcWriter, uploadStartTime)
  }
}

class MPC1Writer(
    schema: StructType,
    writer: ColumnsMPCFileWriter,
    // For adding a new `time` column with the constant value, to the schema-on-read table,
    // we need to use the upload-start time value for the time column
    uploadStartTime: Long
) extends LogSupport {

  private val columnTypes = schema.fields.map(_.dataType)
  private val timeColumnIndex: Int =
    // -1 marks a schema without a time column. If several fields match, the first one wins.
    schema.fields.zipWithIndex.find(x => MPC1Writer.isTimeColumn(x._1)).map(_._2).getOrElse(-1)
  /**
   * Packers line up by index with the schema fields, plus one trailing packer when time was
   * appended.
   */
  private val packers: IndexedSeq[Packer]  = writer.getPackers.asScala.map(new PackerImpl(_)).toIndexedSeq

  private val codecs = columnTypes.map(ct => DataFrameCodec.codecOf(ct)).toIndexedSeq

  def writeTo(out: WritableByteChannel): Unit = {
    writer.writeTo(out)
  }

  def writeTo(outFile: File): Unit = {
    Control.withResource(new FileOutputStream(outFile)) { out => writeTo(out.getChannel) }
  }

  def writeRows(rowCursor: Iterator[Row]): MPC1Stat = {
    while (rowCursor.hasNext) {
      val row     = rowCursor.next()
      val packers = writer.getPackers.asScala.toIndexedSeq
      writeRow(row)
    }
    writer.finish()

    val (startUnixTime, endUnixTime) =
      // A first key above the last key is treated as no recorded time range.
      if (writer.getFirstIndexKey > writer.getLastIndexKey) {
        // If there is no time index range, use ingestion time range.
        (uploadStartTime, uploadStartTime)
      } else {
        (writer.getFirstIndexKey, writer.getLastIndexKey)
      }

    MPC1Stat(
      recordCount = writer.getRecordCount,
      firstIndexKey = startUnixTime,
      lastIndexKey = endUnixTime,
      fileSize = writer.getFileSize
    )
  }

  def writeHeaderTo(file: File): Unit = {
    val out = new FileOutputStream(file)
    try {
      out.write(writer.getHeader)
    } finally {
      out.close()
    }
  }

  def getColumnFiles: List[File] = {
    Option(writer).map(_.getBlocks.toList).getOrElse(throw new IllegalStateException("finish() is not called"))
  }

  def writeRow(row: Row): Unit = {
    var i = 0
    // Each packer gets exactly one value per row, which keeps the column streams aligned.
    while (i < row.length) {
      val p = packers(i)
      // A null time value packs nil and leaves the index range unchanged.
      if (row.isNullAt(i)) {
        p.packNil
      } else {
        val codec = codecs(i)
        if (i == timeColumnIndex) {
          // Update the time value and index
          val unixTime = MPC1Writer.convertTimeColumnValue(row.get(i)) match {
            case Some(unixtime) =>
              codec.pack(p, row, i)
              unixtime
            case None =>
              // Write the upload start time as a fallback value in case when the time value cannot be read
              p.packLong(uploadStartTime)
              uploadStartTime
          }
          writer.updateIndexRange(unixTime)
        } else {
          codec.pack(p, row, i)
        }
      }
      i += 1
    }
    writer.addRecordCount(1L)
    // Every row of a schema without a time column gets the same upload start time in the appended
    // column.
    if (timeColumnIndex < 0) {
      // Add the upload start time for a table without time column
      packers.last.packLong(uploadStartTime)
      writer.updateIndexRange(uploadStartTime)
    }
  }
}
