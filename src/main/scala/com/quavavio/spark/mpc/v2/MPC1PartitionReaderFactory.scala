/*
 * Reads MPC1-format data from Plazma URLs as Spark DataSource V2 partitions.
 * PlazmaPartition.createPlazmaPartitions packs the URLs into size-balanced groups. For each group
 * the factory builds one reader per URL, producing rows or, when the session settings allow it,
 * columnar batches. FilePartitionReader then drains these per-URL readers one after another,
 * closing each before opening the next.
 */
package com.quavavio.spark.mpc.v2
import java.io.File

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.TDSparkContext
import com.quavavio.spark.mpc.{MPC1BatchReader, MPC1BatchReaderConfig, MPC1Reader}
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.TypeUtils
import org.apache.spark.sql.connector.read.{InputPartition, PartitionReader, PartitionReaderFactory}
import org.apache.spark.sql.types.{BinaryType, StructType}
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.sql.SparkSession

import scala.annotation.tailrec
import scala.collection.mutable.ArrayBuffer

case class MPC1PartitionReaderFactory(
    td: TDSparkContext,
    tdSchema: Array[TDColumn],
    resultSchema: StructType,
    tmpDir: File
) extends PartitionReaderFactory {

  private val sqlConf                     = td.sqlContext.sparkSession.sessionState.conf
  /**
   * Vectorized reading is off unless the session sets this key to "true".
   */
  private val mpc1VectorizedReaderEnabled = sqlConf.getConfString("spark.td.enableVectorizedReader", "false").toBoolean
  private val wholeStageEnabled           = sqlConf.wholeStageEnabled
  private val wholeStageMaxNumFields      = sqlConf.wholeStageMaxNumFields
  private val offHeapColumnVectorEnabled  = sqlConf.offHeapColumnVectorEnabled

  override def createReader(partition: InputPartition): PartitionReader[InternalRow] = {
    assert(partition.isInstanceOf[PlazmaPartition])
    val plazmaPartition = partition.asInstanceOf[PlazmaPartition]
    // The iterator is lazy, so each URL's reader is built only when FilePartitionReader advances
    // to it, not when the partition reader is created.
    val iter = plazmaPartition.urls.iterator.map { url =>
      PlazmaUrlReader(url, buildReader(url))
    }
    new FilePartitionReader[InternalRow](iter)
  }

  override def createColumnarReader(partition: InputPartition): PartitionReader[ColumnarBatch] = {
    assert(partition.isInstanceOf[PlazmaPartition])
    val plazmaPartition = partition.asInstanceOf[PlazmaPartition]
    val iter = plazmaPartition.urls.iterator.map { url =>
      PlazmaUrlReader(url, buildColumnarReader(url))
    }
    new FilePartitionReader[ColumnarBatch](iter)
  }

  /**
   * Spark calls createColumnarReader only when this returns true. It requires the flag,
   * whole-stage codegen, a field count within the codegen limit, and every column being binary or
   * a type with proper equality.
   */
  override def supportColumnarReads(partition: InputPartition): Boolean = {
    mpc1VectorizedReaderEnabled && wholeStageEnabled && resultSchema.length <= wholeStageMaxNumFields &&
    resultSchema.forall(s => s.dataType == BinaryType || TypeUtils.typeWithProperEquals(s.dataType))
  }

  def buildReader(plazmaUrl: PlazmaUrl): PartitionReader[InternalRow] = {
    val reader     = new MPC1Reader(td.service.ioManager.httpStorage, tdSchema)
    val readerImpl = reader.createColumnSetReader(plazmaUrl, resultSchema.fieldNames, tmpDir)
    new PartitionReader[InternalRow] {
      // next answers from hasNext without advancing, and get advances, so each get must follow
      // exactly one successful next.
      override def next(): Boolean         = readerImpl.hasNext
      override def get(): InternalRow      = readerImpl.next()
      override def close(): Unit           = readerImpl.close()
    }
  }

  def buildColumnarReader(plazmaUrl: PlazmaUrl): PartitionReader[ColumnarBatch] = {

    val readerConfig =
      MPC1BatchReaderConfig(plazmaUrl, tdSchema, resultSchema, offHeapColumnVectorEnabled)

    val batchReader = new MPC1BatchReader(td.service.ioManager.httpStorage, readerConfig)
    // initBatch runs here, before nextBatch is first called through the returned reader.
    batchReader.initBatch()
    new PartitionReader[ColumnarBatch] {
      override def next(): Boolean         = batchReader.nextBatch()
      override def get(): ColumnarBatch    = batchReader.getCurrentBatch()
      override def close(): Unit           = batchReader.close()
    }
  }
}

