package com.quavavio.spark

import com.quavavio.client.TDClient
import com.quavavio.client.model.{TDColumn, TDColumnType}
import com.quavavio.partition.bucket.BucketBlock
import com.quavavio.spark.mpc.MPC1Writer
import org.apache.spark.HashPartitioner
import org.apache.spark.sql.{DataFrame, Dataset, KeyValueGroupedDataset, Row}
import wvlet.log.LogSupport

import scala.jdk.CollectionConverters._

/**
  * Splits a DataFrame into the partitions that become one partition file each: by time for plain tables, by the
  * bucket of the key columns for user-defined partitioning (UDP) tables.
  */
object TDPartitioner extends LogSupport {

  /**
    * The key columns of a UDP table and its bucket count
    */
  case class UDPKeys(partitionColumns: Seq[TDColumn], bucketCount: Int)

  /**
    * The UDP keys of the table, or None when the table is missing or has no key columns.
    */
  def getUDPKeys(tdClient: TDClient, table: TDTableName): Option[UDPKeys] = {
    if (!tdClient.existsTable(table.db, table.table)) {
      None
    } else {
      val t          = tdClient.showTable(table.db, table.table)
      val keyColumns = t.getColumns.asScala.filter(_.isPartitionKey).toSeq
      if (t.getBucketCount > 0 && keyColumns.nonEmpty) {
        Some(UDPKeys(keyColumns, t.getBucketCount))
      } else {
        None
      }
    }
  }

  private def findColumnIndex(df: DataFrame, name: String): Int = {
    // Column names are lower-cased when they are written, so they are matched ignoring case
    df.schema.fieldNames.indexWhere(_.equalsIgnoreCase(name))
  }

  /**
    * Repartitions the frame so that no partition holds more than maxRowCountPerPartition rows. With timeShuffle, the
    * rows are ordered by time first, so that rows close in time land in the same partition. Without
    * forceRepartition, a frame whose partitions are already small enough is returned as it is.
    */
  def partitionByTime(df: DataFrame, config: TDWriterConfig): Dataset[Row] = {
    val maxRows         = config.maxRowCountPerPartition
    val rowsInPartition = df.rdd.mapPartitions(it => Iterator(it.size.toLong)).collect()
    if (!config.forceRepartition && rowsInPartition.forall(_ <= maxRows)) {
      df
    } else {
      val totalRows     = rowsInPartition.sum
      val numPartitions = math.max(1L, (totalRows + maxRows - 1) / maxRows).toInt
      val timeIndex     = findColumnIndex(df, "time")
      val rows =
        if (config.timeShuffle && timeIndex >= 0) {
          df.rdd.sortBy(r => MPC1Writer.convertTimeColumnValue(r.get(timeIndex)).getOrElse(Long.MinValue))
        } else {
          df.rdd
        }
      debug(f"Repartitioning ${totalRows}%,d rows into ${numPartitions}%,d partitions")
      // The i-th row (in time order with timeShuffle) goes to the partition i / maxRows. A HashPartitioner places the
      // key k in [0, numPartitions) at the partition k.
      val partitioned = rows.zipWithIndex
        .map { case (r, i) => (i / maxRows, r) }
        .partitionBy(new HashPartitioner(numPartitions))
        .values
      df.sparkSession.createDataFrame(partitioned, df.schema)
    }
  }

  /**
    * Groups the rows by the bucket number of their key column values.
    */
  def partitionByBucketingKeys(
      df: DataFrame,
      config: TDWriterConfig,
      table: TDTableName,
      udp: UDPKeys
  ): KeyValueGroupedDataset[Int, Row] = {
    import df.sparkSession.implicits._
    val keyIndexes                    = udp.partitionColumns.map(c => findColumnIndex(df, c.getName))
    val (blockBuilder, bucketFunction) = newColumnWiseBucketFunction(udp, udp.partitionColumns.map(_.getType))
    debug(s"Grouping the rows for ${table} by the buckets of ${udp}")
    df.groupByKey { row: Row =>
      // A key column missing from the frame counts as null
      val keys = keyIndexes.map(i => if (i < 0) null else row.get(i))
      bucketFunction.getBucket(blockBuilder.toBlocks(keys), 0)
    }
  }

  /**
    * Builds one-row bucket blocks from the key values of a row, one block per key column.
    */
  case class KeyBlockBuilder(columnTypes: Seq[TDColumnType]) {
    def toBlocks(keys: Seq[Any]): Array[BucketBlock] = {
      columnTypes
        .zip(keys)
        .map {
          // A null key has the hash 0 whatever the column type is; a null string block gives that
          case (_, null) => BucketBlock.ofStrings(Array[String](null))
          case (TDColumnType.INT | TDColumnType.LONG, v: java.lang.Number) => BucketBlock.ofLongs(Array(v.longValue()))
          case (TDColumnType.INT | TDColumnType.LONG, v)                   => BucketBlock.ofLongs(Array(v.toString.toLong))
          case (TDColumnType.STRING, v)                                    => BucketBlock.ofStrings(Array(v.toString))
          case (other, _) =>
            throw new TDSparkException(
              TDSparkErrorCode.INVALID_PARTITIONING_COLUMN,
              s"Invalid partition column is specified: ${other}"
            )
        }
        .toArray
    }
  }

  /**
    * The bucket of a row: the hashes of the key blocks at that row combined, modulo the bucket count.
    */
  case class ColumnWiseBucketFunction(bucketCount: Int) {
    def getBucket(blocks: Array[BucketBlock], row: Int): Int = {
      var h = 0L
      var i = 0
      while (i < blocks.length) {
        h = h * 31 + blocks(i).hash(row)
        i += 1
      }
      Math.floorMod(h, bucketCount.toLong).toInt
    }
  }

  /**
    * Returns the builder of key blocks for the given key column types and the bucket function of the UDP keys. Both
    * the write path and the bucket pruning of the read path (UDPKeysIndex) use this, so a key value always maps to
    * the same bucket.
    */
  def newColumnWiseBucketFunction(
      udpKeys: UDPKeys,
      columnTypes: Seq[TDColumnType]
  ): (KeyBlockBuilder, ColumnWiseBucketFunction) = {
    (KeyBlockBuilder(columnTypes), ColumnWiseBucketFunction(udpKeys.bucketCount))
  }
}
