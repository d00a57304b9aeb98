/*
 * Uploads a Spark DataFrame into a table as one Plazma transaction. TDWriter.upload caches the
 * frame, lowercases its column names and opens the transaction. The companion's uploadPartitions
 * then splits rows by time or by bucketing keys, writes each Spark partition or bucket group into
 * temporary mpc1 header and column files, uploads them as one part or as a parallel multipart
 * upload, and commits each partition. Back on the driver, upload merges the table schema, builds a
 * row preview and commits the transaction. Partition commits must finish before that transaction
 * commit, and the cache is released in every case.
 */
package com.quavavio.spark

import com.quavavio.client.model.TDColumn
import com.quavavio.partition.mpc.writer.TempFileAllocator
import com.quavavio.spark.mpc.MPC1Writer
import com.quavavio.spark.plazma._
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, SaveMode}
import org.apache.spark.storage.StorageLevel
import wvlet.airframe.metrics.DataSize
import wvlet.log.LogSupport

import java.io._
import java.util.Locale
import scala.collection.mutable
import scala.collection.parallel.CollectionConverters._
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

private[spark] class TDWriter(config: TDWriterConfig) extends LogSupport {

  /**
   * Leaves this writer untouched and returns a new one whose config is overridden by the user's
   * writer settings.
   */
  def withUserConfig(userConfig: TDSparkWriter): TDWriter = {
    new TDWriter(config = config.overwrite(userConfig))
  }

  private[spark] def upload(td: TDSparkContext,
                            table: TDTableName,
                            udpKeys: Option[TDPartitioner.UDPKeys],
                            dataFrame: DataFrame,
                            saveMode: SaveMode): Unit = {
    info(s"Uploading data to ${table} (mode: ${saveMode.name()})")

    val plazmaApiClient = td.service.newPlazmaAPIClient(td.overrideConfig)
    // Start time in epoch seconds; it is passed to MPC1Writer and used by the preview as the time
    // for rows that have no time value.
    val uploadStartTime = System.currentTimeMillis() / 1000

    val txx             = plazmaApiClient.newTransaction(table.db)
    // The frame is read twice, once by the partition upload and once by the preview's take, so it
    // is cached serialized and spills to disk when memory runs short; the finally block unpersists
    // it.
    val cachedDataFrame = dataFrame.persist(StorageLevel.MEMORY_AND_DISK_SER)

    // Column names are lowercased here, e.g. "UserId" becomes "userid", and this schema is used
    // for both the mpc1 files and the table schema.
    val tdSchema = TDWriter.sanitizeSchema(cachedDataFrame.schema)
    val uploadContext = UploadPartitionContext(
      td = td,
      txxName = txx.uniqueName,
      table = table,
      udpKeys = udpKeys,
      dataFrame = cachedDataFrame,
      tdSchema = tdSchema,
      uploadStartTime = uploadStartTime,
      config = config
    )
    try {
      info(s"[${uploadContext.txxPrefix}] Starting a new transaction for updating ${table}")
      // Upload partitions
      val uploadStats = TDWriter.uploadPartitions(uploadContext).collect()

      // Partitions with zero records were filtered out, so uploadCount counts only non-empty
      // uploaded partitions, while records and dataSize are sums over their stats.
      val (uploadCount, records, dataSize) =
        (uploadStats.size, uploadStats.map(_.recordCount).sum, uploadStats.map(_.fileSize).sum)

      debug(
        f"[${uploadContext.txxPrefix}] Uploaded ${uploadCount}%,d partitions (${records}%,d records, size:${DataSize
          .succinct(dataSize)}) for ${table}"
      )

      // Update the schema of the table to match with the input data schema
      val schema = td.table(table).findSchema.map { currentSchema =>
        // Runs only if the table already has a schema; otherwise schema becomes Seq.empty and no
        // columns are sent with the commit.
        val newTDTableColumns = tdSchema.map(f => new TDColumn(f.name, TypeConverters.toTDColumnType(f.dataType)))
        val merged            = TDTable(td, table).mergeSchema(newTDTableColumns)
        merged.map(x => Map("name" -> x.getName, "type" -> x.getType.toString))
      }.getOrElse(Seq.empty)

      // Generate a preview of uploaded table records
      val preview = TDWriter.generateTablePreview(cachedDataFrame, config.previewRowSize, uploadStartTime)

      // The commit drops any schema entry whose name is "time", so a Map("name" -> "time", "type"
      // -> ...) entry is never sent.
      debug(s"[${uploadContext.txxPrefix}] Committing the uploaded partitions to ${table}")

      // Finalize the transaction
      plazmaApiClient.commitTransaction(
        table.db,
        uploadContext.txxName,
        table.table,
        dataSize,
        records,
        schema.filterNot(_.toSeq.contains("name" -> "time")),
        preview
      )
      debug(s"[${uploadContext.txxPrefix}] Completed the transaction for ${table}")
      info(
        f"[${uploadContext.txxPrefix}] Finished uploading ${uploadCount}%,d partitions (${records}%,d records, size:${DataSize
          .succinct(dataSize)}) to ${table}"
      )
    } catch {
      // Any failure is logged and rethrown, so commitTransaction is never reached, and the finally
      // block still unpersists the cache.
      case e: Throwable =>
        error(s"[${uploadContext.txxPrefix}] Aborting partition upload transaction for ${table}", e)
        throw e
    } finally {
      cachedDataFrame.unpersist()
    }
  }
}

