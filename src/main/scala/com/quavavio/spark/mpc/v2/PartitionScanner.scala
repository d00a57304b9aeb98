/*
 * Builds a Spark scan over a table's stored partition files and narrows the file list using
 * pushed-down filters. Spark's pruneColumns and pushFilters record the required schema and the
 * filters. build then uses those filters to pick bucket numbers and an effective time range, asks
 * the Plazma API client for the matching files, and passes them with the required schema to
 * MPC1Scan.
 */
package com.quavavio.spark.mpc.v2

import com.quavavio.client.model.TDColumn
import com.quavavio.spark.{TDPartitioner, TDSparkContext, TDTableName, TableAccess}
import com.quavavio.spark.plazma.{TDTimeIndex, UDPKeysIndex}
import org.apache.spark.sql.connector.read.{Scan, SupportsPushDownFilters, SupportsPushDownRequiredColumns}
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.CaseInsensitiveStringMap
import wvlet.log.LogSupport

case class PartitionScanner(
    td: TDSparkContext,
    table: TDTableName,
    access: TableAccess,
    tdSchema: Array[TDColumn],
    schema: StructType,
    options: CaseInsensitiveStringMap
) extends SupportsPushDownRequiredColumns
    with SupportsPushDownFilters
    with LogSupport {

  /**
   * Stays null unless pruneColumns runs before build, which passes it on to MPC1Scan.
   */
  private var requiredSchema: StructType = _
  private var filters: Array[Filter]     = Array.empty

  override def build(): Scan = {

    val bucketNumbers =
      TDPartitioner
        .getUDPKeys(td.service.newTDClient(td.overrideConfig), table)
        .map { udpKeys =>
          UDPKeysIndex.bucketNumbers(table, udpKeys, filters)
        }
        .getOrElse(Seq.empty)

    val effectiveRange = TDTimeIndex.effectiveTimeRange(filters, access)
    info(
      s"Fetching the partition list of ${table} ${if (effectiveRange.isFullRange) "(Full Scan)"
      else
        s"within time range:${effectiveRange}"}"
    )

    val plazmaUrls = {
      // For a range that is not valid, no listing request is made and the scan gets no files.
      if (effectiveRange.isValidRange) {
        val list = td.service
          .newPlazmaAPIClient(td.overrideConfig)
          .listFiles(table, effectiveRange.min, effectiveRange.max, access.expirationSec, bucketNumbers)
        info(f"Retrieved ${list.size}%,d partition entries")
        list
      } else {
        Seq.empty
      }
    }

    MPC1Scan(td, tdSchema, requiredSchema, plazmaUrls)
  }

  override def pruneColumns(requiredSchema: StructType): Unit = {
    // Each requested name is looked up in the full schema, so the pruned fields keep that schema's
    // types and metadata.
    this.requiredSchema = StructType(requiredSchema.fieldNames.map(c => schema(c)))
  }
  // Filters are only used for partition pruning; all of them are still evaluated after the scan
  override def pushFilters(filters: Array[Filter]): Array[Filter] = {
    this.filters = filters
    this.filters
  }
  /**
   * Reporting an empty list keeps these filters out of Spark's pushed-filter listing, even though
   * they prune partitions.
   */
  override def pushedFilters(): Array[Filter] = {
    Array.empty
  }

}