case class PlazmaPartition(index: Int, urls: Seq[PlazmaUrl]) extends Partition with InputPartition

object PlazmaPartition {
  /**
   * URLs are sorted largest first and packed greedily in one pass. Each URL's size plus
   * openCostInBytes counts toward the current group, but the fit check adds only the new URL's
   * size. Partition indexes follow buf.size, so they run 0, 1, 2 and so on.
   */
  def createPlazmaPartitions(sparkSession: SparkSession, urls: Seq[PlazmaUrl]): Array[InputPartition] = {
    val buf = ArrayBuffer.empty[InputPartition]
    val maxSplitBytes = this.maxSplitBytes(sparkSession, urls)
    val openCostInBytes = sparkSession.sessionState.conf.filesOpenCostInBytes

    // Packs the URLs into partitions of at most maxSplitBytes each
    @tailrec
    def split(
        urls: List[PlazmaUrl],
        currentUrls: Seq[PlazmaUrl] = Nil,
        currentSize: Long = 0): Array[InputPartition] = {
      urls match {
        case Nil =>
          if (currentUrls.nonEmpty) {
            buf.append(PlazmaPartition(buf.size, currentUrls))
          }
          buf.toArray
        case url :: tail =>
          // Example with maxSplitBytes 100, openCost 4 and sizes 60, 30, 20. 60 gives 64, and 30
          // fits (94 ≤ 100) giving 98. 20 overflows (118), so [30, 60] is emitted and [20] starts
          // at 24. A URL larger than the limit lands in a partition by itself.
          if (currentSize + url.size > maxSplitBytes) {
            if (currentUrls.nonEmpty) {
              buf.append(PlazmaPartition(buf.size, currentUrls))
            }
            split(tail, Seq(url), url.size + openCostInBytes)
          } else {
            // Prepending builds each group in reverse of the sorted order.
            split(tail, url +: currentUrls, currentSize + url.size + openCostInBytes)
          }
      }
    }

    split(urls.toList.sortBy(_.size)(Ordering[Long].reverse))
  }

  /**
   * Example: 1000 bytes including open costs and a parallelism of 4 give 250 per core. The result
   * is then clamped to at least openCostInBytes and at most filesMaxPartitionBytes.
   */
  private def maxSplitBytes(
      sparkSession: SparkSession,
      urls: Seq[PlazmaUrl]): Long = {
    val defaultMaxSplitBytes = sparkSession.sessionState.conf.filesMaxPartitionBytes
    val openCostInBytes = sparkSession.sessionState.conf.filesOpenCostInBytes
    val defaultParallelism = sparkSession.sparkContext.defaultParallelism
    val totalBytes = urls.map(_.size + openCostInBytes).sum
    val bytesPerCore = totalBytes / defaultParallelism
    Math.min(defaultMaxSplitBytes, Math.max(openCostInBytes, bytesPerCore))
  }
}

/**
 * Wraps a reader so that its toString reports the URL it reads.
 */
private[mpc] case class PlazmaUrlReader[T](url: PlazmaUrl, reader: PartitionReader[T]) extends PartitionReader[T] {
  override def next(): Boolean = reader.next()

  override def get(): T = reader.get()

  override def close(): Unit = reader.close()

  override def toString(): String = url.toString()
}

class FilePartitionReader[T](readers: Iterator[PlazmaUrlReader[T]])
    extends PartitionReader[T] {
  private var currentReader: PlazmaUrlReader[T] = null

  /**
   * When the current reader is missing or exhausted, it is closed and the next one is tried
   * through nextReader. Readers that yield nothing are thus skipped until one produces a value or
   * all are used up.
   */
  override def next(): Boolean = {
    if (currentReader == null || !currentReader.next()) {
      close()
      currentReader = null
      nextReader()
    } else {
      true
    }
  }

  private def nextReader(): Boolean = {
    if (readers.hasNext) {
      currentReader = readers.next()
      next()
    } else {
      false
    }
  }

  override def get(): T = currentReader.get()

  /**
   * Only the current reader is closed here, because earlier ones were already closed as next moved
   * past them.
   */
  override def close(): Unit = {
    if (currentReader != null) {
      currentReader.close()
    }
  }
}
