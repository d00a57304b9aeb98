/*
 * Plans a batch read over a list of Plazma URLs. The object is both the Scan and its Batch, so
 * toBatch returns itself. Partitions come from createPlazmaPartitions, and one factory carries the
 * column list, pruned schema and temp directory to every reader.
 */
package com.quavavio.spark.mpc.v2

import java.io.File

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.TDSparkContext
import com.quavavio.spark.plazma.PlazmaUrl
import org.apache.spark.sql.connector.read.{Batch, InputPartition, PartitionReaderFactory, Scan}
import org.apache.spark.sql.types.StructType

case class MPC1Scan(td: TDSparkContext,
                    tdSchema: Array[TDColumn],
                    requiredSchema: StructType,
                    plazmaUrls: Seq[PlazmaUrl]) extends Scan with Batch {

  /**
   * Resolved once when the scan is built, then passed into the reader factory.
   */
  private val tmpDir: File = TDSparkContext.getOrCreateSparkApplicationLocalDir(td.conf)

  override def readSchema(): StructType = requiredSchema

  override def planInputPartitions(): Array[InputPartition] = {
    PlazmaPartition.createPlazmaPartitions(td.sqlContext.sparkSession, plazmaUrls)
  }
  override def createReaderFactory(): PartitionReaderFactory = {
    MPC1PartitionReaderFactory(td, tdSchema, requiredSchema, tmpDir)
  }

  override def toBatch(): Batch = this
}
