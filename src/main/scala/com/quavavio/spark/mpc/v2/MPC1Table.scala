/*
 * Exposes a table as a read-only Spark table that supports only batch reads. Its Spark schema is
 * derived from the table's column list, and scans are delegated to PartitionScanner. MPC1JobTable
 * has an empty name, no columns and no capabilities.
 */
package com.quavavio.spark.mpc.v2

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.{TDSparkContext, TDTable, TypeConverters}
import org.apache.spark.sql.connector.catalog.{SupportsRead, Table, TableCapability}
import org.apache.spark.sql.connector.read.ScanBuilder
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.util.CaseInsensitiveStringMap

case class MPC1Table(td: TDSparkContext, dataset: TDTable) extends SupportsRead {
  lazy private val tdSchema: Seq[TDColumn] = dataset.schema
  override def name(): String = dataset.table.fullName
  override def schema(): StructType = {
    val fields = for (c <- tdSchema) yield {
      // Partition-key columns are marked non-nullable, and every other column is nullable.
      val isNullable = !c.isPartitionKey
      StructField(c.getName, TypeConverters.toSparkDataType(c.getType), isNullable)
    }
    StructType(fields)
  }
  override def capabilities(): java.util.Set[TableCapability] = {
    import scala.jdk.CollectionConverters._
    Set(
      TableCapability.BATCH_READ
    ).asJava
  }

  override def newScanBuilder(options: CaseInsensitiveStringMap): ScanBuilder = {
    // Receives the full table schema, and schema() builds a new StructType on each call.
    PartitionScanner(td, dataset.table, dataset.access, tdSchema.toArray, schema(), options)
  }
}

case object MPC1JobTable extends Table {
  override def name(): String = ""
  override def schema(): StructType = new StructType(Array.empty[StructField])
  override def capabilities(): java.util.Set[TableCapability] = {
    import scala.jdk.CollectionConverters._
    Set.empty[TableCapability].asJava
  }
}