object TDWriter extends LogSupport {

  /**
   * The first and last index keys form the time range shown by report.
   */
  case class MPC1Stat(recordCount: Long, firstIndexKey: Long, lastIndexKey: Long, fileSize: Long) {
    def report: String = {
      f"records:${recordCount}%,d, size:${DataSize.succinct(fileSize)}, time range:${TDTimeIndex.TimeRange(firstIndexKey, lastIndexKey)}"
    }
  }

  case class MPC1FileInfo(paths: Seq[String], bucketNumber: Int, stat: MPC1Stat) extends LogSupport {

    override def toString: String = {
      s"MPC1(blocks:${paths.length}, bucketNumber:${bucketNumber}, ${stat.report})"
    }

    /**
     * Try only catches exceptions thrown by delete; a false return for a file that could not be
     * deleted passes silently.
     */
    def deleteFiles: Unit = {
      // Ignore the failure of deleting temporary files
      paths.map(f => Try(new File(f).delete()) match {
        case Failure(e) => debug(s"Failed to delete the file: ${f}: ${e.getMessage}")
        case _ =>
      })
    }
  }

  /**
  * Create partitions of the partition keys, and write the contents in each partition into a temporary mpc1 file
  *
  * @return stats of mpc1 partitions
  */
  def uploadPartitions(ctx: UploadPartitionContext): Dataset[MPC1Stat] = {
    import ctx.td.sqlContext.implicits._

    // Create a local folder in the driver
    val tempDir = new File(TDSparkContext.getOrCreateSparkApplicationLocalDir(ctx.td.conf), ctx.txxShortName)
    debug(s"[${ctx.txxPrefix}] Using temp folder: ${tempDir}")

    // Local copies so that the closures below do not capture ctx
    val dataFrame       = ctx.dataFrame
    val tdSchema        = ctx.tdSchema
    val txxName         = ctx.txxName
    val txxPrefix       = ctx.txxPrefix
    val config          = ctx.config
    val table           = ctx.table
    val td              = ctx.td
    val uploadStartTime = ctx.uploadStartTime

    // Generate mpc1 files
    val partitions = ctx.udpKeys match {
      // Without bucketing keys, rows are partitioned by time and each Spark partition becomes one
      // mpc1 file tagged with bucket 0.
      case None =>
        TDPartitioner
        .partitionByTime(dataFrame, config)
        .mapPartitions { rowCursor =>
          Seq(writePartition(tdSchema, tempDir, 0, rowCursor, uploadStartTime)).iterator
        }
      // With bucketing keys, rows are grouped by bucket number and each group is written as one
      // mpc1 file carrying that number.
      case Some(udp) =>
        TDPartitioner
        .partitionByBucketingKeys(dataFrame, config, table, udp)
        .mapGroups { (bucketNumber, rowCursor) =>
          writePartition(tdSchema, tempDir, bucketNumber, rowCursor, uploadStartTime)
        }
    }

    val isUDP = ctx.udpKeys.isDefined

    // This builds a lazy Dataset; nothing is uploaded until an action such as the collect in
    // upload runs it. Empty files are skipped here, so no empty partition is committed.
    partitions
    .filter(x => x.stat.recordCount > 0L)
    .map { (mpc1FileInfo: MPC1FileInfo) =>
      // A fresh client is built inside the closure, wherever this map task runs.
      val plazmaApiClient: PlazmaAPIClient = td.service.newPlazmaAPIClient(td.overrideConfig)
      try {
        debug(s"[${txxPrefix}] Uploading ${mpc1FileInfo}")
        // Group mpc1 files into parts of at least multipartUploadThreshold bytes
        val parts = groupByMinimumPartSize(mpc1FileInfo.paths, config.multipartUploadThreshold)
        // Files are first grouped by the multipart threshold, and the number of groups chooses
        // between a single upload and a multipart upload.
        val (partitionName, multipartId, multiparts) = parts.length match {
          // A single group goes up as one stream of all files in order, sized by stat.fileSize,
          // with the encryption flag taken from the prepared partition.
          case 1 =>
            val partition = plazmaApiClient.preparePartition(table.db, txxName)
            plazmaApiClient.uploadPartition(
              partition.uploadUrl,
              openInputStream(mpc1FileInfo.paths),
              mpc1FileInfo.stat.fileSize,
              partition.encrypt
            )
            (partition.partitionName, None, Nil)
          // Each group becomes a part whose size is measured on disk. Parts upload in parallel
          // unencrypted, and the parallel map keeps position order, so the returned parts stay
          // ordered.
          case _ =>
            val partition = plazmaApiClient.prepareMultipart(table.db, txxName, parts.length)

            // Upload grouped mpc1 files in parallel
            val uploadedParts =
              (0 until parts.length).par.map { position =>
                val part         = partition.uploadPart(position)
                val partFileSize = sumFileSize(parts(position))
                val etag = plazmaApiClient.uploadPartition(
                  part.uploadUrl,
                  openInputStream(parts(position)),
                  partFileSize,
                  encrypt = false
                )
                MultipartUploadPart(position, partFileSize, etag)
              }
            (partition.partitionName, Some(partition.multipartUploadId), uploadedParts.seq)
        }
        debug(s"[${txxPrefix}] Committing partition ${mpc1FileInfo}")
        plazmaApiClient.commitPartition(
          sessionId = txxName,
          partitionName = partitionName,
          database = table.db,
          table = table.table,
          partitionStat = mpc1FileInfo.stat,
          bucketNumber = if (isUDP) Some(mpc1FileInfo.bucketNumber) else None,
          multipartId = multipartId,
          multiparts = multiparts
        )
      } catch {
        // The error is rethrown so the Spark job fails and upload aborts; the finally block still
        // deletes the temp files, whether or not the upload succeeded.
        case e: Throwable =>
          error(s"[${txxPrefix}] Aborting partition upload", e)
          throw e
      } finally {
        trace(s"[${txxPrefix}] Deleting mpc1 column files")
        mpc1FileInfo.deleteFiles
      }
      // The stat is returned after its files are gone, so the driver can sum records and sizes.
      mpc1FileInfo.stat
    }
  }

