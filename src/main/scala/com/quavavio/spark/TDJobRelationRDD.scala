/*
 * Reads a query job's result in a single task. compute waits for the job and fails on an error
 * status. It then downloads the gzipped result to a file named per task attempt and streams
 * msgpack arrays from it, turning each cell into Spark's internal value with toInternal. A task
 * completion listener closes the stream and deletes the file.
 */
package com.quavavio.spark

import java.io.{BufferedInputStream, File, FileInputStream, InputStream}
import java.nio.file.{Files, StandardCopyOption}
import java.time.LocalDate
import java.util.zip.GZIPInputStream

import com.quavavio.client.model.TDJob
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.apache.spark.{Partition, TaskContext}
import org.msgpack.core.MessagePack
import org.msgpack.value.{Value, ValueType}
import wvlet.log.LogSupport

import scala.jdk.CollectionConverters._

/**
  * Reads the result of a finished query job. The result (gzipped msgpack, one array per row) is downloaded into
  * tmpDir and its rows are given in Spark's internal form of the schema.
  */
class TDJobRelationRDD(td: TDSparkContext, schema: StructType, jobId: String, tmpDir: File)
    extends RDD[Row](td.sqlContext.sparkContext, Nil)
    with LogSupport {
  import TDJobRelation._

  /**
   * There is a single partition, so one task reads the whole result.
   */
  override protected def getPartitions: Array[Partition] = Array(TDJobResultPartiion(jobId))

  override def compute(split: Partition, context: TaskContext): Iterator[Row] = {
    val tdClient = td.service.newTDClient(td.overrideConfig)
    val summary = tdClient.waitJobCompletion(jobId)
    if (summary.getStatus == TDJob.Status.ERROR) {
      val message = tdClient.jobInfo(jobId).getErrorMessage.orElse("")
      throw new IllegalStateException(s"Job ${jobId} failed: ${message}")
    }

    tmpDir.mkdirs()
    // The attempt id keeps a retried or speculative attempt from sharing a file with another
    // attempt.
    val resultFile = new File(tmpDir, s"job-${jobId}-${context.taskAttemptId()}.msgpack.gz")
    info(s"Downloading the result of job ${jobId}")
    tdClient.jobResult(jobId, (in: InputStream) => Files.copy(in, resultFile.toPath, StandardCopyOption.REPLACE_EXISTING))

    val unpacker = MessagePack.newDefaultUnpacker(new GZIPInputStream(new BufferedInputStream(new FileInputStream(resultFile))))
    // This runs when the task ends, even if the iterator was not drained.
    context.addTaskCompletionListener[Unit] { _ =>
      unpacker.close()
      resultFile.delete()
    }
    val fields = schema.fields
    val rows = new Iterator[InternalRow] {
      override def hasNext: Boolean = unpacker.hasNext
      override def next(): InternalRow = {
        val values = unpacker.unpackValue().asArrayValue().list().asScala
        InternalRow.fromSeq(fields.indices.map { i =>
          // A row shorter than the schema is padded with null, and extra values are dropped: with
          // three fields, [1, "a"] becomes (1, "a", null).
          if (i < values.size) TDJobRelationRDD.toInternal(values(i), fields(i).dataType) else null
        })
      }
    }
    // needConversion is false: Spark reads these rows as InternalRows
    rows.asInstanceOf[Iterator[Row]]
  }
}

object TDJobRelationRDD {

  // A string value gives its text, any other value its JSON text
  private def text(v: Value): String = if (v.isRawValue) v.asRawValue().asString() else v.toJson

  /**
   * Nil is null for every type. A number or boolean is taken as it is, and other values are parsed
   * from their text, so the string "42" gives 42L for LongType and a non-numeric string throws.
   */
  private[spark] def toInternal(v: Value, dataType: DataType): Any = {
    if (v.isNilValue) {
      null
    } else {
      dataType match {
        case LongType =>
          if (v.isNumberValue) v.asNumberValue().toLong else text(v).toLong
        case DoubleType =>
          if (v.isNumberValue) v.asNumberValue().toDouble else text(v).toDouble
        case BooleanType =>
          if (v.isBooleanValue) v.asBooleanValue().getBoolean else text(v).toBoolean
        case DateType =>
          // Dates are epoch days: an integer is taken as the day count, and "2024-01-02" gives
          // 19724.
          if (v.isIntegerValue) v.asIntegerValue().toInt else LocalDate.parse(text(v)).toEpochDay.toInt
        case d: DecimalType =>
          Decimal(BigDecimal(text(v)), d.precision, d.scale)
        // A non-array value for an array type falls to the last case and becomes its text.
        case ArrayType(elementType, _) if v.getValueType == ValueType.ARRAY =>
          new GenericArrayData(v.asArrayValue().list().asScala.map(toInternal(_, elementType)).toArray[Any])
        case _ =>
          UTF8String.fromString(text(v))
      }
    }
  }
}
