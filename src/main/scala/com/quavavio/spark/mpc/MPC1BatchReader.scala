/*
 * Fills Spark ColumnarBatches from a partition file read over HTTP byte ranges. initBatch opens an
 * MPC1ColumnCursor for the resultSchema field names and allocates one writable vector per field,
 * and each nextBatch call then refills those same vectors. Every row takes one unpacked value per
 * requested column, converted by MPC1Reader.convert and written by put. The cursor, vectors and
 * batch are shared mutable state, so initBatch must run before nextBatch or getCurrentBatch.
 */
package com.quavavio.spark.mpc

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark.sql.execution.vectorized.{OffHeapColumnVector, OnHeapColumnVector, WritableColumnVector}
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.{ColumnVector, ColumnarBatch}
import org.apache.spark.unsafe.types.UTF8String

case class MPC1BatchReaderConfig(
    url: PlazmaUrl,
    tdSchema: Array[TDColumn],
    resultSchema: StructType,
    offHeapColumnVectorEnabled: Boolean
)

/**
  * Reads the columns of resultSchema from a partition file, by byte ranges, as ColumnarBatches of up to
  * MPC1BatchReader.batchSize rows. The columns are of the types columnar reads accept (long, double, string).
  */
class MPC1BatchReader(httpStorage: HttpStorage, config: MPC1BatchReaderConfig) extends AutoCloseable {
  private var cursor: MPC1ColumnCursor               = _
  private var vectors: Array[WritableColumnVector] = _
  private var batch: ColumnarBatch                   = _
  /**
   * Spark types in resultSchema order, looked up by name in tdSchema; a name tdSchema lacks gets
   * NullType, which convert turns into null on every row.
   */
  private val types = config.resultSchema.fieldNames.map(MPC1Reader.sparkTypeOf(config.tdSchema, _))

  def initBatch(): Unit = {
    cursor = MPC1ColumnCursor.open(new MPC1ColumnCursor.HttpInputFile(httpStorage, config.url), config.resultSchema.fieldNames)
    vectors =
      if (config.offHeapColumnVectorEnabled) {
        OffHeapColumnVector.allocateColumns(MPC1BatchReader.batchSize, config.resultSchema).toArray
      } else {
        OnHeapColumnVector.allocateColumns(MPC1BatchReader.batchSize, config.resultSchema).toArray
      }
    batch = new ColumnarBatch(vectors.toArray[ColumnVector])
  }

  def nextBatch(): Boolean = {
    // The vectors are reused across calls, so the previous batch's values and nulls are cleared
    // first.
    vectors.foreach(_.reset())
    var rowId = 0
    while (rowId < MPC1BatchReader.batchSize && cursor.hasNextRow) {
      var i = 0
      while (i < vectors.length) {
        // A column the file lacks is None and gives null; a present column consumes one value per
        // row.
        val v = cursor.columns(i).map(u => MPC1Reader.convert(u.unpackValue(), types(i))).orNull
        put(vectors(i), rowId, v)
        i += 1
      }
      cursor.endRow()
      rowId += 1
    }
    batch.setNumRows(rowId)
    // For a 4096-row file, the first call fills 4096 rows and returns true, and the second sets 0
    // rows and returns false.
    rowId > 0
  }

  private def put(vector: WritableColumnVector, rowId: Int, v: Any): Unit = {
    v match {
      case null          => vector.putNull(rowId)
      case l: Long       => vector.putLong(rowId, l)
      case d: Double     => vector.putDouble(rowId, d)
      case s: UTF8String => vector.putByteArray(rowId, s.getBytes)
      case other         => throw new UnsupportedOperationException(s"Unsupported value for columnar reads: ${other}")
    }
  }

  def getCurrentBatch(): ColumnarBatch = batch

  override def close(): Unit = {
    if (batch != null) {
      batch.close()
      batch = null
    }
    if (cursor != null) {
      cursor.close()
      cursor = null
    }
  }
}

object MPC1BatchReader {
  val batchSize = 4096
}