  /**
   * Consumes the row iterator into column files, then writes the header file; the header is placed
   * first in the path list, so the concatenated upload stream starts with it.
   */
  private def writePartition(tdSchema: StructType,
                             tempDir: File,
                             bucketNumber: Int,
                             rowCursor: Iterator[Row],
                             uploadStartTime: Long): MPC1FileInfo = {
    // Allocate files
    val tempFileAllocator = new TempFileAllocator(tempDir)
    val writer            = MPC1Writer.newWriter(tdSchema, tempFileAllocator, uploadStartTime)

    val stat       = writer.writeRows(rowCursor)
    val headerFile = tempFileAllocator.allocate("presto-header-block", ".tmp")
    debug(s"Preparing a partition file: ${headerFile}")
    writer.writeHeaderTo(headerFile)

    val headerAndColumnFiles = headerFile :: writer.getColumnFiles
    MPC1FileInfo(headerAndColumnFiles.map(x => x.getAbsolutePath), bucketNumber, stat)
  }

  /**
   * Streams read the files in list order, and every FileInputStream is opened immediately because
   * map on a Seq is strict.
   */
  private def openInputStream(paths: Seq[String]): InputStream = {
    new SequenceInputStream(paths.map(x => new FileInputStream(x)).iterator.asJavaEnumeration)
  }

  /**
   * Builds up to previewRowSize rows keyed by lowercased column names, with values converted into
   * plain strings and maps where needed.
   */
  private[spark] def generateTablePreview(dataFrame: DataFrame, previewRowSize: Int, startTime: Long): Seq[Map[String, Any]] = {
    val schemaForTD = sanitizeSchema(dataFrame.schema)

    def toTDValue(v: Any): Any = {
      v match {
        // A wrapped array is unwrapped to its underlying array, whose elements are not converted
        // further. Byte arrays are decoded with the platform default charset.
        case a: mutable.ArraySeq[_] => toTDValue(a.array)
        case m: Map[_, _]           => m.map { case (k, v) => (toTDValue(k), toTDValue(v)) }
        case b: Array[Byte]         => new String(b)
        case d: java.sql.Date       => d.toString
        case t: java.sql.Timestamp  => t.toString
        case other                  => other
      }
    }

    val rows = dataFrame.take(previewRowSize).map { row =>
      schemaForTD.fields
      .map(f => (f.name, toTDValue(row.get(schemaForTD.fieldIndex(f.name)))))
      .toMap
    }

    rows.map { m =>
      // A missing or null time is filled with startTime. Otherwise the value goes through
      // convertTimeColumnValue, and if that yields None the time key is dropped from the row.
      m.get("time").orNull match {
        case null =>
          m + ("time" -> startTime)
        case other =>
          m.flatMap { x =>
            if (x._1 == "time") {
              MPC1Writer.convertTimeColumnValue(x._2).map(("time", _))
            }
            else {
              Some(x)
            }
          }
      }
    }.toSeq
  }

  /**
  * Groups the given paths to upload a minimum size of files sequentially
  */
  private def groupByMinimumPartSize(paths: Seq[String], minimumUploadPartSize: Long): Seq[Seq[String]] = {
    // Groups are built in order and grow until their total reaches the threshold, so a group may
    // exceed it. With threshold 10 and sizes 4, 7, 3: [a] totals 4, 4<10 so b joins (11), and
    // 11>=10 so c starts a new group, giving [[a,b],[c]].
    val g = paths.foldLeft((List.empty[List[String]], 0L)) { (groupList, nextFile) =>
      val fileSize = new File(nextFile).length
      groupList match {
        case (currentGroup :: rest, totalFileSize) if totalFileSize < minimumUploadPartSize =>
          ((nextFile :: currentGroup) :: rest, totalFileSize + fileSize)
        case (currentGroup :: rest, _) =>
          (List(nextFile) :: currentGroup :: rest, fileSize)
        case (Nil, _) =>
          (List(List(nextFile)), fileSize)
      }
    }
    // Files and groups were prepended during the fold, so both levels are reversed to restore the
    // original order.
    g._1.map(_.reverse).reverse
  }

  private def sumFileSize(paths: Seq[String]): Long = {
    paths.map(p => new File(p).length()).sum
  }

  /**
   * Same best-effort deletion as MPC1FileInfo.deleteFiles, for an arbitrary list of paths.
   */
  private def deleteFiles(paths: Seq[String]): Unit = {
    paths.map(f => Try(new File(f).delete()) match {
      case Failure(e) => debug(s"Failed to delete the file: ${f}: ${e.getMessage}")
      case _ =>
    })
  }

  /**
   * Locale.US keeps lowercasing independent of the JVM locale, which matters, for example, for the
   * Turkish dotted and dotless i. Type, nullability and metadata are kept as they are.
   */
  private def sanitizeSchema(schema: StructType): StructType = {
    new StructType(
      schema
      .map { x =>
        StructField(name = x.name.toLowerCase(Locale.US), x.dataType, x.nullable, x.metadata)
      }.toArray
    )
  }
}
